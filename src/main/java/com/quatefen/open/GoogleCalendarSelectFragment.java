/*
 * Shows the device's calendars from the calendar provider in a list and saves the one the user
 * picks as the Google calendar set in the app's own database. onCreateView inflates the list and
 * restores the preselected id from saved state or arguments. onViewCreated then loads calendars on
 * a background task and installs an adapter that outlines the row whose rowId equals that id.
 * Tapping a row, or the clear button with a rowId of -1, runs selectCalendar, which writes or
 * deletes set rows in the background and then updates preferences, applies the calendar state and
 * broadcasts a side-menu change.
 */
package com.quatefen.open;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agreement.ContentViewBinder;
import app.base.BaseFragment2;
import app.calendar.query.CalendarSetHelper;
import calendarsync.CalendarEventUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.dao.BaseModel;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import db.CalendarType;
import app.astro.DialogHelper;
import app.gcal.CalendarQueries;
import app.icon.SelectorIconDrawable;
import app.prefs.GeneralPreferences;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import androidx.core.content.ContextCompat;

/**
 * Google カレンダー選択
 */
public class GoogleCalendarSelectFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Log tag; messages are written only when the debug build flag is on.
     */
    private static final String TAG = GoogleCalendarSelectFragment.class.getSimpleName();

    private JListView listView;
    /**
     * Holds the list most recently handed to the adapter; it is assigned in the load task's
     * onPostExecute.
     */
    private List<GcalContract.Calendar> calendars;
    /**
     * Row id of the calendar to highlight, null for none. It is restored in onCreateView and
     * written to saved state only when non-null.
     */
    private Long selectedCalendarId;
    private JButton rescissionButton;

    /**
     * インスタンス生成
     * @param selectedCalendarId 選択中のカレンダーID
     */
    public static GoogleCalendarSelectFragment newInstance(Long selectedCalendarId) {
        // The title resource id travels under "title". The calendar id is put only when non-null,
        // so a missing key later reads back as null.
        Bundle args = new Bundle();
        args.putInt("title", R.string.google_calendar_select__title);
        if (selectedCalendarId != null) {
            args.putLong("calendar_id", selectedCalendarId);
        }

        GoogleCalendarSelectFragment fragment = new GoogleCalendarSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * カレンダーの選択を保存する
     * @param calendar 選択されたカレンダー（id が 0 以下なら選択解除）
     */
    private void selectCalendar(GcalContract.Calendar calendar) {
        // Weak references let the task outlive the screen without holding the activity or
        // fragment, and each step checks for null before using them.
        WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        WeakReference<Fragment> fragmentRef = new WeakReference<>(this);
        new AsyncTask<Void, Void, GcalContract.Calendar>() {
            @Override
            protected GcalContract.Calendar doInBackground(Void... voids) {
                Activity context = activityRef.get();
                if (context == null) { return null; }
                try {
                    // A rowId of zero or less marks the clear action; onClick builds such a
                    // calendar with -1.
                    if (calendar.rowId <= 0) {
                        // 選択解除
                        DataGateway gateway = DaoManager.newBatchBuilder();

                        // Tags, subsets and sets for the Google service type are queued in one
                        // batch, and nothing is written until applyBatch runs below.
                        gateway.deleteRowsWhere(
                                DaoManager.getDao(QuatefenContract.CalendarSubSetTag.class),
                                "service_id=?",
                                SqlUtils.toStringArgs(CalendarType.GOOGLE_CALENDARS.value()));
                        gateway.deleteRowsWhere(
                                DaoManager.getDao(QuatefenContract.CalendarSubSet.class),
                                "service_id=?",
                                SqlUtils.toStringArgs(CalendarType.GOOGLE_CALENDARS.value()));
                        gateway.deleteRowsWhere(
                                DaoManager.getDao(QuatefenContract.CalendarSet.class),
                                "service_id=?",
                                SqlUtils.toStringArgs(CalendarType.GOOGLE_CALENDARS.value()));
                        gateway.applyBatch(context.getContentResolver(), QuatefenContract.authority);
                    } else {
                        // For a real calendar, the set is looked up by this CalendarId: a missing
                        // set is created, while an existing one is made visible again.
                        CalendarId id = new CalendarId(calendar);

                        // 既存のカレンダーセットを取得
                        BaseModel calendarSet = CalendarSetHelper.getCalendarSet(context, id);
                        if (calendarSet == null) {
                            // カレンダーセットが無い場合は作成する
                            DataGateway dataGateway = DaoManager.newBatchBuilder();
                            {
                                // カレンダーセット
                                QuatefenContract.CalendarSet set = new QuatefenContract.CalendarSet();
                                set.visible = true;
                                set.setId = id.number;
                                set.setName = id.type.value();
                                // The new set stores the id's number as its set id and the type
                                // value as its name.
                                dataGateway.insertModel(set);
                            }
                            {
                                // カレンダーサブセット
                                QuatefenContract.CalendarSubSet set = new QuatefenContract.CalendarSubSet();
                                set.visible = true;
                                set.calendarId = id.number;
                                set.subSetName = id.type.value();
                                set.subSetOrder = 0;

                                // The value 0 here names a batch position passed as a back
                                // reference, and the set insert above is the first operation in
                                // this batch, so the subset links to that set's new row.
                                ContentValues values = new ContentValues();
                                values.put("calendar_set_id", 0);
                                dataGateway.insertModelWithBackReferences(set, values);
                            }
                            dataGateway.applyBatch(context.getContentResolver(), QuatefenContract.authority);
                        } else {
                            // カレンダーセットの表示設定の取得
                            QuatefenContract.CalendarSubSet subSet = CalendarSetHelper.getCalendarSubSet(context, calendarSet.rowId, id);

                            // カレンダーセットの表示設定
                            CalendarId calendarSubSetId = new CalendarId(subSet.subSetName, subSet.rowId);
                            // The set is made visible first, then the matching subset.
                            CalendarSetHelper.updateCalendarSetVisibility(context, id, true);
                            CalendarSetHelper.updateSubSetVisibility(context, id, calendarSubSetId, null, true);
                        }
                    }
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to save gcal Calendar Set.", e);
                    }
                    return null;
                }
                // Returning the non-null input calendar is the success signal that onPostExecute
                // checks.
                return calendar;
            }

            @Override
            protected void onPostExecute(GcalContract.Calendar calendar) {
                super.onPostExecute(calendar);
                FragmentActivity activity = activityRef.get();
                Fragment fragment = fragmentRef.get();
                // Nothing is applied if the activity or fragment is gone or the background save
                // failed.
                if (activity == null || fragment == null || calendar == null) { return; }
                CalendarId calendarId;

                // 設定
                if (calendar.rowId <= 0) {
                    // 選択解除
                    GeneralPreferences.getInstance().setGoogleCalendarId(null);
                    GeneralPreferences.getInstance().setMainCalendarId(null);
                    calendarId = GeneralPreferences.getInstance().getMainCalendarId();
                } else {
                    // 選択
                    calendarId = new CalendarId(calendar);
                }

                // カレンダー状態適用
                QuatefenApplication.getInstance().applyCalendarState(calendarId);

                // サイドメニュー通知
                QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.SIDEMENU_CHANGED"));

                // イベント通知
                DialogHelper.postEvent(activity, calendar);
            }
        }.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null id is saved, so a restored fragment without the key reads back null.
        if (selectedCalendarId != null) {
            outState.putLong("calendar_id", selectedCalendarId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after the view exists, because the task's onPostExecute sets the
        // adapter on listView.
        loadCalendars();
    }

    /**
     * Google Calendar カレンダー一覧読み込み
     */
    protected void loadCalendars() {
        WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
        new AsyncTask<Void, Void, List<GcalContract.Calendar>>() {
            @Override
            protected List<GcalContract.Calendar> doInBackground(Void... voids) {
                Context context = activityRef.get();
                if (context == null) {
                    return null;
                }

                List<GcalContract.Calendar> calendars = new ArrayList<>();
                // Both read and write calendar permissions must be granted. Otherwise the returned
                // list is empty, not null, and the screen shows no rows.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    TypedCursor<GcalContract.Calendar> cursor = null;
                    try {
                        cursor = CalendarQueries.queryCalendarsByName(context);
                        // A null cursor counts as no rows, and the finally block closes the cursor
                        // even if reading an entity throws.
                        while (cursor != null && cursor.moveToNext()) {
                            calendars.add(cursor.readEntity());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                return calendars;
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected void onPostExecute(List<GcalContract.Calendar> calendars) {
                super.onPostExecute(calendars);
                // A fragment that left its screen (closed or rotated) while loading shows nothing.
                if (getActivity() == null) { return; }
                GoogleCalendarSelectFragment.this.calendars = calendars;
                // The adapter captures selectedCalendarId as it is when loading finishes; a later
                // change needs a new adapter.
                CalendarListAdapter adapter = new CalendarListAdapter(getActivity(), calendars, selectedCalendarId);
                GoogleCalendarSelectFragment.this.listView.setAdapter(adapter);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // The clear button only gets this listener when the user was logged in as the view was
        // created.
        if (v.getId() == R.id.rescission) {
            // 選択解除
            GcalContract.Calendar calendar = new GcalContract.Calendar();
            // -1 is the clear marker tested by the rowId <= 0 check in selectCalendar.
            calendar.rowId = -1L;
            selectCalendar(calendar);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at the tapped position is used, and a null item is ignored.
        GcalContract.Calendar calendar = (GcalContract.Calendar) parent.getItemAtPosition(position);
        if (calendar == null) { return; }
        selectCalendar(calendar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_calendar_list, container, false);
        this.listView = view.findViewById(R.id.list);
        this.listView.setOnItemClickListener(this);

        this.rescissionButton = view.findViewById(R.id.rescission);
        // The clear button is shown and wired only for a logged-in user; otherwise it is removed
        // from layout and has no listener.
        if (CalendarEventUtils.isLoggedIn()) {
            // 表示
            this.rescissionButton.setVisibility(View.VISIBLE);
            this.rescissionButton.setOnClickListener(this);
        } else {
            // 非表示
            this.rescissionButton.setVisibility(View.GONE);
        }

        Bundle args = getArguments();

        // Saved state wins over arguments. If the chosen bundle lacks the key the id becomes null,
        // and with neither bundle it keeps its current value.
        if (savedInstanceState != null) {
            selectedCalendarId = savedInstanceState.containsKey("calendar_id") ? savedInstanceState.getLong("calendar_id") : null;
        } else if (args != null) {
            selectedCalendarId = args.containsKey("calendar_id") ? args.getLong("calendar_id") : null;
        }

        // Scaling is applied to the whole inflated layout before it is returned.
        ContentViewBinder.scaleView(view);
        return view;
    }

    /**
     * Google Calendar カレンダー一覧
     */
    private static class CalendarListAdapter extends ListBaseAdapter<GcalContract.Calendar> {
        /**
         * Row id to outline, fixed for the adapter's lifetime and compared with each calendar's
         * rowId.
         */
        private final Long selectedId;

        public CalendarListAdapter(Context context, List<GcalContract.Calendar> calendars, Long selectedId) {
            super(context, calendars);
            this.selectedId = selectedId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // A recycled view is reused only if it carries this adapter's ViewHolder tag; any
            // other view is replaced by a fresh inflation.
            if (convertView == null || !(convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder)) {
                // セルViewの生成
                convertView = getInflater().inflate(R.layout.item_gcal_select_list, null, false);
                viewHolder = new ViewHolder();

                // Viewを取得
                viewHolder.nameView = convertView.findViewById(R.id.name);
                viewHolder.accountView = convertView.findViewById(R.id.account);

                convertView.setTag(R.id.vtag_view_holder, viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag(R.id.vtag_view_holder);
            }

            // A null item shows empty name and account text, so a recycled row never keeps a
            // previous row's text.
            GcalContract.Calendar calendar = getItem(position);

            // 名前
            if (viewHolder.nameView != null) {
                if (calendar != null) {
                    viewHolder.nameView.setText(calendar.displayName);
                } else {
                    viewHolder.nameView.setText("");
                }
            }

            // アカウント
            if (viewHolder.accountView != null) {
                if (calendar != null) {
                    viewHolder.accountView.setText(calendar.accountName);
                } else {
                    viewHolder.accountView.setText("");
                }
            }

            // 追加のバインド
            ContentViewBinder.bindWithOptions(convertView, parent, null, null, null, true);
            // The border flag is set on every bind, to true or false, so a recycled row does not
            // keep another row's highlight; backgrounds of other types are left alone.
            Drawable background = convertView.getBackground();
            if (background instanceof SelectorIconDrawable) {
                // 選択中のカレンダーを強調
                ((SelectorIconDrawable) background).showBorder = calendar != null && CompareUtils.objectsEqual(calendar.rowId, selectedId);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The position itself is the item id, not the calendar's rowId.
            return position;
        }

        /**
         * ViewHolder
         */
        private class ViewHolder {
            /** 名前 */
            public JTextView nameView;
            /** アカウント */
            public JTextView accountView;
        }
    }
}
