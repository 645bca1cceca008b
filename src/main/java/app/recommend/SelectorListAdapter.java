/*
 * Joins a date selector between two spacers into one list, keeping each child in the array slot
 * given by its SelectorType ordinal. Calls such as refresh2, reload, clear, onViewReady and
 * onValueChanged are forwarded to the children. The selection methods go to the DateListAdapter
 * slot and return false or do nothing when that slot holds something else.
 */
package app.recommend;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import app.astro.DateTimeUtil;
import app.listing.CompositeAdapter;
import app.paging2.AdapterHolder;
import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.LifecycleCallback;
import app.paging2.RefreshCheckable;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.SpacerAdapter;
import app.paging2.ViewCallback;
import app.util.BuildConfigReader;

/**
 * Calendar List View に表示する子アダプタを結合して連続した一覧として表示する
 */
public class SelectorListAdapter extends CompositeAdapter implements Refreshable, Reloadable, RefreshCheckable, Clearable, ViewCallback, IntegerCallback {
    /**
     * 子アダプタに渡す値
     */
    private Integer selectedValue = null;

    /**
     * 子アダプタのリスト
     */
    private ListAdapter[] adapters = new ListAdapter[SelectorType.values().length];

    private View view = null;

    /**
     * Contextを指定してインスタンスを生成する
     * @param context コンテキスト{@link Context} {@link Context}
     */
    public SelectorListAdapter(Context context) {
        super(context);
        init();
    }

    private void addAdapter(ListAdapter adapter, SelectorType type) {
        adapters[type.ordinal()] = adapter;
        addAdapter(adapters[type.ordinal()]);
        // Children implementing AdapterHolder receive this composite as their adapter.
        if(adapter instanceof AdapterHolder) {
            ((AdapterHolder)adapter).setAdapter(this);
        }
    }

    private boolean createAdapters() {
        final Context context = getContext();
        // The creation order sets the display order: spacer, selector, spacer.
        addAdapter(new SpacerAdapter(context), SelectorType.DUMMY_1);
        addAdapter(new DateListAdapter(context), SelectorType.SELECTOR);
        addAdapter(new SpacerAdapter(context), SelectorType.DUMMY_2);
        return true;
    }

    private SelectorType typeOf(ListAdapter adapter) {
        if (adapter instanceof DateListAdapter) return SelectorType.SELECTOR;
        if (adapter instanceof SpacerAdapter) {
            // The two spacers share a class, so each is told apart by equals against its stored
            // slot.
            if(adapter.equals(adapters[SelectorType.DUMMY_1.ordinal()])) {
                return SelectorType.DUMMY_1;
            }
            if(adapter.equals(adapters[SelectorType.DUMMY_2.ordinal()])) {
                return SelectorType.DUMMY_2;
            }
        }
        throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
    }

    /**
     * 初期化を行う。
     */
    private void init() {
        if(!createAdapters() && BuildConfigReader.DEBUG) {
            Log.d(getClass().getSimpleName(), "Failed to create contents.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh2() {
        // Null slots are skipped before typeOf runs. Each active child gets the selected value
        // first; a LifecycleCallback child then gets onStop, and otherwise a Refreshable child
        // gets refresh2.
        for(ListAdapter adapter : this.adapters) {
            if(adapter != null && isTypeActive(typeOf(adapter))) {
                if (adapter instanceof IntegerCallback) {
                    (((IntegerCallback) adapter)).onValueChanged(selectedValue);
                }
                if (adapter instanceof LifecycleCallback) {
                    (((LifecycleCallback) adapter)).onStop();
                } else if (adapter instanceof Refreshable) {
                    (((Refreshable) adapter)).refresh2();
                }
            }
        }
    }

    public DateListAdapter getSelectorAdapter() {
        ListAdapter adapter = this.adapters[SelectorType.SELECTOR.ordinal()];
        // Returns null when the selector slot is empty or holds another adapter type, since
        // instanceof is false for null.
        if(! (adapter instanceof DateListAdapter)) {
            return null;
        }

        return (DateListAdapter)adapter;
    }

    public boolean selectItem(int position, boolean smooth) {
        ListAdapter adapter = this.adapters[SelectorType.SELECTOR.ordinal()];
        if(! (adapter instanceof DateListAdapter)) {
            return false;
        }

        // Returns true only when the selector accepts the scroll to this position.
        return ((DateListAdapter)adapter).tryScrollTo(position, smooth);
    }

    public void setFilter(DateListAdapter.DateUnit value, boolean smooth) {
        ListAdapter adapter = this.adapters[SelectorType.SELECTOR.ordinal()];
        // Without a selector, the unit change is dropped silently.
        if(! (adapter instanceof DateListAdapter)) {
            return;
        }

        ((DateListAdapter)adapter).setUnit(value, smooth);
    }

    /**
     * セレクタのアダプタに指定の日付位置の選択を依頼する。
     * @param position 日付位置
     * @return 成功すればtrue 対象のアダプタがなければfalse
     */
    public boolean selectItemFiltered(int position, boolean smooth) {
        ListAdapter adapter = this.adapters[SelectorType.SELECTOR.ordinal()];
        if(! (adapter instanceof DateListAdapter)) {
            return false;
        }

        // Unlike selectItem, which calls tryScrollTo, this asks the selector to selectDate.
        return ((DateListAdapter)adapter).selectDate(position, smooth);
    }

    public boolean selectItemDefault(int position) {
        // Always scrolls smoothly.
        return selectItem(position, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Indexing the whole array reaches empty slots too, but instanceof is false for null, so
        // they are skipped. Cursor children have their cursor replaced by null, which closes the
        // old one.
        for(int i = 0; i < this.adapters.length; i++) {
            if (adapters[i] instanceof CursorAdapter) (((CursorAdapter)adapters[i])).changeCursor(null);
            if (adapters[i] instanceof Clearable) (((Clearable)adapters[i])).clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewReady(View view) {
        // The view is kept before it is forwarded to each ViewCallback child.
        this.view = view;
        for(ListAdapter adapter : this.adapters) {
            if (adapter instanceof ViewCallback) (((ViewCallback)adapter)).onViewReady(view);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reload() {
        for(ListAdapter adapter : this.adapters) {
            // Like refresh2, this first sends the value; each child then gets onResume, reload or
            // refresh2, whichever of those interfaces it implements first in that order.
            if(adapter != null && isTypeActive(typeOf(adapter))) {
                if (adapter instanceof IntegerCallback) {
                    (((IntegerCallback) adapter)).onValueChanged(selectedValue);
                }
                if (adapter instanceof LifecycleCallback) {
                    (((LifecycleCallback) adapter)).onResume();
                } else if (adapter instanceof Reloadable) {
                    (((Reloadable) adapter)).reload();
                } else if (adapter instanceof Refreshable) {
                    (((Refreshable) adapter)).refresh2();
                }
            }
        }
    }

    /**
     * {@inheritDoc} Stores the value and passes it to the child adapters.
     * @param index The value which is specified by an integer.
     */
    @Override
    public void onValueChanged(Integer index) {
        // The value is stored so later refresh2 and reload calls resend it, and it is also
        // forwarded at once.
        this.selectedValue = index;
        for(ListAdapter adapter : this.adapters) {
            if (adapter != null && adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(index);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        // Each child is told its starting row in the combined list. Example: if the first spacer
        // has 1 row, the selector gets offset 1, and the second spacer gets 1 plus the selector's
        // count.
        int offset = 0;
        for(ListAdapter adapter : this.adapters) {
            if(adapter == null)
                continue;
            if (adapter instanceof ScrollableSectionIndexer) {
                ScrollableSectionIndexer indexer = (ScrollableSectionIndexer) adapter;
                indexer.onSectionScrolled(offset);
            }
            offset += adapter.getCount();
        }
        super.notifyDataSetChanged();
    }

    private boolean isTypeActive(SelectorType type) {
        // All three types are active; only null is not.
        if(type == null) {
            return false;
        }

        switch (type) {
            case SELECTOR:
            case DUMMY_1:
            case DUMMY_2:
                return true;
        }
        return false;
    }

    @Override
    public boolean moveToToday() {
        // Scrolls the selector smoothly to today's Julian day. It returns whether the selector
        // accepted that scroll.
        return selectItemDefault(DateTimeUtil.getTodayJulianDay());
    }

    /**
     * The ordinals double as slots in the adapters array, whose size comes from values().
     */
    public enum SelectorType {
        DUMMY_1, SELECTOR, DUMMY_2
    }
}
