/*
 * Runs a four-step first-use setup: color set, font, holiday display, then gender. Each step is a
 * fresh instance of this activity, with the step passed as an int extra holding a SettingType
 * ordinal. On completion, onComplete works out the current step from the fragment class and starts
 * the next one, so the enum's constant order is the step order. Cancelling ends the sequence.
 */
package com.quatefen.open.init;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;

import app.base.LocationActivity;

public class InitSettingActivity extends LocationActivity implements SettingFragment.SettingListener {
    /**
     * 設定画面種別
     */
    private static enum SettingType {
        /** カラーセット */
        COLOR_SET,
        /** フォント */
        FONT,
        /** 祝日 */
        HOLIDAY,
        /** 性別 */
        GENDER
    }

    @Override
    protected boolean shouldUpdateLocation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        if(savedInstanceState==null) {
            int type = 0;
            // 設定種別の決定
            {
                Intent intent = getIntent();
                if (intent != null) {
                    type = intent.getIntExtra("extra_setting_type", 0);
                }
                // A missing intent or extra, or a value outside 0..3, falls back to 0. A bad extra
                // therefore starts at the color-set step instead of failing on the array index.
                if (type < 0 || type >= SettingType.values().length) {
                    type = 0;
                }
            }
            SettingType settingType = SettingType.values()[type];
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.container, createFragment(settingType)).
                    commit();
        }
        // Stops a touch outside a dialog-style window from closing the step.
        setFinishOnTouchOutside(false);
    }

    @Override
    protected Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * 設定種別に対応するフラグメントを生成する
     * @param type 画面種別
     * @return 画面種別に対応するフラグメント
     */
    private Fragment createFragment(SettingType type) {
        SettingFragment fragment;
        switch (type) {
            case COLOR_SET:
                fragment = ColorSetSelectFragment.newInstance();
                break;
            case FONT:
                fragment = FontSelectFragment.newInstance();
                break;
            case HOLIDAY:
                fragment = HolidayDisplayFragment.newInstance();
                break;
            case GENDER:
                fragment = GenderSelectFragment.newInstance();
                break;
            default:
                // This is reached only if a constant is added to SettingType without a matching
                // case here.
                throw new IllegalStateException("Fragment is not found for setting type.");
        }
        return fragment;
    }

    /**
     * 表示中のフラグメントから画面種別を判定する
     * @return 画面種別
     */
    private SettingType findCurrentType() {
        // Stays null when the container holds no fragment or one not listed below.
        SettingType type = null;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof ColorSetSelectFragment) {
            type = SettingType.COLOR_SET;
        } else if (fragment instanceof FontSelectFragment) {
            type = SettingType.FONT;
        } else if (fragment instanceof HolidayDisplayFragment) {
            type = SettingType.HOLIDAY;
        } else if (fragment instanceof GenderSelectFragment) {
            type = SettingType.GENDER;
        }
        return type;
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onComplete() {
        SettingType type = findCurrentType();
        if (type == null) {
            // An unrecognised fragment counts as the first step, so completing it moves on to the
            // font step.
            type = SettingType.values()[0];
        }
        // For example, completing HOLIDAY (ordinal 2) gives 3 and starts GENDER. Completing GENDER
        // gives 4, which is past the last step, so the setup just finishes.
        int nextType = type.ordinal() + 1;
        if (nextType < SettingType.values().length) {
            Intent nextIntent = new Intent(this, InitSettingActivity.class);
            // FORWARD_RESULT hands this activity's result target to the next step, so the starter
            // of the first step receives the last step's result.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            nextIntent.putExtra("extra_setting_type", nextType);
            startActivity(nextIntent);
            finish();
        } else {
            finish();
        }
    }
}
