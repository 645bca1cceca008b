/*
 * Runs the export steps as a small state machine on a background AsyncTask, started by start(),
 * which stores the three request flags and sets state 4. Each step method returns the next state,
 * and runStateLoop repeats until it sees 999; from state 4 the path is 4, then 5 or 6, then 999.
 * UI work and listener calls are posted to the supplied handler, while the status lookup, content
 * update and broadcast stay on the background thread. A listener must be set before a flow reaches
 * state 5.
 */
package lanmenia;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.db.args.SqlUtils;
import app.dao.provider.DaoManager;

import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.LanmeNiaStatusDao;

import app.util.BuildConfigReader;

/**
 * エクスポート処理の流れを状態遷移で制御するコントローラ。
 *
 */
public class ExportFlowController implements LanmeNiaConstants {

    private final FragmentActivity activity;

    private final Handler handler;

    private ExportFlowListener listener;

    /**
     * Current step; it must hold one of the case labels in runStateLoop, because the switch has no
     * default branch and only 999 leaves the loop.
     */
    private int state;

    /**
     * Which data kinds the user chose, copied in start() and written to the status row in
     * markRequestedAndBroadcast.
     */
    private boolean requestSchedules;
    private boolean requestTasks;
    private boolean requestDiaries;

    public ExportFlowController(FragmentActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        listener = null;
    }

    /**
     * Returns 3 (open cloud settings) for status code 4, 2 (stop) when the package is installed
     * but the code is neither 5, 6 nor 9, and 999 otherwise.
     */
    private int determineState() {
        if (LanmeNiaUtils.isStatusCodeFour(activity)) {
            return 3;
        }

        boolean isReceived = LanmeNiaUtils.isStatusCodeFiveOrSix(activity);
        boolean isAgreed = LanmeNiaUtils.isStatusCodeNine(activity);
        boolean isInstalled = LanmeNiaUtils.isQuatefenInstalled(activity);

        if (!isReceived && isInstalled && !isAgreed) {
            return 2;
        }

        // 終了
        return 999;
    }

    /**
     * The loop blocks until a step returns 999, so it runs in doInBackground rather than on the
     * caller's thread.
     */
    private void runFlow() {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                runStateLoop();
                return null;
            }
        }).execute();
    }

    private void runStateLoop() {
        // 999 になるまで状態を遷移させる
        RUN_LOOP:
        while (true) {
            if (debug) Log.d("LanmeNia", ">>> EXPORT FLOW LOOP: "+state);
            switch (state) {
                case 1:
                    state = determineState();
                    break;
                case 2:
                    state = stop();
                    break;
                case 3:
                    state = openCloudSettings();
                    break;
                case 4:
                    state = decideNextState();
                    break;
                case 5:
                    state = notifyShowUpdate();
                    break;
                case 6:
                    state = markRequestedAndBroadcast();
                    break;
                case 7:
                    state = openCloudSettings();
                    break;
                case 8:
                    state = notifyFinish();
                    break;
                case 999:
                    break RUN_LOOP;
            }
        }
    }

    /**
     * Records the request only when none exists yet: a missing row, a null status or status 0 gets
     * status 1 plus the three flags. If that update changes anything other than exactly one row,
     * it returns 999 without broadcasting, so the export is not started. An existing non-zero
     * status skips the update and still sends the broadcast.
     */
    private int markRequestedAndBroadcast() {
        InternalContract.LanmeNiaStatus status = ((LanmeNiaStatusDao) DaoManager.getDao(InternalContract.LanmeNiaStatus.class)).findFirst(activity, null, null, null);
        if (status == null || status.status == null || status.status == 0) {
            ContentValues values = new ContentValues();
            values.put("status", 1);
            values.put("request_schedules", SqlUtils.booleanToInt(requestSchedules?true:false));
            values.put("request_tasks", SqlUtils.booleanToInt(requestTasks?true:false));
            values.put("request_diaries", SqlUtils.booleanToInt(requestDiaries?true:false));
            Uri uri = LanmeNiaStatusDao.CONTENT_URI;
            int updated = activity.getContentResolver().update(uri, values, null, null);
            if (updated != 1) {
                if (BuildConfigReader.debug) Log.e("LanmeNia", "Failed update status: "+uri);
                return 999;
            }
        }

        // エクスポート開始を要求するブロードキャストを送信
        Intent i = LanmeNiaUtils.createExportStartIntent();
        activity.sendBroadcast(i);

        return 999;
    }

    private int notifyShowUpdate() {
        // Checked on the background thread, so a missing listener fails here rather than later
        // inside the posted Runnable.
        if (listener == null) { throw new IllegalStateException("Require listener"); }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.showUpdate(ExportFlowController.this);
            }
        });

        return 999;
    }

    public void start(boolean requestSchedules, boolean requestTasks, boolean requestDiaries) {
        // The fields are written before runFlow calls execute, so the background loop sees them
        // when it begins at decideNextState.
        state = 4;
        this.requestSchedules = requestSchedules;
        this.requestTasks =requestTasks;
        this.requestDiaries = requestDiaries;
        runFlow();
    }

    private int decideNextState() {
        // If no receiver in the target package answers the export start action, the flow goes to
        // the update prompt (5). Otherwise it records the request and broadcasts (6).
        if (LanmeNiaUtils.isExportReceiverMissing(activity)) {
            return 5;
        }
        else {
            return 6;
        }
    }

    private int stop() {
        return 999;
    }

    private int notifyFinish() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishFlow(ExportFlowController.this);
            }
        });
        return 999;
    }

    private int openCloudSettings() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(activity, CloudSettingActivity.class);
                activity.startActivity(i);
            }
        });
        return 999;
    }

    public void setListener(ExportFlowListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks run on the handler's thread: showUpdate is called from state 5 and finishFlow
     * from state 8.
     */
    public interface ExportFlowListener {
        void showUpdate(ExportFlowController controller);
        void finishFlow(ExportFlowController controller);
    }

}
