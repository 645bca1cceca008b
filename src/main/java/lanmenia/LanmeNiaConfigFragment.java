/*
 * Shows the export options screen. Three checkboxes choose schedules, tasks and diaries, and a
 * fourth agreement checkbox is passed to setStatusNine when the screen closes. onCreateView wires
 * the views with the data checkboxes disabled, and onResume loads the status row off the main
 * thread, after which applyStatus sets their state. The exec button is enabled only while at least
 * one of the three is checked. Starting an export hands the choices to ExportFlowController, which
 * calls back here to show the update screen or to pop this one; a finish receiver is registered in
 * onCreate and removed in onDestroy.
 */
package lanmenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import app.base.BaseFragment2;
import app.dao.provider.DaoManager;
import app.theme.ThemeManager;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.LanmeNiaStatusDao;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;

/**
 * 設定項目表示画面。
 *
 */
public class LanmeNiaConfigFragment extends BaseFragment2 implements AppPermissionsAndIds, LanmeNiaConstants, View.OnClickListener, CompoundButton.OnCheckedChangeListener, ExportFlowController.ExportFlowListener {

    /**
     * 実行ボタン
     */
    private JButton execButton;

    /**
     * チェック項目: スケジュール
     */
    private JCheckBox scheduleCheck;

    /**
     * チェック項目: タスク
     */
    private JCheckBox taskCheck;

    /**
     * チェック項目: 日記
     */
    private JCheckBox diaryCheck;

    /**
     * チェック項目: 同意
     */
    private JCheckBox agreeCheck;

    /**
     * 終了通知ブロードキャストを受け取るレシーバ。
     */
    private ExportFinishReceiver exportFinishReceiver;

    /**
     * Reached from the close button and after cloud settings return RESULT_OK. The agreement is
     * stored only when checked, and then the top back stack entry is popped.
     */
    private void finishConfiguration() {
        if (agreeCheck.isChecked()) {
            LanmeNiaUtils.setStatusNine(getActivity());
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void startExport() {
        // The Handler is created here on the main thread, so the controller's posted callbacks
        // also run on the main thread.
        ExportFlowController c = new ExportFlowController(getActivity(), new Handler());
        c.setListener(this);
        c.start(scheduleCheck.isChecked(), taskCheck.isChecked(), diaryCheck.isChecked());
    }

    /**
     * A null row is treated as all three data kinds already set, so every data checkbox shows
     * checked. The checkboxes become editable only when status is exactly 0; a null status or any
     * other value leaves them disabled.
     */
    private void applyStatus(InternalContract.LanmeNiaStatus status) {
        if (status == null) {
            status = new InternalContract.LanmeNiaStatus();
            status.received = true;
            status.migrated = true;
            status.sent = true;
        }

        boolean enabled = status.status != null && status.status == 0;
        scheduleCheck.setEnabled(enabled);
        taskCheck.setEnabled(enabled);
        diaryCheck.setEnabled(enabled);

        // When a value changes, setChecked fires onCheckedChanged, which recomputes whether the
        // exec button is enabled.
        scheduleCheck.setChecked(status.received);
        taskCheck.setChecked(status.sent);
        diaryCheck.setChecked(status.migrated);
    }

    /**
     * This runs a DAO query, so it is called from the AsyncTask in onResume rather than on the
     * main thread.
     */
    private InternalContract.LanmeNiaStatus loadStatus() {
        return ((LanmeNiaStatusDao) DaoManager.getDao(InternalContract.LanmeNiaStatus.class)).findFirst(getActivity(), null, null, null);
    }

    public static LanmeNiaConfigFragment newInstance(Context context) {
        LanmeNiaConfigFragment f = new LanmeNiaConfigFragment();
        Bundle b = new Bundle();
        b.putString("title", context.getString(R.string.receive_legacy__configure_title));
        f.setArguments(b);
        return f;
    }

    private void openCloudSetting() {
        // クラウド設定を開く
        Intent i = new Intent(getActivity(), CloudSettingActivity.class);
        // Request code 11 brings the result to onActivityResult, which keeps reopening cloud
        // settings until they return RESULT_OK.
        startActivityForResult(i, 11);
    }

    @Override
    public void showUpdate(ExportFlowController controller) {
        // Called through the controller's handler when the target receiver is missing. The update
        // screen replaces this one in R.id.container and is added to the back stack, so popping it
        // returns here.
        LanmeNiaUpdateFragment f = LanmeNiaUpdateFragment.newInstance(getActivity());
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, f)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Reloading on every resume refreshes the checkboxes after coming back from the update screen
     * or from another activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        (new AsyncTask<Void, Void, InternalContract.LanmeNiaStatus>() {
            @Override
            protected InternalContract.LanmeNiaStatus doInBackground(Void... voids) {
                return loadStatus();
            }

            @Override
            protected void onPostExecute(InternalContract.LanmeNiaStatus status) {
                applyStatus(status);
            }
        }).execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Drawn as on the toolbar: its text colour on its background.
        agreeCheck.setTextColor(ThemeManager.getInstance().getTheme().toolbar_text_color);
        agreeCheck.setBackgroundColor(ThemeManager.getInstance().getPalette().getToolbarBackColor());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 11:
                // クラウド設定から戻ってきた
                if (resultCode == Activity.RESULT_OK) {
                    // 設定完了
                    finishConfiguration();
                }
                // 設定に来るよう再度表示
                else {
                    openCloudSetting();
                }
                break;
            // Request code 20 starts the export again, whatever the result code.
            case 20:
                startExport();
                break;
        }
        isVisible();
        isResumed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 終了通知を受け取るレシーバを登録する
        exportFinishReceiver = new ExportFinishReceiver();
        // The finish broadcast comes from the older app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(exportFinishReceiver, LanmeNiaUtils.createFinishFilter(), Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(exportFinishReceiver, LanmeNiaUtils.createFinishFilter());
        }
        if (debug) Log.d("LanmeNia", "Register export finish receiver");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean v) {
        boolean scheduleStatus = scheduleCheck.isChecked();
        boolean taskStatus = taskCheck.isChecked();
        boolean diaryStatus = diaryCheck.isChecked();

        // Any one checkbox is enough. For example, only tasks checked gives true, and all three
        // unchecked gives false.
        boolean enabled = scheduleStatus || taskStatus || diaryStatus;
        execButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.close) {
            finishConfiguration();
        }
        else if (id == R.id.exec) {
            startExport();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receive_legacy_configure, container, false);

        execButton = view.findViewById(R.id.exec);
        Button closeButton = view.findViewById(R.id.close);
        scheduleCheck = view.findViewById(R.id.check1);
        taskCheck = view.findViewById(R.id.check2);
        diaryCheck = view.findViewById(R.id.check3);
        agreeCheck = view.findViewById(R.id.check4);

        execButton.setOnClickListener(this);
        // The button starts disabled, and onCheckedChanged enables it once a data checkbox is
        // checked.
        execButton.setEnabled(false);
        closeButton.setOnClickListener(this);

        scheduleCheck.setOnCheckedChangeListener(this);
        taskCheck.setOnCheckedChangeListener(this);
        diaryCheck.setOnCheckedChangeListener(this);

        // 初回アクセス後ステータスが分かるまでは非活性にする
        scheduleCheck.setEnabled(false);
        taskCheck.setEnabled(false);
        diaryCheck.setEnabled(false);

        agreeCheck.setChecked(false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (exportFinishReceiver != null) {
            // The receiver is unregistered from the same activity it was registered on in
            // onCreate.
            getActivity().unregisterReceiver(exportFinishReceiver);
            if (debug) Log.d("LanmeNia", "Unegister export finish receiver");
        }
    }

    @Override
    public void finishFlow(ExportFlowController controller) {
        // Pops the top back stack entry, which closes this screen when it is on top.
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
