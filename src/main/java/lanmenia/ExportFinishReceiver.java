/*
 * Handles the exception and finish response broadcasts by opening MainActivity in a fresh task.
 * For the finish action it also passes on the action and the ID extra.
 */
package lanmenia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatefen.open.MainActivity;

/**
 * 終了通知を受け取ってメイン画面を開くレシーバ。
 *
 */
public class ExportFinishReceiver extends BroadcastReceiver implements LanmeNiaConstants {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("jp.co.johospace.quatefen.action.response.exception".equals(action) | "jp.co.johospace.quatefen.action.response.finish".equals(action)) {
            Intent i = new Intent(context, MainActivity.class);
            // A receiver has no activity of its own, so NEW_TASK is needed to start one from this
            // context. CLEAR_TASK with NEW_TASK clears any existing task before MainActivity
            // starts.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // 正常完了
            if ("jp.co.johospace.quatefen.action.response.finish".equals(action)) {
                // Only the finish case copies the action and extra, so for the exception case
                // MainActivity receives an intent with neither.
                i.setAction(action);
                if (intent.hasExtra("extra_quatefen_id")) {
                    i.putExtra("extra_quatefen_id", intent.getStringExtra("extra_quatefen_id"));
                }
            }
            context.startActivity(i);
        }
    }
}
