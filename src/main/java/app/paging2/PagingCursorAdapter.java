/*
 * Adapts event rows so the list can page backward and forward by date. Each cursor passed to
 * swapCursor or changeCursor is wrapped in a CombinedCursor between a one-row previous terminus
 * and a one-row next terminus, and each terminus carries a Julian day and an auto-pager flag in
 * its extras. When a terminus row is bound, it either shows a progress bar and posts the
 * subclass's loadPrev or loadNext, or shows a caption that loads on click. LoadTask queries in the
 * background and swaps the result back in. While the direction is not NONE, auto-pager rows post
 * no loads.
 */
package app.paging2;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import agreement.SectionViews;
import app.astro.DateTimeUtil;
import app.listing.SectionAdapter;
import com.quatefen.agenda.R;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.widget.JTextView;

import java.lang.ref.WeakReference;

/**
 * ページングに対応したCursorAdapter。
 * <p>
 *     先頭と末尾に終端項目を持ち、双方向にページングする。
 * </p>
 */
public abstract class PagingCursorAdapter extends EventCursorListAdapter
        implements Refreshable, Clearable, ViewCallback, SectionAdapter, SelectionCallback {

    /**
     * メインスレッドのHandler
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** ページング有効 */
    private boolean enabled = true;

    /**
     * 動作状態
     */
    public enum Direction {
        /** ページング無し */
        NONE,

        /** 前方ページング */
        PREV,

        /** 後方ページング */
        NEXT
    }

    /**
     * 現在の動作状態
     */
    private Direction direction = Direction.NONE;

    /**
     * View handed in through onViewReady; it is only stored here.
     */
    private View attachedView = null;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     */
    public PagingCursorAdapter(final Context context) {
        super(context);
    }

    /**
     * String resource for the previous-terminus caption. A value of zero or less collapses the row
     * to zero height in bindView; otherwise the resource is formatted with the row's formatted
     * Julian day.
     */
    protected abstract int getPrevMessageRes();
    /**
     * Caption resource for the next terminus, with the same zero-or-less rule as the previous one.
     */
    protected abstract int getNextMessageRes();

    /**
     * Layout that newView inflates for terminus rows; bindView expects it to hold a ProgressBar
     * with id progress and a JTextView with id caption.
     */
    protected int getTerminusLayout() {
        return R.layout.item_list_terminus;
    }

    /**
     * Julian day stored in the trailing next terminus. When the list is empty or the last item is
     * not a next terminus, as before any cursor has been swapped in, it is today. swapCursor uses
     * it to carry the day into the new wrapper.
     */
    protected int getLastDay() {
        if(getCount() > 0 && NextCursor.isNextCursor(getItem(getCount() - 1))) {
            // 履歴末尾要素を取得
            return TerminusCursor.getCursorJulianDay(getItem(getCount() - 1));
        } else  {
            return DateTimeUtil.getTodayJulianDay();
        }
    }

    /**
     * Julian day of the leading previous terminus, or today when there is none; the counterpart of
     * getLastDay.
     */
    protected int getFirstDay() {
        if(getCount() > 0 && PrevCursor.isPrevCursor(getItem(0))) {
            // 履歴先頭の次要素を取得
            return TerminusCursor.getCursorJulianDay(getItem(0));
        } else {
            return DateTimeUtil.getTodayJulianDay();
        }
    }

    /**
     * Every section header reuses one inflated section layout scaled by ContentViewBinder; nothing
     * position-specific is bound.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(SectionViews.getLayoutResId(), null);
        }
        ContentViewBinder.scaleView(convertView);
        return convertView;
    }

    /**
     * False between onSelectionEnd and the next onSelectionStart. While false, terminus rows take
     * the manual caption branch, and posted or clicked loads return without loading.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * One extra view type is reserved for terminus rows, so their layout is not recycled into an
     * event row or the other way round.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    /**
     * Returns the same id for every position, so all rows fall under a single header.
     */
    @Override
    public long getHeaderId(int position) {
        return hashCode();
    }

    /**
     * Called on the main thread with the day to page back from. From auto paging it is
     * getFirstDay() at run time; from a click it is the day stored in the clicked row's extras.
     */
    protected abstract void loadPrev(int julianDay);

    /**
     * Forward counterpart of loadPrev. Auto paging passes getLastDay(), and a click passes the
     * clicked row's stored day.
     */
    protected abstract void loadNext(int julianDay);

    /**
     * Rewrites the day and the auto-pager flag in the next terminus's extras in place; the change
     * appears on the row's next bind. Returns early when the last item is not a next terminus.
     */
    public void updateLastItem(int julianDay, boolean enableAutoPager) {
        if(!NextCursor.isNextCursor(getItem(getCount() - 1))) {
            return;
        }

        // 履歴末尾要素を取得
        Cursor cursor = getItem(getCount() - 1);
        TerminusCursor.setJulianDay(cursor, julianDay);
        if(enableAutoPager) {
            TerminusCursor.enableAutoPager(cursor);
        } else {
            TerminusCursor.disableAutoPager(cursor);
        }
    }

    /**
     * Mirror of updateLastItem for the leading previous terminus.
     */
    public void updateFirstItem(int julianDay, boolean enableAutoPager) {
        if(!PrevCursor.isPrevCursor(getItem(0))) {
            return;
        }

        // 履歴先頭の次要素を取得
        Cursor cursor = getItem(0);
        TerminusCursor.setJulianDay(cursor, julianDay);
        if(enableAutoPager) {
            TerminusCursor.enableAutoPager(cursor);
        } else {
            TerminusCursor.disableAutoPager(cursor);
        }
    }

    /**
     * Terminus placed before the data, marked by extras_is_prev on top of the extras_is_term flag
     * that TerminusCursor sets.
     */
    protected static class PrevCursor extends TerminusCursor {

        public PrevCursor(int julianDay) {
            super();
            getExtras().putBoolean("extras_is_prev", true);
            setJulianDay(this, julianDay);
        }

        /**
         * Also works on a CombinedCursor, because its extras are those of the sub-cursor it is
         * positioned on.
         */
        public static boolean isPrevCursor(Cursor cursor) {
            return isPrevExtras(cursor == null ? null : cursor.getExtras());
        }
        public static boolean isPrevExtras(Bundle extras) {
            return extras != null && extras.containsKey("extras_is_prev") && extras.getBoolean("extras_is_prev");
        }
    }

    /**
     * Terminus placed after the data, marked by extras_is_next.
     */
    protected static class NextCursor extends TerminusCursor {

        public NextCursor(int julianDay) {
            super();
            getExtras().putBoolean("extras_is_next", true);
            setJulianDay(this, julianDay);
        }

        public static boolean isNextCursor(Cursor cursor) {
            return isNextExtras(cursor == null ? null : cursor.getExtras());
        }
        public static boolean isNextExtras(Bundle extras) {
            return extras != null && extras.containsKey("extras_is_next") && extras.getBoolean("extras_is_next");
        }
    }

    /**
     * Event rows go to the superclass; terminus rows are bound from their extras. The cursor here
     * is the CombinedCursor, whose getExtras returns the current sub-cursor's Bundle, so the flags
     * tested below belong to the row being bound.
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        if (!TerminusCursor.isTerminus(cursor)) {
            super.bindView(view, context, cursor);
            return;
        }

        final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
        final TextView    captionView = (JTextView)view.findViewById(R.id.caption);
        // Auto mode needs both the adapter enabled and the row's auto-pager flag set; anything
        // else falls through to the manual caption branch.
        if(isEnabled() && TerminusCursor.isAutoPager(cursor)) {
            /** オートページング */

            // プログレスバーを表示する
            // テロップを非表示にする
            progressBar.setVisibility(View.VISIBLE);
            captionView.setVisibility(View.INVISIBLE);

            // 高さをwrap_contentにする
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if(params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // setLayoutParams is called only when the height actually changes, which avoids
            // requesting a layout on every bind.
            if(params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
            }
            // Auto rows load by themselves, so any click listener left from a recycled manual row
            // is removed.
            view.setOnClickListener(null);

            // 自動で履歴を取得する
            if(!isNavigating()) {
                // 履歴末端の場合
                if(PrevCursor.isPrevCursor(cursor)) {
                    // Posting defers the load until after the current bind returns. The weak
                    // reference lets the adapter be collected if the post outlives it.
                    final WeakReference<PagingCursorAdapter> weak = new WeakReference<>(this);
                    // 前方ページング
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PagingCursorAdapter adapter = weak.get();
                            // Enabled state and the first day are read when the runnable runs, not
                            // when it was posted, so a selection ended in between drops the load.
                            if(adapter == null || !adapter.isEnabled()) return;
                            adapter.loadPrev(adapter.getFirstDay());
                        }
                    });

                } else if(NextCursor.isNextCursor(cursor)) {
                    final WeakReference<PagingCursorAdapter> weak = new WeakReference<>(this);
                    // 後方ページング
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PagingCursorAdapter adapter = weak.get();
                            if(adapter == null || !adapter.isEnabled()) return;
                            // getLastDay() reads the next terminus of whichever cursor is
                            // installed when this runs.
                            adapter.loadNext(adapter.getLastDay());
                        }
                    });

                } else {
                    // Reached only by a row flagged as a terminus that carries neither the prev
                    // nor the next flag.
                    throw new IllegalArgumentException("Unimplemented class.");
                }
            }

        } else {
            /** 手動ページング */
            final int messageRes;
            // Any terminus that is not a previous one gets the next caption.
            if(PrevCursor.isPrevCursor(cursor)) {
                messageRes = getPrevMessageRes();
            } else {
                messageRes = getNextMessageRes();
            }

            // テロップを表示する
            // プログレスバーを非表示にする
            progressBar.setVisibility(View.INVISIBLE);
            captionView.setVisibility(View.VISIBLE);
            // A non-positive resource id hides the caption: the text is cleared and the row
            // collapses to height 0, but the row stays in the list and keeps its click listener.
            if(messageRes <= 0) {
                captionView.setText("");

                // 高さを0dipにする
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if(params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                params.height = 0;
                view.setLayoutParams(params);

            } else {
                // The caption resource is formatted with the row's Julian day as rendered by
                // DateTimeUtil.formatJulianDay; a row with no stored day shows today.
                captionView.setText(getContext().getString(messageRes, DateTimeUtil.formatJulianDay(getContext(), TerminusCursor.getCursorJulianDay(cursor))));

                // 高さをwrap_contentにする
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if(params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
            }

            // The listener does not capture the cursor. At click time it reads the Bundle that
            // bindView stores in the view tag at its end, so a recycled view loads the day of the
            // row it was last bound to.
            final WeakReference<PagingCursorAdapter> weak = new WeakReference<>(this);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object obj = v.getTag(R.id.vtag_item);
                    if (obj instanceof Bundle) {
                        Bundle extras = (Bundle) obj;
                        if (PrevCursor.isPrevExtras(extras)) {
                            // 前方ページング
                            PagingCursorAdapter adapter = weak.get();
                            if(adapter == null || !adapter.isEnabled()) return;
                            adapter.loadPrev(TerminusCursor.getJulianDay(extras));

                        } else if (NextCursor.isNextExtras(extras)) {
                            // 後方ページング
                            PagingCursorAdapter adapter = weak.get();
                            if(adapter == null || !adapter.isEnabled()) return;
                            adapter.loadNext(TerminusCursor.getJulianDay(extras));
                        }
                    }
                }
            });
        }

        // Scaling is applied to both auto and manual terminus rows before the tag is set.
        ContentViewBinder.scaleView(view);
        // Stores the terminus's own extras Bundle by reference, so later setter edits to that
        // Bundle are seen by the click listener.
        view.setTag(R.id.vtag_item, cursor.getExtras()); // extras
    }

    /**
     * Goes through this class's swapCursor, so the new cursor is wrapped with terminus rows, and
     * then closes the previous cursor. Closing a CombinedCursor also closes the data cursor it
     * wrapped.
     */
    @Override
    public void changeCursor(final Cursor cursor) {
        final Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * True from setDirection until resetDirection, which LoadTask calls after a result or a
     * cancellation.
     */
    protected boolean isNavigating() {
        return !Direction.NONE.equals(direction);
    }

    /**
     * Example: if the superclass reports 2 view types, getViewTypeCount gives 3 and terminus rows
     * get type 2, one past every superclass type.
     */
    @Override
    public int getItemViewType(final int position) {
        if (TerminusCursor.isTerminus(getItem(position))) {
            return getViewTypeCount() - 1; /* == super.getViewTypeCount() + 1 - 1*/
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Returns false for every position.
     */
    @Override
    public boolean isEnabledAt(int position) {
        return false;
    }

    /**
     * Every position reports CAPTION.
     */
    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CAPTION;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        if (!TerminusCursor.isTerminus(cursor)) {
            return super.newView(context, cursor, parent);
        }

        LayoutInflater inflater = getInflater();
        // Inflated without a parent, which is why bindView creates layout params itself when none
        // are set.
        return inflater.inflate(getTerminusLayout(), null, false);
    }

    /**
     * Marks a load in flight. It must be reset afterwards, or auto paging stays off.
     */
    protected void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * Goes straight to the superclass changeCursor and skips this class's override.
     */
    protected void setCursorInternal(Cursor cursor) {
        super.changeCursor(cursor);
    }

    protected void resetDirection() {
        direction = Direction.NONE;
    }

    /**
     * One-row MatrixCursor over the event projection with every column null. Everything that marks
     * a terminus lives in its extras Bundle under string keys.
     */
    public static class TerminusCursor extends MatrixCursor {
        private Bundle extras = null;
        public TerminusCursor() {
            super(EventDataDao.eventProjection);
            getExtras().putBoolean("extras_is_term", true);
            // 自身のaddRowは例外を投げるため親クラスのものを使う
            super.addRow(new Object[EventDataDao.eventProjection.length]);
        }

        /**
         * Creates the Bundle on first use and keeps it for the cursor's lifetime, so values put
         * into it persist between calls.
         */
        @Override
        public Bundle getExtras() {
            if(extras == null) {
                extras = new Bundle();
            }
            return extras;
        }

        /**
         * Blocks further rows so the cursor keeps exactly its single empty row.
         */
        @Override
        public void addRow(Object[] columnValues) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void addRow(Iterable<?> columnValues) {
            throw new UnsupportedOperationException();
        }

        /**
         * These static helpers accept any cursor and do nothing on null. On a CombinedCursor they
         * act on the current sub-cursor's extras.
         */
        public static void enableAutoPager(Cursor cursor) {
            Bundle extras = cursor == null ? null : cursor.getExtras();
            if(extras != null) {
                extras.putBoolean("extras_auto_pager", true);
            }
        }

        public static void disableAutoPager(Cursor cursor) {
            Bundle extras = cursor == null ? null : cursor.getExtras();
            if(extras != null) {
                extras.putBoolean("extras_auto_pager", false);
            }
        }

        public static void setJulianDay(Cursor cursor, int julianDay) {
            Bundle extras = cursor == null ? null : cursor.getExtras();
            if(extras != null) {
                extras.putInt("extras_julian_day", julianDay);
            }
        }

        public static int getCursorJulianDay(Cursor cursor) {
            return getJulianDay(cursor == null ? null : cursor.getExtras());
        }

        /**
         * A missing day falls back to today's Julian day, so a terminus with no stored day pages
         * from today.
         */
        public static int getJulianDay(Bundle extras) {
            return extras != null && extras.containsKey("extras_julian_day") ? extras.getInt("extras_julian_day") : DateTimeUtil.getTodayJulianDay();
        }

        public static boolean isAutoPager(Cursor cursor) {
            return isAutoPagerExtras(cursor == null ? null : cursor.getExtras());
        }

        public static boolean isAutoPagerExtras(Bundle extras) {
            return extras != null && extras.containsKey("extras_auto_pager") && extras.getBoolean("extras_auto_pager");
        }

        /**
         * Tests the extras_is_term flag that each TerminusCursor sets in its constructor.
         */
        public static boolean isTerminus(Cursor cursor) {
            return isTerminusExtras(cursor == null ? null : cursor.getExtras());
        }

        public static boolean isTerminusExtras(Bundle extras) {
            return extras != null && extras.containsKey("extras_is_term") && extras.getBoolean("extras_is_term");
        }
    }

    /**
     * Presents the array's non-null cursors end to end as one cursor. Null entries count as empty,
     * which lets swapCursor wrap a null data cursor.
     */
    protected class CombinedCursor extends AbstractCursor {
        private Cursor[] cursors;
        private Cursor currentCursor;

        public CombinedCursor(Cursor[] cursors) {
            this.cursors = cursors;
            // Column getters and getExtras delegate to whichever sub-cursor the last move
            // selected.
            currentCursor = cursors[0]; // first cursor
            for(int i=0; i<this.cursors.length; i++){
                if(this.cursors[i] != null) {
                    // An internal observer on each sub-cursor resets the combined position when
                    // any of them changes.
                    this.cursors[i].registerDataSetObserver(observer);
                }
            }
        }

        /**
         * Sum of the non-null sub-cursor counts, recomputed on each call; a previous terminus, 5
         * data rows and a next terminus give 7.
         */
        @Override
        public int getCount() {
            int count = 0;
            for(int i=0,e=cursors.length; i<e; i++){
                if(cursors[i] != null) {
                    count += cursors[i].getCount();
                }
            }
            return count;
        }

        /**
         * With no current sub-cursor, reports no columns.
         */
        @Override
        public String[] getColumnNames() {
            return currentCursor != null ? currentCursor.getColumnNames() : new String[0];
        }
        @Override
        public byte[] getBlob(int column) {
            return currentCursor.getBlob(column);
        }
        @Override
        public double getDouble(int column) {
            return currentCursor.getDouble(column);
        }
        @Override
        public Bundle getExtras() {
            return currentCursor.getExtras();
        }
        @Override
        public float getFloat(int column) {
            return currentCursor.getFloat(column);
        }
        @Override
        public int getInt(int column) {
            return currentCursor.getInt(column);
        }
        @Override
        public long getLong(int column) {
            return currentCursor.getLong(column);
        }
        @Override
        public short getShort(int column) {
            return currentCursor.getShort(column);
        }
        @Override
        public String getString(int column) {
            return currentCursor.getString(column);
        }
        @Override
        public int getType(int column) {
            return currentCursor.getType(column);
        }
        @Override
        public boolean isNull(int column) {
            return currentCursor.isNull(column);
        }

        /**
         * Observers are forwarded to each sub-cursor rather than kept here, so notifications come
         * straight from the sub-cursors.
         */
        @Override
        public void registerContentObserver(ContentObserver observer) {
            for(int i=0,e=cursors.length; i<e; i++){
                if(cursors[i] != null) {
                    cursors[i].registerContentObserver(observer);
                }
            }
        }
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            for(int i=0,e=cursors.length; i<e; i++){
                if(cursors[i] != null) {
                    cursors[i].registerDataSetObserver(observer);
                }
            }
        }
        /**
         * Stops at the first sub-cursor that fails and returns false; the ones before it have
         * already been requeried.
         */
        @Override
        public boolean requery() {
            for(int i=0,e=cursors.length; i<e; i++){
                if(cursors[i] != null) {
                    if (!cursors[i].requery()) {
                        return false;
                    }
                }
            }
            return true;
        }
        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            for(int i=0,e=cursors.length; i<e; i++){
                if(cursors[i] != null) {
                    cursors[i].unregisterContentObserver(observer);
                }
            }
        }
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            for(int i=0,e=cursors.length; i<e; i++){
                if(cursors[i] != null) {
                    cursors[i].unregisterDataSetObserver(observer);
                }
            }
        }

        /**
         * Sub-cursors are deactivated before the wrapper's own state.
         */
        @Override
        public void deactivate() {
            for(int i=0,e=cursors.length; i<e; i++){
                if(cursors[i] != null) {
                    cursors[i].deactivate();
                }
            }
            super.deactivate();
        }

        /**
         * Closes every non-null sub-cursor, so a data cursor must not be used after its wrapper is
         * closed.
         */
        @Override
        public void close() {
            for(int i=0,e=cursors.length; i<e; i++){
                if(cursors[i] != null) {
                    cursors[i].close();
                }
            }
            super.close();
        }

        /**
         * Maps a global position to a sub-cursor and a local offset. With counts 1, 5 and 1,
         * newPosition 6 fails 6 < 1 (base 1), fails 6 < 6 (base 6), and lands in the third cursor
         * at local 0. A position past the total leaves no current cursor and returns false.
         */
        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            currentCursor = null;
            int position = 0;
            for(int i=0,e=cursors.length; i<e; i++){
                if(cursors[i] != null) {
                    if(newPosition < position + cursors[i].getCount()) {
                        currentCursor = cursors[i];
                        break;
                    } else {
                        position += cursors[i].getCount();
                    }
                }
            }
            if(currentCursor != null) {
                return currentCursor.moveToPosition(newPosition - position);
            } else {
                return false;
            }
        }

        /**
         * Setting mPos to -1 puts the combined cursor before its first row, so the next move after
         * a sub-cursor change starts fresh.
         */
        private DataSetObserver observer = new DataSetObserver() {

            @Override
            public void onChanged() {
                mPos = -1;
            }

            @Override
            public void onInvalidated() {
                mPos = -1;
            }
        };
    }

    /**
     * Re-enables paging; terminus rows pick this up on their next bind.
     */
    @Override
    public void onSelectionStart() {
        enabled = true;
    }

    @Override
    public void onViewReady(View view) {
        attachedView = view;
    }

    /**
     * Disables paging; runnables already posted and later clicks see it and do nothing.
     */
    @Override
    public void onSelectionEnd() {
        enabled = false;
    }

    /**
     * Drops the data through the superclass changeCursor path.
     */
    @Override
    public void clear() {
        setCursorInternal(null);
    }

    /**
     * The days are read before the swap, while the current wrapper is still installed, so the new
     * terminus rows keep the days the old ones had, or today on first use.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        int firstJulianDay = getFirstDay();
        int lastJulianDay = getLastDay();

        PrevCursor prevCursor = new PrevCursor(firstJulianDay);
        NextCursor nextCursor = new NextCursor(lastJulianDay);
        // New terminus rows carry no auto-pager flag, so they bind as manual rows until
        // updateFirstItem or updateLastItem enables it.
        return super.swapCursor(new CombinedCursor(new Cursor[]{prevCursor, cursor, nextCursor}));
    }

    /**
     * Snapshots the adapter's first and last days at construction, so the range a load uses stays
     * fixed even if the adapter's cursor changes while the task runs.
     */
    public abstract class PagingRange extends EventCursorListAdapter.CursorLoadTask {

        private final int firstDay;
        private final int lastDay;

        public PagingRange(final Context Context, final PagingCursorAdapter adapter) {
            super(Context, adapter);

            firstDay = adapter.getFirstDay();
            lastDay = adapter.getLastDay();
        }

        protected int getLastDay() {
            return lastDay;
        }

        protected int getFirstDay() {
            return firstDay;
        }

    }

    /**
     * Background load for one direction and day. doInBackground asks the subclass for a cursor,
     * and onResult installs it and clears the direction. The context and the adapter are both held
     * weakly.
     */
    public abstract class LoadTask extends ParallelAsyncTask<Void, Void, Cursor> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<PagingCursorAdapter> adapterRef;
        private final PagingCursorAdapter.Direction loadDirection;
        private final Integer julianDay;

        public LoadTask(final Context Context, final PagingCursorAdapter adapter, final PagingCursorAdapter.Direction direction, final int julianDay) {
            contextRef = new WeakReference<Context>(Context);
            adapterRef = new WeakReference<PagingCursorAdapter>(adapter);

            loadDirection = direction;
            this.julianDay = julianDay;
        }

        protected abstract void onPrevLoaded(Cursor cursor);
        protected abstract void onNextLoaded(Cursor cursor);

        /**
         * Clears the direction so that a cancelled load does not leave auto paging switched off.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            PagingCursorAdapter adapter = getAdapter();
            if(adapter != null) {
                adapter.resetDirection();
            }
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Loads are serialized on the lock object the subclass returns. If the context has
            // been collected, the result is null.
            synchronized (getLock()) {
                Context context = getContext();
                if (context == null) {
                    return null;
                }

                return loadCursor(context, loadDirection, julianDay);
            }
        }

        /**
         * Runs off the main thread; the returned cursor becomes the adapter's data.
         */
        protected abstract Cursor loadCursor(Context context, PagingCursorAdapter.Direction loadDirection, int julianDay);
        protected abstract Object getLock();

        @Override
        protected void onResult(Cursor cursor) {
            super.onResult(cursor);

            PagingCursorAdapter adapter = getAdapter();
            if (adapter != null) {
                // Wraps the result between fresh terminus rows and closes the previous wrapper
                // before the direction callbacks run, so those callbacks can adjust the new
                // terminus rows.
                adapter.changeCursor(cursor);
                if(PagingCursorAdapter.Direction.PREV.equals(loadDirection)) {
                    // 前方ページング
                    onPrevLoaded(cursor);

                } else if(PagingCursorAdapter.Direction.NEXT.equals(loadDirection)) {
                    // 後方ページング
                    onNextLoaded(cursor);
                }

                // The list is notified after the callbacks, and only then does the direction reset
                // allow auto paging again.
                adapter.notifyDataSetChanged();
                adapter.resetDirection();
            } else if (cursor != null) {
                // With the adapter collected, the result has no owner, so it is closed here.
                cursor.close();
            }
        }

        /**
         * Returns null once the adapter has been collected.
         */
        protected PagingCursorAdapter getAdapter() {
            return adapterRef.get();
        }

        protected Context getContext() {
            return contextRef.get();
        }
    }
}
