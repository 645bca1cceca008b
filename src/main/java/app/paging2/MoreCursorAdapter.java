/*
 * A cursor list adapter that can append a single "more" row after the real rows.
 * swapCursorWithMore wraps the data cursor and a one-row MoreMarkerCursor in a ConcatCursor. The
 * marker row is recognized by a boolean extra, and the adapter gives it the last view type, its
 * own layout and click handlers that call the abstract onMoreClicked and onMoreSettingsClicked.
 * MoreAwareLoadTask delivers load results through setCursorWithMore, adding the marker when
 * showMore and hasMoreAvailable both hold. ConcatCursor presents its cursors as one sequence by
 * mapping each position to the cursor that holds it.
 */
package app.paging2;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.agenda.R;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_db.event.EventDataDao;

import agreement.ContentViewBinder;
import app.settings.ToolbarAction;
import app.theme.ThemeManager;

import java.lang.ref.WeakReference;

public abstract class MoreCursorAdapter extends EventCursorListAdapter
{
    /**
     * Unlike swapCursor, which returns the old cursor to the caller, this closes the replaced
     * cursor.
     */
    public void setCursorWithMore(Cursor cursor, boolean showMoreCursor) {
        Cursor oldCursor = swapCursorWithMore(cursor, showMoreCursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // A plain swap never adds the more row.
        return swapCursorWithMore(cursor, false);
    }

    public Cursor swapCursorWithMore(Cursor cursor, boolean showMoreCursor) {
        if(showMoreCursor) {
            Cursor moreCursor = new MoreMarkerCursor();
            // The data cursor comes first and the marker last, so the more row follows every data
            // row; a null data cursor is skipped by ConcatCursor's null checks.
            Cursor concat = new ConcatCursor(new Cursor[] { cursor, moreCursor });
            return super.swapCursor(concat);
        } else {
            return super.swapCursor(cursor);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Only the marker row is bound here; every data row goes to the superclass binding.
        if(!MoreMarkerCursor.isMoreCursor(cursor)) {
            super.bindView(view, context, cursor);
            return;
        }
        // The click listeners hold the adapter weakly, so views kept by the list do not keep the
        // adapter alive.
        final WeakReference<MoreCursorAdapter> adapterRef = new WeakReference<MoreCursorAdapter>(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreCursorAdapter adapter = adapterRef.get();
                if(adapter != null) {
                    adapter.onMoreClicked();
                }
            }
        });
        JToolbarButton settingsButton = (JToolbarButton) view.findViewById(R.id.setting);
        if(settingsButton != null) {
            ToolbarItem ti = new ToolbarItem(ToolbarAction.PREFERENCES, Integer.valueOf(R.string.toolbar_select),
                    Integer.valueOf(R.drawable.ic_toolbar_settings))
                    .setVisible(false)
                    .setPinned(true);
            settingsButton.setToolbarInfo(ti);
            settingsButton.setPadding(Integer.valueOf((int)ThemeManager.getInstance().getLayout().dpToPx(4)));
            settingsButton.setIconColor(ThemeManager.getInstance().getPalette().getIconColor());
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MoreCursorAdapter adapter = adapterRef.get();
                    if(adapter != null) {
                        adapter.onMoreSettingsClicked();
                    }
                }
            });
        }
        ContentViewBinder.scaleView(view);
        // The tag carries the marker's extras, which hasMoreExtra recognizes.
        view.setTag(R.id.vtag_item, cursor.getExtras());
    }

    @Override
    public int getItemViewType(int position) {
        // getItem returns the cursor positioned on that row; the more row takes the last type
        // index, which getViewTypeCount reserves by adding one, e.g. 2 superclass types give a
        // count of 3 and the more row type 2.
        if(MoreMarkerCursor.isMoreCursor(getItem(position))) {
            return getViewTypeCount() - 1;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if(!MoreMarkerCursor.isMoreCursor(cursor)) {
            return super.newView(context, cursor, parent);
        }
        return getInflater().inflate(getMoreLayoutId(), null, false);
    }

    public MoreCursorAdapter(Context context) {
        super(context);
    }

    /**
     * Subclasses may override this to use a different layout for the more row.
     */
    protected int getMoreLayoutId() {
        return R.layout.item_list_more;
    }

    protected abstract void onMoreClicked();
    protected abstract void onMoreSettingsClicked();

    @Override
    public void changeCursor(Cursor cursor) {
        // Replacing the cursor this way drops any more row and closes the old cursor.
        setCursorWithMore(cursor, false);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    /**
     * A single row of nulls over the event projection, so it has the same columns as data rows;
     * both addRow overloads throw afterwards to keep it at one row.
     */
    protected static class MoreMarkerCursor extends MatrixCursor {
        private Bundle extras = null;
        public MoreMarkerCursor() {
            super(EventDataDao.eventProjection);
            // getExtras creates the Bundle on first use, and the flag stored in it is what
            // isMoreCursor checks.
            getExtras().putBoolean("extras_is_more", true);
            // Uses the superclass addRow because this class's own overrides throw.
            super.addRow(new Object[EventDataDao.eventProjection.length]);
        }

        @Override
        public void addRow(Object[] columnValues) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void addRow(Iterable<?> columnValues) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getExtras() {
            return extras == null ? extras = new Bundle() : extras;
        }

        public static boolean isMoreCursor(Cursor cursor) {
            Bundle extras = cursor == null ? null : cursor.getExtras();
            return hasMoreExtra(extras);
        }
        public static boolean hasMoreExtra(Bundle extras) {
            // Needs the key to be present and its value true; a Bundle without the key yields
            // false.
            return extras != null && extras.containsKey("extras_is_more") && extras.getBoolean("extras_is_more");
        }
    }

    public abstract class MoreAwareLoadTask extends CursorLoadTask {
        private final boolean showMore;
        public MoreAwareLoadTask(Context context, MoreCursorAdapter adapter, boolean showMore) {
            super(context, adapter);
            this.showMore = showMore;
        }

        @Override
        protected void onResult(Cursor cursor 	) {
            EventCursorListAdapter owner = getOwner();
            if(owner instanceof MoreCursorAdapter) {
                ((MoreCursorAdapter)owner).setCursorWithMore(cursor, showMore && hasMoreAvailable());
                owner.notifyDataSetChanged();
                // After the swap and notify, the pending rebind is cleared; a refresh requested
                // during the load is then cleared and turned into a reload for Reloadable owners,
                // and other owners fall back to the base handling.
                owner.clearRebindPending();
                if(owner.isRefreshPending()) {
                    owner.clearRefreshPending();
                    if (owner instanceof Reloadable) {
                        ((Reloadable) owner).reload();
                    }
                }
            } else {
                super.onResult(cursor);
            }
        }

        protected abstract boolean hasMoreAvailable();

        protected boolean shouldShowMore() {
            return showMore;
        }
    }

    /**
     * Joins several cursors end to end and forwards column reads to whichever one holds the
     * current position; null entries count as empty.
     */
    protected class ConcatCursor extends AbstractCursor
    {
        private Cursor[] cursors;
        private Cursor currentCursor;
        public ConcatCursor(Cursor[] cursors) {
            this.cursors = cursors;
            // Until the first move, column names come from the first cursor.
            this.currentCursor = cursors[0];
            for(int i=0; i<cursors.length; i++) {
                if(cursors[i] != null) {
                    // The internal observer resets the position whenever a wrapped cursor changes
                    // or is invalidated.
                    cursors[i].registerDataSetObserver(observer);
                }
            }
        }

        @Override
        public void close() {
            for(int i=0, len=cursors.length; i<len; i++) {
                if(cursors[i] != null) {
                    cursors[i].close();
                }
            }
            super.close();
        }

        @Override
        public void deactivate() {
            for(int i=0, len=cursors.length; i<len; i++) {
                if(cursors[i] != null) {
                    cursors[i].deactivate();
                }
            }
            super.deactivate();
        }

        @Override
        public String[] getColumnNames() {
            return currentCursor != null ? currentCursor.getColumnNames() : new String[0];
        }

        @Override
        public int getCount() {
            // Sums the counts of non-null cursors, e.g. 10 data rows plus 1 marker row give 11.
            int count = 0;
            for(int i=0, len=cursors.length; i<len; i++) {
                if(cursors[i] != null) {
                    count += cursors[i].getCount();
                }
            }
            return count;
        }

        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            // Walks the cursors with a running offset. With counts 10 and 1, position 10 fails 10
            // < 0 + 10, so the offset becomes 10, then passes 10 < 11, selecting the marker at
            // local position 0. A position past the total leaves currentCursor null and returns
            // false.
            currentCursor = null;
            int offset = 0;
            for(int i=0, len=cursors.length; i<len; i++) {
                if(cursors[i] == null) {
                    continue;
                }
                if(newPosition < offset + cursors[i].getCount()) {
                    currentCursor = cursors[i];
                    break;
                }
                offset += cursors[i].getCount();
            }
            return currentCursor != null ? currentCursor.moveToPosition(newPosition - offset) : false;
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            for(int i=0, len=cursors.length; i<len; i++) {
                if(cursors[i] != null) {
                    cursors[i].registerContentObserver(observer);
                }
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            for(int i=0, len=cursors.length; i<len; i++) {
                if(cursors[i] != null) {
                    cursors[i].registerDataSetObserver(observer);
                }
            }
        }

        @Override
        public boolean requery() {
            for(int i=0, len=cursors.length; i<len; i++) {
                // Stops at the first cursor whose requery fails; the cursors after it are not
                // requeried.
                if(cursors[i] != null && !cursors[i].requery()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            for(int i=0, len=cursors.length; i<len; i++) {
                if(cursors[i] != null) {
                    cursors[i].unregisterContentObserver(observer);
                }
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            for(int i=0, len=cursors.length; i<len; i++) {
                if(cursors[i] != null) {
                    cursors[i].unregisterDataSetObserver(observer);
                }
            }
        }

        @Override
        public byte[] getBlob(int column) {
            // This and the getters below read the cursor chosen by the last move, so they require
            // a successful move first.
            return currentCursor.getBlob(column);
        }

        @Override
        public double getDouble(int column) {
            return currentCursor.getDouble(column);
        }

        @Override
        public Bundle getExtras() {
            // At the marker position this returns the marker's extras, which is how isMoreCursor
            // recognizes the more row through the concatenated cursor.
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

        // Resets the position whenever any of the wrapped cursors changes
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
}
