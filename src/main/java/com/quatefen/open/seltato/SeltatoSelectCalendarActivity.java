/*
 * Hosts a SeltatoSelectFragment in the common container and routes activity-level events to it:
 * the back key becomes a click on a view with the back id, and onDestroy calls the fragment's
 * close. The fragment is found by scanning the fragment manager on each call, so both paths do
 * nothing when it is not attached.
 */
package com.quatefen.open.seltato;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

import app.seltato.SeltatoSelectFragment;

import java.util.List;

/**
 * カレンダー選択画面
 */
public class SeltatoSelectCalendarActivity extends BaseActivity {
    /**
     * 画面内容フラグメント
     * @return フラグメント
     */
    private SeltatoSelectFragment findCalendarFragment() {
        // Returns the first SeltatoSelectFragment found, or null when none is attached.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof SeltatoSelectFragment) {
                    return (SeltatoSelectFragment) fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle pInstanceState) {
        super.onCreate(pInstanceState);

        setContentView(R.layout.activity_common);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so adding again would duplicate it.
        if (pInstanceState == null) {
           SeltatoSelectFragment fragment = SeltatoSelectFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        SeltatoSelectFragment fragment = findCalendarFragment();
        if (fragment != null) {
            fragment.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SeltatoSelectFragment fragment = findCalendarFragment();
            if (fragment != null) {
                // A throwaway View carrying R.id.back lets the back key reuse the fragment's
                // back-button handling in onClick.
                final View fakeView = new View(fragment.getContext());
                fakeView.setId(R.id.back);
                fragment.onClick(fakeView);
                handled = true;
            }
        }
        // When the fragment took the key, false is returned and the base class is not called, so
        // the default back handling does not finish the activity.
        return !handled ? super.onKeyDown(keyCode, event) : false;
    }
}
