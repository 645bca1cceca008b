/*
 * Sets the stamp flag through StampUtils and, on a fresh start only, places a
 * SeltatoCommentFragment in the common container.
 */
package com.quatefen.open.seltato;

import android.os.Bundle;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

public class SeltatoSpotCommentActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle pInstanceState) {
        super.onCreate(pInstanceState);

        // スタンプ帳フラグ設定
        StampUtils.setFlag(true);

        setContentView(R.layout.activity_common);

        // On recreation the fragment manager restores the existing fragment, so none is added.
        if (pInstanceState == null) {
            SeltatoCommentFragment fragment = SeltatoCommentFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

}
