/*
 * Shows a dialog-style list of modes. When one is tapped, it makes sure a calendar with that
 * mode's sync id exists locally, creating and downloading it if absent and then asking for a sync.
 * CalendarListAdapter loads the modes from ModeManager on a background task as soon as
 * onCreateView builds it. It also merges refresh calls that arrive while a load is running.
 * Tapping a row runs a separate background task that works through the target fragment's context,
 * so the fragment must be created with newInstance, which records that target. The cancel button
 * and the creation path are the places that dismiss the dialog.
 */
package app.mode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import agreement.AppUtils;
import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;

import app.base.BaseFragment;
import app.calendar.query.CalendarQuery;
import app.paging2.Refreshable;

import com.quatefen.agenda.R;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import app.util.BuildConfigReader;

import db.ContentProviderType;

import java.lang.ref.WeakReference;
import java.util.List;

public class CalendarSettingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = CalendarSettingFragment.class.getSimpleName();

    /**
     * カレンダー設定系Fragmentを作成する
     */
    public static CalendarSettingFragment newInstance(Fragment parent, int requestCode) {
        // Puts the settings title resource and the caller's request code in the arguments and
        // registers the parent as the target fragment. The target's request code is always 0, so
        // the real code travels only in the "request_code" argument.
        Bundle args = new Bundle();
        args.putInt("title", R.string.setting);
        args.putInt("request_code", requestCode);
        CalendarSettingFragment fragment = new CalendarSettingFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(parent, 0);
        return fragment;
    }

    /** リスト */
    private ListView listView;
    /** 設定ボタン */
    private JButton settingButton;
    /** キャンセルボタン */
    private JButton cancelButton;

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which never equals the cancel id, so a null view is ignored.
        if ((view == null ? -1 : view.getId()) == R.id.cancel) {
            dismiss();
        }
    }

    /**
     * Only ModeInfo rows react. The network check runs first and shows its own error, so an
     * offline tap starts no work. A mode without a calendarId is also ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (object instanceof ModeInfo) {
            if (!AppUtils.checkNetworkOrShowError(getActivity())) {
                return;
            }
            final ModeInfo mode = (ModeInfo) object;
            if (mode == null || mode.calendarId == null) {
                return;
            }

            AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
                // Runs off the main thread and uses the target fragment's context for every query.
                // If that fragment has lost its activity, the task does nothing.
                @Override
                protected Void doInBackground(Void... voids) {
                    if (getTargetFragment().getActivity() == null) {
                        return null;
                    }
                    try {
                        if (!TextUtils.isEmpty(mode.calendarId)) {
                            // If a calendar with this sync id already exists, nothing is created
                            // or synced and the dialog stays open.
                            QuatefenContract.Calendar stray = CalendarQuery.getCalendarBySyncId(getTargetFragment().getContext(), mode.calendarId);
                            if (stray == null) {
                                try {
                                    // Creates a local calendar of type LOCAL_PRESET keyed by the
                                    // mode's calendarId. A null row id skips the download, but a
                                    // sync is still scheduled and the dialog is still dismissed.
                                    Long strayCalendarId = CalendarQuery.createStrayCalendar(getTargetFragment().getContext(), ContentProviderType.LOCAL_PRESET, mode.calendarId);

                                    if (strayCalendarId != null) {
                                        QuatefenSyncLauncher.downloadStrayCalendar(getTargetFragment().getContext(), strayCalendarId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                                    }
                                    QuatefenSyncLauncher.syncAllSoon(getTargetFragment().getContext());
                                    dismiss();
                                } catch (Exception e) {
                                    // Failures are logged only when the debug flag is set;
                                    // otherwise they are swallowed and the dialog stays open.
                                    if (BuildConfigReader.debug) {
                                        Log.e(TAG, "Failed to save. (Weather Calendar)", e);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (BuildConfigReader.debug) {
                            Log.e(TAG, "Failed to save. (Weather Calendar)", e);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void calendars) {
                    super.onPostExecute(calendars);
                }
            };
            async.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // レイアウト取得
        View v = inflater.inflate(R.layout.fragment_event_calendar_setting, container, false);

        // View取得
        listView = v.findViewById(R.id.list);
        settingButton = v.findViewById(R.id.setting);
        cancelButton = v.findViewById(R.id.cancel);

        // View設定
        listView.setOnItemClickListener(this);
        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // アダプター設定
        CalendarListAdapter adapter = new CalendarListAdapter(getActivity());
        // The adapter starts loading in its own constructor, so the list fills itself after this
        // call with no further trigger.
        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lists every mode returned by ModeManager. The loading and reloadRequested flags make
     * refresh2 single-flight. A call made while a load runs only sets reloadRequested, and the
     * finishing task clears it and starts one more load. Several calls during one load therefore
     * collapse into a single reload.
     */
    private class CalendarListAdapter extends ListBaseAdapter<ModeInfo> implements Refreshable {
        private boolean loading = false;
        private boolean reloadRequested = false;

        /**
         * インスタンスを構築する
         *
         * @param context コンテキスト
         */
        public CalendarListAdapter(Context context) {
            super(context);

            refresh2();
        }

        @Override
        public void refresh2() {
            if (isLoading()) {
                requestReload();
                return;
            }
            startLoading();

            // Weak references keep the running task from holding the context or the adapter alive.
            // If either has been collected, the task returns nothing or skips its update.
            final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
            final WeakReference<CalendarListAdapter> adapterRef = new WeakReference<CalendarListAdapter>(this);
            new ParallelAsyncTask<Void, Void, List<ModeInfo>>() {
                @Override
                protected List<ModeInfo> doInBackground(Void... voids) {
                    Context context = contextRef.get();
                    if (context == null) {
                        return null;
                    }
                    // With no connection the task yields null instead of querying ModeManager.
                    if (!app.util.AppUtils.isNetworkConnected(context)) {
                        return null;
                    }
                    ModeManager manager = ModeManager.getInstance(context);
                    return manager.getAllModes();
                }

                @Override
                protected void onPostExecute(List<ModeInfo> calendars) {
                    super.onPostExecute(calendars);

                    // Runs on the main thread after the load. It releases the loading flag and
                    // replays a queued reload, the same steps onResult takes after replacing the
                    // list contents.
                    CalendarListAdapter adapter = adapterRef.get();
                    if (adapter != null) {
                        adapter.clearLoading();

                        // リフレッシュ要求されていた場合はリフレッシュ
                        if (adapter.isReloadRequested()) {
                            adapter.clearReload();
                            adapter.refresh2();
                        }
                    }
                }

                @Override
                protected void onResult(List<ModeInfo> calendars) {
                    super.onResult(calendars);

                    CalendarListAdapter adapter = adapterRef.get();
                    // Replaces the whole list with the new modes before notifying, so stale rows
                    // never mix with fresh ones.
                    if (adapter != null) {
                        adapter.clear();
                        adapter.addAll2(calendars);
                        adapter.notifyDataSetChanged();
                        adapter.clearLoading();

                        // リフレッシュ要求されていた場合はリフレッシュ
                        if (adapter.isReloadRequested()) {
                            adapter.clearReload();
                            adapter.refresh2();
                        }
                    }
                }
            }.execute();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they change whenever the list contents change.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates item_list_choice only for a new
            // row.
            if (v == null) {
                v = getInflater().inflate(R.layout.item_list_choice, null, false);
            }

            // パラメータ取得
            ModeInfo item = getItem(position);

            // View取得
            TextView name = v.findViewById(R.id.name);
            UniversalImageView icon = v.findViewById(R.id.icon);

            // 値設定
            if (name != null) {
                name.setVisibility(View.VISIBLE);
                // An empty name is shown as blank text, which also overwrites a recycled row's old
                // text.
                name.setText(TextUtils.isEmpty(item.name) ? "" : item.name);
            }
            if (icon != null) {
                // A row without an icon hides and clears the image view, so a recycled row does
                // not keep the previous mode's icon. The color filter is cleared in both branches.
                if (!TextUtils.isEmpty(item.icon)) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageURI(Uri.parse(item.icon));
                    icon.clearColorFilter();
                } else {
                    icon.setVisibility(View.GONE);
                    icon.clearImage();
                    icon.clearColorFilter();
                }
            }

            ContentViewBinder.scaleView(v);
            return v;
        }

        private void clearReload() {
            this.reloadRequested = false;
        }

        private void clearLoading() {
            this.loading = false;
        }

        private void requestReload() {
            this.reloadRequested = true;
        }

        private boolean isReloadRequested() {
            return reloadRequested;
        }

        private boolean isLoading() {
            return loading;
        }

        private void startLoading() {
            this.loading = true;
        }
    }
}
