/*
 * Keeps a list's items between two ListRefreshable terminus entries, one at the head and one at
 * the tail, and loads more as the list view nears either end. The view given to onViewReady
 * supplies row count and visible positions. autoLoadIfNeeded compares these with a three-row
 * margin and calls loadNext with the first item near the top or loadPrevious with the last item
 * near the bottom. New items pass through addAllAt, which keeps them inside the termini and
 * reports the changed end through setLoadingFlags.
 */
package app.paging2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.lang.ref.WeakReference;
import java.util.Collection;

import app.icon.SelectorIconDrawable;
import agreement.ContentViewBinder;
import agreement.ListViews;
import app.util.CompareUtils;

/**
 * This class is supported:
 * <li>1. Pre-pend to the listview if user reaches at very begin.</li>
 * <li>2. Append to the listview if user reaches at very end.</li>
 * <li>3. Remove of paging element automatically.</li>
 * @param <E> Item type.
 */
public abstract class TerminusAdapter<E> extends ListBaseAdapter<E>
        implements ViewCallback, SelectionCallback {
    /**
     * One handler on the main looper, shared by all instances and handed to subclasses through
     * getMainHandler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean autoLoadEnabled = true;
    private View progressView = null;
    /**
     * Starts true, so a load near an edge is not triggered until a check has first cleared it.
     * That happens when the list is away from both edges or has fewer than three rows.
     */
    private boolean loadingPending = true;
    /**
     * autoLoadIfNeeded does nothing until setLoadCheckEnabled(true) is called.
     */
    private boolean loadCheckEnabled = false;

    public enum Direction {
        NONE,
        PREV,
        NEXT,
    }

    public TerminusAdapter(Context context) {
        super(context);
    }

    @Override
    public void onSelectionStart() {
        autoLoadEnabled = true;
    }

    @Override
    public void onSelectionEnd() {
        autoLoadEnabled = false;
    }

    protected abstract void bindItemView(View itemView, Context context, int position, E item);
    protected abstract View newItemView(Context context, int position, E item, ViewGroup parent);
    protected abstract ListRefreshable newPreviousItem();

    protected abstract ListRefreshable newNextItem();

    @Override
    public void onViewReady(View view) {
        // This view is used as the list for every row count, visible-position and scroll call in
        // this class.
        this.progressView = view;
    }

    /**
     * Returns the list view's row count, termini included. autoLoadIfNeeded and moveToItem use it
     * as the count.
     */
    protected int getStartIndex() {
        return ListViews.getCount(getProgressView());
    }

    protected int getSelectedIndex() {
        return ListViews.getFirstVisiblePosition(getProgressView());
    }

    /**
     * Gives the last visible position, or one less when that is not the final row. For example,
     * with getCount at 10 a last visible 9 gives 9 and a last visible 6 gives 5. Negative values
     * pass through unchanged.
     */
    protected int findPreviousIndex() {
        final int s = ListViews.getCount(getProgressView()) - 1;
        int e = ListViews.getLastVisiblePosition(getProgressView());
        if(e < 0) {
            return e;
        }
        if(e == s) {
            // The last item is visible.
            return e;
        }
        return e - 1;
    }

    /**
     * While the termini are in place they occupy index 0 and the last index, so this and
     * getLastItem return terminus entries. Both return null on an empty list.
     */
    protected E getFirstItem(){
        return getCount() > 0 ? getItem(0) : null;
    }

    protected E getLastItem(){
        return getCount() > 0 ? getItem(getCount() - 1) : null;
    }

    /**
     * Linear search that skips terminus entries and compares with CompareUtils.objectsEqual. It
     * returns the first match's position or -1.
     */
    public int indexOf(final Object t) {
        final int count = getCount();
        for(int i = 0;i < count;i ++) {
            E item = getItem(i);
            if(item instanceof ListRefreshable) {
                // Ignore terminus.
                continue;
            }
            if(CompareUtils.objectsEqual(item, t)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks only the rows now visible, from the first visible position to findPreviousIndex,
     * capped at the last row. It returns false when the list reports no visible rows.
     */
    public boolean containsItem(final E t) {
        final int count = getCount();
        int startIndex = getSelectedIndex();
        int endIndex = findPreviousIndex();
        if(startIndex < 0 || endIndex < 0) {
            // No visible items.
            return false;
        }

        for(int i = startIndex;i <= Math.min(endIndex, count - 1);i ++) {
            E item = getItem(i);
            if(item instanceof ListRefreshable) {
                continue;
            }
            if(CompareUtils.objectsEqual(item, t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when the item is not in the list.
     */
    public boolean selectItem(E t, boolean smoothScroll) {
        int index = indexOf(t);
        if(index < 0) {
            return false;
        }
        int selectedIndex = getSelectedIndex();
        // The item is already the first visible row, so success is reported without scrolling.
        if(selectedIndex == index) {
            return true;
        }
        if(smoothScroll) {
            smoothScrollTo(index);
        } else {
            scrollToPosition(index);
        }
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        E item = getItem(position);
        // Termini get the extra type added by getViewTypeCount, the highest index, so their views
        // are never recycled for data rows or the reverse.
        if(item instanceof ListRefreshable) {
            return getViewTypeCount() -  1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        int childCount = super.getViewTypeCount();
        return childCount + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        public ProgressBar progressBar;
        public JTextView captionView;
    }

    /**
     * Terminus rows are rendered here. Data rows are delegated to newItemView and bindItemView.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final Context context = getContext();
        View view = null;
        E item = getItem(position);
        if(item instanceof ListRefreshable) {
            ListRefreshable refreshable = (ListRefreshable) item;
            // Get invisible element.
            view = convertView;
            if(view == null) {
                view = getInflater().inflate(R.layout.item_list_terminus, null, false);
            }
            ViewHolder viewHolder = (view.getTag(R.id.vtag_view_holder) instanceof ViewHolder)
                    ? (ViewHolder) view.getTag(R.id.vtag_view_holder): null;
            // The holder is rebuilt when it is missing or incomplete, as with a freshly inflated
            // view.
            if(viewHolder == null
                    || viewHolder.progressBar == null
                    || viewHolder.captionView == null) {
                viewHolder = new ViewHolder();
                viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.progress);
                viewHolder.captionView = (JTextView)view.findViewById(R.id.caption);
                view.setTag(R.id.vtag_view_holder, viewHolder);
            }

            if(refreshable.hasPending()) {
                canLoadBefore();
            } else {
                canLoadAfter();
            }
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.captionView.setVisibility(View.VISIBLE);
            viewHolder.captionView.setText("");
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if(layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Height 0 collapses the terminus row so it takes no space while staying in the list.
            layoutParams.height = 0;
            view.setLayoutParams(layoutParams);
            ContentViewBinder.scaleView(view);
            view.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
            // The terminus is attached to its row under the item tag.
            view.setTag(R.id.vtag_item, refreshable);
        } else {
            // convertView is reused as it is; the separate view types keep a terminus view from
            // arriving here.
            view = (convertView !=null) ? convertView
                    : newItemView(context, position, item, parent);
            bindItemView(view, context, position, item);
        }
        return view;
    }

    @Override
    public boolean addAll2(Collection<? extends E> items) {
        // Appending goes through addAllAt with the end position, which places the items before the
        // trailing terminus.
        return addAllAt(getCount(), items);
    }

    @Override
    public boolean addAllAt(final int position, final Collection<? extends E> items) {
        // Items near the head go after the leading terminus, items near the tail before the trailing one.
        boolean prevChanged = false;
        boolean nextChanged = false;
        try {
            // Example with count 5 (terminus, three items, terminus): position 0 or 1 inserts at
            // 1, position 4 or 5 at 4, and position 2 stays at 2. The head check runs first, so
            // with count 2 a position of 1 counts as head.
            int count = getCount();
            if (position == 0 || position == 1) {
                prevChanged = true;
                return insertAll(1, items);
            } else if (position == count || position == count - 1) {
                nextChanged = true;
                return insertAll(count - 1, items);
            } else {
                return insertAll(position, items);
            }
        } finally {
            // Runs in finally, so subclasses learn which end changed even when the insert throws;
            // the flags were set before the insert.
            setLoadingFlags(prevChanged, nextChanged);
        }
    }

    protected abstract void setLoadingFlags(boolean prevChanged, boolean nextChanged);

    /**
     * Hooks for subclasses. autoLoadIfNeeded loads at an end only when the matching hook returns
     * true.
     */
    protected boolean canLoadBefore() {
        return true;
    }

    protected boolean canLoadAfter() {
        return true;
    }

    protected abstract void loadNext(E element);

    protected abstract void loadPrevious(E element);


    protected void appendTerminus(ListRefreshable placeHolder) {
        addLastTerminus(placeHolder, true);
    }

    protected void prependTerminus(ListRefreshable placeHolder) {
        addFirstTerminus(placeHolder, true);
    }

    /**
     * Replaces the trailing terminus. Every trailing item of the new terminus's class, subclasses
     * included, is removed and the placeholder is attached. The new terminus is then reloaded or
     * released before being appended.
     */
    protected void addLastTerminus(ListRefreshable placeHolder, boolean requestUpdate) {
        ListRefreshable last = newPreviousItem();
        Class cls = last.getClass();
        while (cls.isInstance(getItem(getCount() - 1))) {
            removeItem(getCount() - 1);
        }
        last.attachTo(placeHolder);
        if(requestUpdate) {
            last.reload();
        } else {
            last.release();
        }
        addItem2((E) last);
    }
    /**
     * Same steps as addLastTerminus at the head, using newNextItem and inserting at index 0.
     */
    protected void addFirstTerminus(ListRefreshable placeHolder, boolean requestUpdate) {
        ListRefreshable next = newNextItem();
        Class cls = next.getClass();
        // Remove the existing terminus items of the same class.
        while(cls.isInstance(getItem(0))) {
            removeItem(0);
        }
        next.attachTo(placeHolder);
        if(requestUpdate) {
            next.reload();
        } else {
            next.release();
        }
        insertItem2(0, (E) next);
    }

    /**
     * Returns true when the item is already visible or a scroll was issued, and false when it is
     * absent or no rows are visible. Example with 50 rows, first visible 10 and findPreviousIndex
     * 20: index 5 scrolls to max(0, 10 - 5) = 5. Index 30 scrolls to min(49, 10 + 10) = 20, moving
     * the first visible row forward by the 10-row gap.
     */
    public boolean moveToItem(E t, boolean autoLoad) {
        int index = indexOf(t);
        if(index < 0) {
            return false;
        }
        int firstIndex = getStartIndex();
        int currentIndex = getSelectedIndex();
        int lastIndex = findPreviousIndex();
        if(firstIndex < 0 || currentIndex < 0 || lastIndex < 0) {
            return false;
        }
        if(currentIndex <= index && index <= lastIndex) {
            // Already visible.
            return true;
        }
        if(index < currentIndex) {
            // Backward
            int num = (currentIndex - index);
            // Works out to the target index itself, floored at 0.
            int diffIndex = Math.max(0, currentIndex - num);
            if(autoLoad) {
                smoothScrollTo(diffIndex);
            } else {
                scrollToPosition(diffIndex);
            }
        } else {
            // Forward
            int num = (index - lastIndex);
            // Capped at the last row.
            int diffIndex = Math.min(firstIndex - 1, currentIndex + num);
            if(autoLoad) {
                smoothScrollTo(diffIndex);
            } else {
                scrollToPosition(diffIndex);
            }
        }
        return true;
    }

    /**
     * Leaves only the two termini, leading newNextItem then trailing newPreviousItem. Unlike in
     * addFirstTerminus, these get neither reload nor release.
     */
    @Override
    public void clear() {
        clearItems();
        addItem2((E) newNextItem());
        addItem2((E) newPreviousItem());
    }

    /**
     * Synchronized on this adapter. Example with 40 rows: first visible 2 triggers loadNext with
     * the first item; otherwise a findPreviousIndex of 38 is above 37 and triggers loadPrevious
     * with the last item. It returns true whenever it sets loadingPending, even if loading is off
     * or refused. It returns false while an earlier trigger is still pending.
     */
    public synchronized boolean autoLoadIfNeeded() {
        if(!loadCheckEnabled) {
            return false;
        }
        int startIndex = getStartIndex();
        int currentIndex = getSelectedIndex();
        int lastIndex = findPreviousIndex();
        // Fewer than three rows, such as just the two termini: there is nothing to page, and the
        // pending flag is cleared.
        if(startIndex < 3) {
            loadingPending = false;
            return false;
        }
        if(currentIndex < 3) {
            if (!loadingPending) {
                loadingPending = true;
                TerminusAdapter wadapter = new WeakReference<TerminusAdapter>(this) .get();
                if(wadapter != null) {
                    if (wadapter.isAutoLoadEnabled() && wadapter.canLoadBefore()) {
                        wadapter.loadNext(wadapter.getFirstItem());
                    }
                }
                return true;
            }
            return false;
        } else if(lastIndex > (startIndex - 3) ) {
            if(!loadingPending) {
                loadingPending = true;
                TerminusAdapter wadapter = new WeakReference<TerminusAdapter>(this) .get();
                if(wadapter != null) {
                    if (wadapter.isAutoLoadEnabled() && wadapter.canLoadAfter()) {
                        wadapter.loadPrevious(wadapter.getLastItem());
                    }
                }
                return true;
            }
            return false;
        }
        // Only a call that finds no edge reaches here and clears the flag.
        loadingPending = false;
        return false;
    }

    public final View getProgressView() {
        return progressView;
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    public boolean isAutoLoadEnabled() {
        return autoLoadEnabled;
    }

    //region Wrappers of the superclass methods
    protected void clearItems() {
        // Base clear only, so no termini are added back as in clear().
        super.clear();
    }

    protected void insertItem2(int position, E e) {
        super.insertItem(position, e);
    }

    protected boolean addItem2(E newItem) {
        return super.addItem(newItem);
    }

    protected E removeItem(int position) {
        return super.removeAt(position);
    }

    protected boolean insertAll(int position, Collection<? extends E> items) {
        // Base insertion at exactly the given position, bypassing the terminus-aware addAllAt
        // override; addAllAt relies on this to avoid calling itself.
        return super.addAllAt(position, items);
    }
    //endregion

    protected void scrollToPosition(int position) {
        // Any exception from the ListViews call is caught and ignored, so a scroll that cannot be
        // applied leaves the list where it is.
        try {
            ListViews.setSelectionFromTop(getProgressView(), position, 0);
        } catch (Exception e) {
        }
    }

    protected void smoothScrollTo(int position) {
        // Same exception handling as scrollToPosition, but with a smooth scroll.
        try {
            ListViews.smoothScrollToPosition(getProgressView(), position);
        } catch (Exception e) {
        }
    }

    protected void scrollToOffset(int position, int offset) {
        // Like scrollToPosition, but with the given offset from the top.
        try {
            ListViews.setSelectionFromTop(getProgressView(), position, offset);
        } catch (Exception e) {
        }
    }

    protected void scrollToOffsetSafe(int position, int offset) {
        try {
            ListViews.setSelectionFromTop(getProgressView(), position, offset);
        } catch (Exception e) {
        }
    }

    /**
     * Gates autoLoadIfNeeded; while false, every call returns false at once.
     */
    public void setLoadCheckEnabled(boolean enabled) {
        this.loadCheckEnabled = enabled;
    }
}
