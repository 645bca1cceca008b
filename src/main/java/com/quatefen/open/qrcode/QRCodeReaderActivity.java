package com.quatefen.open.qrcode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.base.BaseActivity;

import com.quatefen.sdk_ui.dialog.ThemedAlertDialog;

import app.util.AppUtils;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Locale;

public class QRCodeReaderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The integrator is bound to this activity, so the scan result comes back to this
        // activity's onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);

        integrator.setCaptureActivity(QRCodeCaptureActivity.class);

        // コード読み取り後に音を聞かせる
        integrator.setBeepEnabled(true);

        // The scan result comes back through onActivityResult with IntentIntegrator.REQUEST_CODE.
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == IntentIntegrator.REQUEST_CODE) {

            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (resultCode == Activity.RESULT_OK) {

                String resultText = null;
                // A null result leaves resultText null, which TextUtils.isEmpty treats like an
                // empty scan, so control goes straight to finish.
                if (result != null) resultText = result.getContents();

                // 正常
                if (!TextUtils.isEmpty(resultText)) {

                    if (resultText.toLowerCase(Locale.US).startsWith("quatefen://")) {

                        // URLスキームが quatefen の場合は表示Intentを発行
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resultText));
                        startActivity(intent);

                    } else if (resultText.toLowerCase(Locale.US).startsWith("http://") || resultText.toLowerCase(Locale.US).startsWith("https://")) {

                        // URLスキームが http:// または https:// の場合は、ネットワーク接続を確認して表示Intentを発行
                        if (!AppUtils.isNetworkConnected(this)) {
                            // Offline case: the dialog cannot be dismissed by back or outside
                            // touch, and the activity finishes only when OK is pressed; the return
                            // skips the finish below.
                            ThemedAlertDialog.ThemedBuilder builder = new ThemedAlertDialog.ThemedBuilder(this);
                            builder.setTitle(com.quatefen.agenda.R.string.confirm).setMessage(com.quatefen.agenda.R.string.error_network_not_connected)
                                    .setNegativeButton(com.quatefen.agenda.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            QRCodeReaderActivity.this.finish();
                                        }
                                    })
                                    .setCancelable(false).show();
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resultText));
                        startActivity(intent);
                    }

                }

                // Reached for every RESULT_OK except the offline case, including empty text and
                // text with any other scheme, which is dropped without notice.
                finish();

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // キャンセル時
                finish();

            } else {

                // エラー
                ThemedAlertDialog.ThemedBuilder builder = new ThemedAlertDialog.ThemedBuilder(this);
                // Any result code other than OK or CANCELED is reported as an invalid QR code, and
                // finishing waits for the OK button.
                builder.setTitle(com.quatefen.agenda.R.string.error).setMessage(com.quatefen.agenda.R.string.qrcode_reader_error_invalid_qrcode)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QRCodeReaderActivity.this.finish();
                            }
                        })
                        .setCancelable(false).show();
            }
            // Returning here means only other request codes reach the base implementation.
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These three overrides only delegate to the base class and add no behavior.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}
