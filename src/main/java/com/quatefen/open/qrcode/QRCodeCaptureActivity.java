/*
 * Hosts the barcode scanning screen built on the zxing-android-embedded library. onCreate inflates
 * the layout, hides the status text, hands the DecoratedBarcodeView to a CaptureManager and starts
 * decoding, then styles the guide text and wires the cancel button to finish. The lifecycle
 * callbacks forward pause, resume and destroy to the manager and the view, which the library needs
 * to open and release the camera.
 */
package com.quatefen.open.qrcode;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * QRコード読み取り用のキャプチャActivity
 */
public class QRCodeCaptureActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = QRCodeCaptureActivity.class.getSimpleName();


    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;

    private JButton cancelButton;

    @Override
    public void onClick(View view) {
        // A null view maps to -1, which matches no id, so the click is ignored.
        int viewId = view != null ? view.getId() : -1;

        if (viewId == R.id.btnCancel) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode_reader);

        JTextView headerTitle = (JTextView) findViewById(R.id.header_title);
        headerTitle.setText(getString(R.string.qrcode_reader_title));

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcodeView);

        // ステータス用テキストを無効にする
        // -----------------------------------
        barcodeView.setStatusText(null);


        // キャプチャ処理の初期化
        // -----------------------------------
        captureManager = new CaptureManager(this, barcodeView);
        // The manager reads the scan options that IntentIntegrator placed in the launching intent,
        // so this must run before decode; savedInstanceState lets it restore state after
        // recreation.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

        // ガイド表示のレイアウト調整
        // -----------------------------------
        TextView tvGuide = (TextView) findViewById(R.id.guidance_text);
        tvGuide.setGravity(Gravity.CENTER);
        tvGuide.setTextColor(Color.WHITE);

        cancelButton = (JButton) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The manager is released after the base teardown; it was created in onCreate, so it is
        // non-null here.
        captureManager.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both the manager and the view are paused so the camera is released while the screen is
        // hidden; onResume reverses this in the same order.
        captureManager.onPause();
        barcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        captureManager.onResume();
        barcodeView.resume();
    }

}
