/*
 * Lists calendars, each with a check box, and lets the user switch notifications on or off per
 * calendar in GeneralPreferences. onCreateView installs a CalendarAdapter and then calls
 * loadCalendars. That method runs four calendar queries on an AsyncTask and concatenates them into
 * one typed cursor. On the main thread, the enabled ids are copied into selectedIds before the
 * cursor is handed to the adapter. A tap flips both the preference and selectedIds, and bindView
 * reads selectedIds to set each check box. onDestroyView detaches and releases the cursor.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.BaseFragment;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.prefs.GeneralPreferences;
import agreement.ContentViewBinder;
import com.quatefen.agenda.R;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;
import db.CalendarStoreType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 通知設定ダイアログ
 */
public class NotificationSettingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView = null;
    private JButton cancelButton = null;

    /**
     * Row ids of listed calendars whose notifications are on. addSelectedFromCursor fills it,
     * onItemClick keeps it in step with the preference, and bindView uses it to draw the check
     * boxes.
     */
    private final HashSet<Long> selectedIds = new HashSet<Long>();

    /**
     * The title is stored as a string resource id (an int) under "title", not as text.
     */
    public static NotificationSettingFragment newInstance(Fragment target) {
        int title = R.string.notification_setting;

        Bundle args = new Bundle();
        args.putInt("title", title);

        NotificationSettingFragment dialog = new NotificationSettingFragment();
        dialog.setTargetFragment(target, 0);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_setting, container, false);

        cancelButton = (JButton) view.findViewById(R.id.cancel);
        listView = (ListView) view.findViewById(R.id.list);

        cancelButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        // The adapter has to be set before loadCalendars is called, because that method returns at
        // once if the list's adapter is not a CalendarAdapter.
        listView.setAdapter(new CalendarAdapter(getActivity()));
        loadCalendars();

        return view;
    }

    @Override
    public void onDestroyView() {
        // アダプタのカーソルを解放する
        ListAdapter adapter = listView.getAdapter();
        // CursorAdapter.changeCursor closes the cursor it replaces, so passing null frees the
        // merged cursor along with the view.
        if(adapter instanceof CursorAdapter) {
            ((CursorAdapter)adapter).changeCursor(null);
        }

        super.onDestroyView();
    }

    private void loadCalendars() {
        ListAdapter adapter = listView.getAdapter();
        if(!(adapter instanceof CalendarAdapter)) {
            return;
        }
        // Weak references keep the background task from holding the adapter or activity alive
        // after the screen is gone.
        final WeakReference<CalendarAdapter> adapterRef =new WeakReference<CalendarAdapter>((CalendarAdapter)adapter);
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, TypedCursor<QuatefenContract.Calendar>>(){
            @Override
            protected TypedCursor<QuatefenContract.Calendar> doInBackground(Void... params) {
                Activity activity = activityRef.get();
                // A null result reaches onPostExecute, where addSelectedFromCursor skips it and
                // the adapter receives a null cursor.
                if(activity == null) { return null; }
                List<Cursor> cursors = new ArrayList<Cursor>();
                CalendarDao dao = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);

                // The first three values bind the three ? placeholders in order: the holiday type,
                // then the false value twice. The list is then passed to SqlUtils.inClause
                // together with the writable types for the type column. All four queries use this
                // same layout.
                List selectionArgs1 = new ArrayList<>();
                selectionArgs1.add(CalendarStoreType.NATIONAL_HOLIDAY.value());
                selectionArgs1.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                selectionArgs1.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                // Group one: non-holiday writable calendars where mine differs from false and main
                // differs from false, sorted by referred ascending.
                String selection1 = "type<>?"
                        + " AND mine<>?"
                        + " AND main<>?"
                        + " AND " + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, selectionArgs1);
                cursors.add(dao.queryTypedContext(activity, dao.defaultUri(), selection1, SqlUtils.toStringArray(selectionArgs1), "referred"));

                List selectionArgs2 = new ArrayList<>();
                selectionArgs2.add(CalendarStoreType.NATIONAL_HOLIDAY.value());
                selectionArgs2.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                selectionArgs2.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                // Group two: the same filter as group one, except main equals false, sorted by
                // referred descending.
                String selection2 = "type<>?"
                        + " AND mine<>?"
                        + " AND main=?"
                        + " AND " + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, selectionArgs2);
                cursors.add(dao.queryTypedContext(activity, dao.defaultUri(), selection2, SqlUtils.toStringArray(selectionArgs2), "referred DESC"));

                List selectionArgs3 = new ArrayList<>();
                selectionArgs3.add(CalendarStoreType.NATIONAL_HOLIDAY.value());
                selectionArgs3.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                selectionArgs3.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                // Group three: mine equals false and invited differs from false, sorted by
                // referred descending.
                String selection3 = "type<>?"
                        + " AND mine=?"
                        + " AND invited<>?"
                        + " AND " + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, selectionArgs3);
                cursors.add(dao.queryTypedContext(activity, dao.defaultUri(), selection3, SqlUtils.toStringArray(selectionArgs3), "referred DESC"));

                List selectionArgs4 = new ArrayList<>();
                selectionArgs4.add(CalendarStoreType.NATIONAL_HOLIDAY.value());
                selectionArgs4.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                selectionArgs4.add(Integer.valueOf(SqlUtils.booleanToInt(false)));
                // Group four: mine equals false and invited equals false, sorted by referred
                // descending.
                String selection4 = "type<>?"
                        + " AND mine=?"
                        + " AND invited=?"
                        + " AND " + SqlUtils.inClause("type", CalendarStoreType.WRITABLE_TYPE_STR, selectionArgs4);
                cursors.add(dao.queryTypedContext(activity, dao.defaultUri(), selection4, SqlUtils.toStringArray(selectionArgs4), "referred DESC"));

                // MergeCursor returns the rows of each cursor in list order, so group one is shown
                // first. Wrapping with the DAO's mapper lets readEntity turn each row into a
                // Calendar.
                return TypedCursor.wrap(new MergeCursor(cursors.toArray(new Cursor[cursors.size()])), dao.createMapper());
            }

            @Override
            protected void onPostExecute(TypedCursor<QuatefenContract.Calendar> cursor) {
                CalendarAdapter adapter = adapterRef.get();
                // No adapter is left to own the cursor, so it is closed here to avoid leaking it.
                if(adapter == null) {
                    if(cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // selectedIds is seeded before the adapter gets the cursor, so the first bind
                // already shows the right check marks. The adapter repositions the cursor itself
                // when it binds rows.
                addSelectedFromCursor(cursor);
                adapter.changeCursor(cursor);
            }
        }.execute();
    }

    /**
     * Walks forward with moveToNext from the cursor's current position; a fresh cursor starts
     * before the first row. Ids are only added here, never removed.
     */
    private void addSelectedFromCursor(TypedCursor<QuatefenContract.Calendar> cursor) {
        while(cursor != null && cursor.moveToNext()) {
            QuatefenContract.Calendar calendar = cursor.readEntity();
            if(GeneralPreferences.getInstance().isCalendarNotificationEnabled(calendar.rowId)) {
                selectedIds.add(calendar.rowId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so nothing happens.
        switch(v == null ? -1 : v.getId()) {
            case R.id.cancel:
                onDismiss(getDialog());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        if(!(adapter instanceof CalendarAdapter)) {
            return;
        }

        CalendarAdapter calendarAdapter = (CalendarAdapter) adapter;
        QuatefenContract.Calendar calendar = calendarAdapter.getCalendar(position);
        if(calendar == null) {
            return;
        }

        // Toggle example: if id 7 is in selectedIds, the preference for 7 is set to false and 7 is
        // removed. Otherwise the preference is set to true and 7 is added. notifyDataSetChanged
        // then rebinds the rows so the check box matches.
        Long calendarId = calendar.rowId;
        GeneralPreferences prefs = GeneralPreferences.getInstance();
        boolean isSelected = selectedIds.contains(calendarId);
        prefs.setCalendarNotificationEnabled(calendarId, !isSelected);
        if(!isSelected) {
            selectedIds.add(calendarId);
        } else {
            selectedIds.remove(calendarId);
        }
        calendarAdapter.notifyDataSetChanged();
    }

    /**
     * Declared as an inner class so that bindView can read the fragment's selectedIds.
     */
    private class CalendarAdapter extends WeakContextCursorAdapter {
        public CalendarAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getInflater(context).inflate(R.layout.item_select_check, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Only rows from a TypedCursor get a title and check state, but every row is passed to
            // scaleView.
            if(cursor instanceof TypedCursor) {
                TypedCursor<QuatefenContract.Calendar> typed = ((TypedCursor<QuatefenContract.Calendar>)cursor);
                QuatefenContract.Calendar calendar = typed.readEntity();
                Long calendarId = calendar.rowId;
                String summary = calendar.name;

                TextView titleView = (TextView) view.findViewById(R.id.title);
                if(titleView != null) {
                    titleView.setText(summary);
                }
                boolean selected = selectedIds.contains(calendarId);
                JCheckBox checkBox = (JCheckBox) view.findViewById(R.id.check);
                if(checkBox != null) {
                    checkBox.setChecked(selected);
                }
            }

            ContentViewBinder.scaleView(view);
        }

        /**
         * Moves the adapter's cursor to the given position. Returns null while no typed cursor is
         * attached, for example before loading finishes.
         */
        public QuatefenContract.Calendar getCalendar(int position) {
            Cursor cursor = getCursor();
            if(cursor instanceof TypedCursor) {
                TypedCursor<QuatefenContract.Calendar> typed = ((TypedCursor<QuatefenContract.Calendar>)cursor);
                typed.moveToPosition(position);
                return typed.readEntity();
            }
            return null;
        }
    }
}
