/*
 * Runs the holiday-display step of the initial setup: a spinner of national holiday calendars
 * fetched from a cloud calendar API, plus checkboxes for extra overlays (rokuyo, old calendar,
 * Islamic calendar, week numbers, moon age) on the main calendar. onCreateView wires the views and
 * restores checkbox and spinner state from the saved bundle when there is one. Otherwise it starts
 * loadHolidays and loadSpecialCalendars, background tasks that fill the views when they finish.
 * The setting button starts saveSettings, broadcasts a refresh and reports completion to the host
 * activity without waiting for the save; cancel only reports cancellation. Three checkboxes depend
 * on the device locale, and the same locale checks decide whether those overlays are shown, loaded
 * and saved.
 */
package com.quatefen.open.init;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;

import app.dao.BaseModel;
import app.dao.TypedCursor;

import db.CalendarType;
import db.ContentProviderType;

import app.files.CalendarApiClient;
import app.files.TokenStoreContext;

import api.model.HolidayCalendar;

import agreement.DialogAsyncTask;
import agreement.ParallelAsyncTask;

import app.util.BuildConfigReader;
import app.util.LocaleUtils;
import app.util.StringUtils;

import http.HttpTransportFactory;

import json.JsonConverter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 祝日表示選択フラグメント
 */
public class HolidayDisplayFragment extends SettingFragment implements View.OnClickListener {
    /**
     * Log tag; each log call in this class runs only when BuildConfigReader.debug is set.
     */
    private static final String TAG = HolidayDisplayFragment.class.getSimpleName();

    private JButton settingButton;
    private JButton cancelButton;
    /**
     * Holds a HolidayAdapter from onCreateView on; its list starts empty and is filled by
     * loadHolidays or from the saved bundle.
     */
    private JOptionButton holidaySpinner;
    private JCheckBox rokuyoCheck;
    private JCheckBox oldcalCheck;
    private JCheckBox islamiccalCheck;
    private JCheckBox weeknumCheck;
    private JCheckBox moonageCheck;

    /**
     * 祝日リストの読み込み
     */
    @SuppressLint("StaticFieldLeak")
    private void loadHolidays() {
        // The network fetch runs in doInBackground, and its result, or null on any failure, is
        // handed to onPostExecute to fill the spinner.
        new DialogAsyncTask<Void, Void, List<HolidayCalendar>>(getActivity(), this) {
            @Override
            protected List<HolidayCalendar> doInBackground(Void... voids) {
                final FragmentActivity activity = getActivity();
                // If the activity is already gone, the fetch is skipped and onPostExecute receives
                // null.
                if(activity == null) {
                    return null;
                }
                CalendarApiClient client = null;
                try {
                    // The token store wraps a credential store built on a fresh HTTP transport and
                    // JSON converter, and the client is bound to the application's current account
                    // name.
                    final TokenStoreContext storeContext = new TokenStoreContext(
                            activity,
                            new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter())
                    );
                    final String accountName = QuatefenApplication.getInstance().getAccountName();
                    client = new CalendarApiClient(storeContext, accountName);
                    return client.getNationalHolidays();
                } catch (IOException e) {
                    // The IOException is swallowed and control reaches the final return null, so
                    // the spinner ends up cleared and empty.
                    if(BuildConfigReader.debug) Log.e(TAG, e.getMessage(), e);
                } finally {
                    // The session is cleared whether the fetch succeeded or threw; an error while
                    // clearing is ignored, so it cannot replace the result or the original
                    // exception.
                    if (client != null) {
                        try {
                            client.clearSession();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<HolidayCalendar> holidays) {
                super.onPostExecute(holidays);
                final FragmentActivity activity = getActivity();
                if(activity == null) {
                    return;
                }
                final Adapter adapter = holidaySpinner.getAdapter();
                if(adapter instanceof HolidayAdapter) {
                    // 祝日の更新
                    HolidayAdapter arrayAdapter = (HolidayAdapter) adapter;
                    arrayAdapter.clear();
                    // A null result still clears the list, so entries from an earlier load are
                    // never kept.
                    if(holidays != null) {
                        arrayAdapter.addAll(holidays);
                    }
                    // デフォルト選択の変更
                    // 国祝日の概要情報
                    QuatefenContract.StrayCalendar stray = null;
                    TypedCursor<QuatefenContract.StrayCalendar> cursor = null;
                    try {
                        // Only the first NATIONAL_HOLIDAY stray calendar row is read; its
                        // syncCalendarId is then matched against the fetched calendars.
                        cursor = CalendarQuery.queryStrayCalendars(activity, ContentProviderType.NATIONAL_HOLIDAY);
                        if(cursor != null && cursor.moveToNext()) {
                            stray = cursor.readEntity();
                        }
                    } finally {
                        if(cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    // デフォルト選択の検索
                    int defPos = -1;
                    // Jorteから取得済みの場合、その表示状態を優先
                    if(stray != null) {
                        // First pass: pick the entry whose calendarId equals the stored stray's
                        // syncCalendarId.
                        for(int i = 0; i < adapter.getCount(); i++) {
                            HolidayCalendar def = ((HolidayAdapter) adapter).getItem(i);
                            if(def != null && stray.syncCalendarId != null && stray.syncCalendarId.equals(def.calendarId)) {
                                defPos = i;
                                break;
                            }
                        }
                    }
                    // 国コードをリージョンとして扱う
                    if(defPos == -1) {
                        // Second pass, run only when the first found nothing: compare the default
                        // locale's country code case-insensitively with each entry's country. For
                        // example, a locale of ja_JP gives "JP", which matches an entry whose
                        // country is "jp".
                        String country = Locale.getDefault().getCountry();
                        if (!TextUtils.isEmpty(country)) {
                            for (int i = 0; i < adapter.getCount(); i++) {
                                HolidayCalendar def = ((HolidayAdapter) adapter).getItem(i);
                                if (def != null && country.equalsIgnoreCase(def.country)) {
                                    defPos = i;
                                    break;
                                }
                            }
                        }
                    }

                    // A defPos of 0 and a defPos of -1 both end in setSelection(0), so an
                    // unmatched search falls back to the first entry.
                    if(defPos > 0) {
                        holidaySpinner.setSelection(defPos);
                    } else {
                        holidaySpinner.setSelection(0);
                    }
                }
            }
        }.execute();
    }

    /**
     * 特殊カレンダーの選択状況の読み込み
     */
    @SuppressLint("StaticFieldLeak")
    private void loadSpecialCalendars() {
        // Only a weak reference to the activity is held, so the task does not keep it alive; once
        // the reference is cleared, both the query and the checkbox update are skipped.
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        new ParallelAsyncTask<Void, Void, Void>() {
            // These fields carry results from doInBackground to onResult; each stays false when
            // its overlay is skipped by locale, has no subset row, or the load throws.
            boolean rokuyoChecked = false;
            boolean oldcalChecked = false;
            boolean islamiccalChecked = false;
            boolean weeknumChecked = false;
            boolean moonageChecked = false;
            @Override
            protected Void doInBackground(Void... voids) {
                final Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }
                try {
                    // With no main calendar the method returns early, and onResult then unchecks
                    // all five boxes.
                    final BaseModel mainCalendar = CalendarQuery.getMainCalendar(activity);
                    final Long calendarId = mainCalendar == null ? null : mainCalendar.rowId;
                    if(calendarId == null){
                        return null;
                    }
                    final CalendarId mainCalendarId = new CalendarId(CalendarType.QUATEFEN_CALENDARS, calendarId);

                    // 選択状態の取得
                    final BaseModel set = CalendarSetHelper.getCalendarSet(activity.getApplicationContext(), mainCalendarId);

                    // These locale checks are the same ones that hide checkboxes in onCreateView,
                    // so a hidden overlay is neither read here nor written in saveSettings.
                    if(LocaleUtils.isJapaneseOrKoreanLocale()) {
                        // 六曜
                        final CalendarId rokuyoId = new CalendarId(CalendarType.ROKUYO, calendarId);
                        // A missing subset row leaves the flag false, so that overlay is shown
                        // unchecked.
                        final QuatefenContract.CalendarSubSet rokuyo = CalendarSetHelper.getCalendarSubSet(activity.getApplicationContext(), set.rowId, rokuyoId);
                        if (rokuyo != null) {
                            rokuyoChecked = rokuyo.visible;
                        }
                    }
                    if(LocaleUtils.isCjkOrEnglishLocale()) {
                        // 旧暦
                        final CalendarId oldcalId = new CalendarId(CalendarType.OLDCAL, calendarId);
                        final QuatefenContract.CalendarSubSet oldcal = CalendarSetHelper.getCalendarSubSet(activity.getApplicationContext(), set.rowId, oldcalId);
                        if (oldcal != null) {
                            oldcalChecked = oldcal.visible;
                        }
                    }
                    if(LocaleUtils.isWideLocale(HolidayDisplayFragment.this.getActivity())) {
                        // アラビア暦
                        final CalendarId islamiccalId = new CalendarId(CalendarType.ISLAMICCAL, calendarId);
                        final QuatefenContract.CalendarSubSet islamiccal = CalendarSetHelper.getCalendarSubSet(activity.getApplicationContext(), set.rowId, islamiccalId);
                        if (islamiccal != null) {
                            islamiccalChecked = islamiccal.visible;
                        }
                    }
                    // 週番号
                    final CalendarId weeknumId = new CalendarId(CalendarType.WEEKNUM, calendarId);
                    final QuatefenContract.CalendarSubSet weeknum = CalendarSetHelper.getCalendarSubSet(activity.getApplicationContext(), set.rowId, weeknumId);
                    if (weeknum != null) {
                        weeknumChecked = weeknum.visible;
                    }
                    // 月齢
                    final CalendarId moonageId = new CalendarId(CalendarType.MOONAGE, calendarId);
                    final QuatefenContract.CalendarSubSet moonage = CalendarSetHelper.getCalendarSubSet(activity.getApplicationContext(), set.rowId, moonageId);
                    if (moonage != null) {
                        moonageChecked = moonage.visible;
                    }
                } catch (Exception e) {
                    if(BuildConfigReader.debug) Log.e(TAG, "Failed to load special calendars.", e);
                }
                return null;
            }

            @Override
            protected void onResult(Void aVoid) {
                super.onResult(aVoid);
                final Activity activity = activityRef.get();
                if(activity == null) {
                    return;
                }
                // 選択状態の反映
                rokuyoCheck.setChecked(rokuyoChecked);
                oldcalCheck.setChecked(oldcalChecked);
                islamiccalCheck.setChecked(islamiccalChecked);
                weeknumCheck.setChecked(weeknumChecked);
                moonageCheck.setChecked(moonageChecked);
            }
        }.execute();
    }

    /**
     * Puts the title string resource id into the arguments under "title", so it survives fragment
     * recreation.
     */
    public static HolidayDisplayFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.holiday_display_select);

        HolidayDisplayFragment fragment = new HolidayDisplayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("StaticFieldLeak")
    private void saveSettings() {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        // Checkbox and spinner values are captured here, before the task starts, so the background
        // work reads no views.
        final boolean checked_rokuyo = rokuyoCheck.isChecked();
        final boolean checked_oldcal = oldcalCheck.isChecked();
        final boolean checked_islamiccal = islamiccalCheck.isChecked();
        final boolean checked_weeknum = weeknumCheck.isChecked();
        final boolean checked_moonage = moonageCheck.isChecked();
        final Object item = holidaySpinner.getSelectedItem();
        // selected is null when the list is empty or nothing is selected; the save then skips
        // creating, downloading and syncing a holiday calendar.
        final HolidayCalendar selected = item instanceof HolidayCalendar ? (HolidayCalendar)item : null;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }
                final Context context = activity.getApplicationContext();
                try {
                    // 対象カレンダーIDを取得
                    final QuatefenContract.Calendar mainCalendar = CalendarQuery.getMainCalendar(context);
                    // Without a main calendar nothing is saved at all, not even the overlay flags.
                    final CalendarId mainCalendarId = mainCalendar == null ? null : new CalendarId(mainCalendar);
                    if(mainCalendarId == null){
                        return null;
                    }

                    // Each locale-dependent overlay is written only under the condition that
                    // showed its checkbox; week number and moon age are written on every save.
                    if(LocaleUtils.isJapaneseOrKoreanLocale()) {
                        // 六曜
                        final CalendarId rokuyoId = new CalendarId(CalendarType.ROKUYO, mainCalendar.rowId);
                        CalendarSetHelper.updateSubSetVisibility(context, mainCalendarId, rokuyoId, null, checked_rokuyo);
                    }
                    if(LocaleUtils.isCjkOrEnglishLocale()) {
                        // 旧暦
                        final CalendarId oldcalId = new CalendarId(CalendarType.OLDCAL, mainCalendar.rowId);
                        CalendarSetHelper.updateSubSetVisibility(context, mainCalendarId, oldcalId, null, checked_oldcal);
                    }
                    if(LocaleUtils.isWideLocale(HolidayDisplayFragment.this.getActivity())) {
                        // アラビア暦
                        final CalendarId islamiccalId = new CalendarId(CalendarType.ISLAMICCAL, mainCalendar.rowId);
                        CalendarSetHelper.updateSubSetVisibility(context, mainCalendarId, islamiccalId, null, checked_islamiccal);
                    }
                    // 週番号
                    final CalendarId weeknumId = new CalendarId(CalendarType.WEEKNUM, mainCalendar.rowId);
                    CalendarSetHelper.updateSubSetVisibility(context, mainCalendarId, weeknumId, null, checked_weeknum);
                    // 月齢
                    final CalendarId  moonageId = new CalendarId(CalendarType.MOONAGE, mainCalendar.rowId);
                    CalendarSetHelper.updateSubSetVisibility(context, mainCalendarId, moonageId, null, checked_moonage);

                    // ストレイカレンダーの取得
                    String holidayId = null;
                    final ContentProviderType holidayType = ContentProviderType.NATIONAL_HOLIDAY;
                    if(selected != null) {
                        holidayId = selected.calendarId;
                    }

                    // 選択されていないカレンダーは割り込み停止
                    CalendarQuery.interruptStrayCalendarsExcept(context, holidayType, holidayId);

                    if(selected != null) {
                        // 対象カレンダーがある場合はJorteに保存
                        Long strayId = CalendarQuery.createStrayCalendar(context, holidayType,
                                selected.calendarId);
                        // createStrayCalendar may return null; the download is then skipped, but
                        // the sync below is still scheduled.
                        if(strayId != null) {
                            // 選択した祝日カレンダーを取得する
                            QuatefenSyncLauncher.downloadStrayCalendar(context, strayId,
                                    BuildConfigReader.cloudServiceDefaultReadTimeout);
                        }
                        // 同期タスクの登録
                        QuatefenSyncLauncher.syncAllSoon(context);

                        // カレンダーのアイテム表示 ON
                        TypedCursor<QuatefenContract.StrayCalendar> cursor = null;
                        try {
                            // Every NATIONAL_HOLIDAY stray row with a calendarId, not just the new
                            // one, has its subset made visible on the main calendar. One entity
                            // object is reused for all rows through bindEntity.
                            cursor = CalendarQuery.queryStrayCalendars(context, holidayType);
                            QuatefenContract.StrayCalendar stray = new QuatefenContract.StrayCalendar();
                            while(cursor != null && cursor.moveToNext()) {
                                cursor.bindEntity(stray);
                                if(stray.calendarId != null) {
                                    CalendarSetHelper.updateSubSetVisibility(context,
                                            mainCalendarId, new CalendarId(CalendarType.NATIONAL_HOLIDAY, stray.calendarId), null, true);
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        // 祝日が変更されたため03_agenda側に変更通知を送信
                        final Intent refresh = new Intent("com.quatefen.open.action.FULL_REFRESH");
                        QuatefenApplication.getInstance().broadcastToAgenda(refresh);
                    }

                } catch (Exception e) {
                    // Any failure stops the rest of the save. onClick does not wait for this task,
                    // and the failure is not shown to the user.
                    if(BuildConfigReader.debug) Log.e(TAG, "Failed to save.", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aResult) {
                super.onPostExecute(aResult);
            }
        }.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the checkbox states and the holiday list, one JSON string per entry, so
        // onCreateView can rebuild the spinner without another network fetch.
        super.onSaveInstanceState(outState);
        // 描画状態の保持
        outState.putBoolean("arg_chk_rokuyo", rokuyoCheck.isChecked());
        outState.putBoolean("arg_chk_oldcal", oldcalCheck.isChecked());
        outState.putBoolean("arg_chk_islamiccal", islamiccalCheck.isChecked());
        outState.putBoolean("arg_chk_weeknum", weeknumCheck.isChecked());
        outState.putBoolean("arg_chk_moonage", moonageCheck.isChecked());
        final Adapter adapter = holidaySpinner.getAdapter();
        if(adapter instanceof HolidayAdapter) {
            // An empty list writes no "arg_holidays" key, so after recreation onCreateView fetches
            // the list again.
            if(adapter.getCount() > 0) {
                final JsonConverter converter = new JsonConverter();
                List<String> json = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    json.add(StringUtils.convertToJsonString(converter, adapter.getItem(i)));
                }
                if(!json.isEmpty()) {
                    outState.putStringArrayList("arg_holidays", (ArrayList<String>) json);
                    final Object item = holidaySpinner.getSelectedItem();
                    if(item instanceof HolidayCalendar) {
                        // The selection is stored by calendarId rather than by position, and
                        // onCreateView matches it back to an index.
                        outState.putString("arg_select_holiday_id", ((HolidayCalendar)item).calendarId);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1 and matches no case. Checkbox clicks also reach this method and
        // match no case, so toggling a checkbox saves nothing until the setting button is pressed.
        switch (view == null ? -1 : view.getId()) {
            case R.id.cancel:
                final FragmentActivity activity = getActivity();
                if(!(activity instanceof SettingFragment.SettingListener)){
                    throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
                }
                final SettingListener listener = (SettingListener) activity;
                listener.onCancel();
                break;

            case R.id.setting:
                // 選択状態を保存
                saveSettings();

                // カレンダーを更新
                final Intent refresh = new Intent("com.quatefen.open.action.REFRESH");
                QuatefenApplication.getInstance().broadcastToAgenda(refresh);

                // 次のステップへ
                final FragmentActivity fragmentActivity = getActivity();
                if(!(fragmentActivity instanceof SettingFragment.SettingListener)){
                    throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
                }
                final SettingListener fragmentListener = (SettingListener) fragmentActivity;
                fragmentListener.onComplete();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_init_holiday, container, false);
        getArguments();

        settingButton = (JButton) v.findViewById(R.id.setting);
        cancelButton = (JButton) v.findViewById(R.id.cancel);
        holidaySpinner = (JOptionButton) v.findViewById(R.id.holiday);

        rokuyoCheck = (JCheckBox) v.findViewById(R.id.rokuyo_check);
        oldcalCheck = (JCheckBox) v.findViewById(R.id.oldcal_check);
        islamiccalCheck = (JCheckBox) v.findViewById(R.id.islamiccal_check);
        weeknumCheck = (JCheckBox) v.findViewById(R.id.weekno_check);
        moonageCheck = (JCheckBox) v.findViewById(R.id.moonage_check);

        // Hidden checkboxes still exist and their states still go into the saved bundle, but
        // loading and saving skip them under the same locale checks.
        if(!LocaleUtils.isJapaneseOrKoreanLocale()) {
            rokuyoCheck.setVisibility(View.GONE);
        }
        if(!LocaleUtils.isCjkOrEnglishLocale()) {
            oldcalCheck.setVisibility(View.GONE);
        }
        if(!LocaleUtils.isWideLocale(getActivity())) {
            islamiccalCheck.setVisibility(View.GONE);
        }

        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        rokuyoCheck.setOnClickListener(this);
        oldcalCheck.setOnClickListener(this);
        islamiccalCheck.setOnClickListener(this);
        weeknumCheck.setOnClickListener(this);
        moonageCheck.setOnClickListener(this);

        // The spinner starts with an empty list, filled either from the saved bundle below or by
        // loadHolidays.
        holidaySpinner.setAdapter(new HolidayAdapter(v.getContext(), new ArrayList<HolidayCalendar>()));

        if(savedInstanceState != null) {
            // 状態の復元
            if(savedInstanceState.containsKey("arg_chk_rokuyo")) {
                rokuyoCheck.setChecked(savedInstanceState.getBoolean("arg_chk_rokuyo"));
            }
            if(savedInstanceState.containsKey("arg_chk_oldcal")) {
                oldcalCheck.setChecked(savedInstanceState.getBoolean("arg_chk_oldcal"));
            }
            if(savedInstanceState.containsKey("arg_chk_islamiccal")) {
                islamiccalCheck.setChecked(savedInstanceState.getBoolean("arg_chk_islamiccal"));
            }
            if(savedInstanceState.containsKey("arg_chk_weeknum")) {
                weeknumCheck.setChecked(savedInstanceState.getBoolean("arg_chk_weeknum"));
            }
            if(savedInstanceState.containsKey("arg_chk_moonage")) {
                moonageCheck.setChecked(savedInstanceState.getBoolean("arg_chk_moonage"));
            }
        }

        if(savedInstanceState != null && savedInstanceState.containsKey("arg_holidays")) {
            // 前回表示した祝日リストを表示
            List<String> json = savedInstanceState.getStringArrayList("arg_holidays");
            String defSelect = !savedInstanceState.containsKey("arg_select_holiday_id") ?
                    null : savedInstanceState.getString("arg_select_holiday_id");
            int defPos = -1;
            List<HolidayCalendar> holidays = new ArrayList<>();
            if(json != null) {
                final JsonConverter converter = new JsonConverter();
                for (String value : json) {
                    // Strings that fail to parse are dropped, and defPos indexes holidays rather
                    // than json. For example, if the second of three strings fails and the third
                    // matches, defPos is 1. When several entries match, the last one wins.
                    HolidayCalendar def = StringUtils.convertFromJson(converter, value, HolidayCalendar.class);
                    if (def != null) {
                        // 詳細情報の保存
                        if(app.util.CompareUtils.equalsOrBothEmpty(def.calendarId, defSelect)) {
                            defPos = holidays.size();
                        }
                        holidays.add(def);
                    }
                }
            }
            // アダプタの設定
            // デフォルトを選択
            Adapter adapter = holidaySpinner.getAdapter();
            if(adapter instanceof HolidayAdapter){
                HolidayAdapter arrayAdapter = (HolidayAdapter) adapter;
                arrayAdapter.clear();
                arrayAdapter.addAll(holidays);
                // As in loadHolidays, a defPos of 0 or -1 selects the first entry.
                if(defPos > 0) {
                    holidaySpinner.setSelection(defPos);
                } else {
                    holidaySpinner.setSelection(0);
                }
            }

        } else {
            // 祝日リストの読み込み
            loadHolidays();
        }

        // 既に設定されている祝日以外のカレンダーの情報を読み込む
        if(savedInstanceState == null) {
            loadSpecialCalendars();
        }

        return v;
    }


    /**
     * Shows each holiday calendar by its calendarName; being an inner class, it holds a reference
     * to the enclosing fragment.
     */
    private class HolidayAdapter extends TextArrayAdapter<HolidayCalendar> {
        public HolidayAdapter(Context context, List<HolidayCalendar> objects) {
            super(context, objects);
        }

        @Override
        public String formatItem(int position, HolidayCalendar object) {
            return object.calendarName;
        }
    }
}
