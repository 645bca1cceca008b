/*
 * Identifies each side menu by a numeric value and the drawer edge it opens from; valueOfSelf maps
 * a stored number back to a constant, and the two checks test gravity bits.
 */
package com.quatefen.open.view.sidemenu;

import android.view.Gravity;

public enum MenuPosition {
    // 左メニュー（メインメニュー）
    MAIN(1, Gravity.LEFT),
    // 左メニュー（設定メニュー）
    SETTING(2, Gravity.LEFT),
    // 左メニュー（カレンダー設定メニュー）
    CALENDAR(3, Gravity.LEFT),
    // 右メニュー（予定リスト表示）
    DATA_LIST(4, Gravity.RIGHT),
    // 左メニュー（通知リスト表示）
    NOTIFICATION(5, Gravity.LEFT),
    ;

    private final Integer value;
    private final int gravity;

    private MenuPosition(Integer value, int gravity) {
        this.value = value;
        this.gravity = gravity;
    }

    public static MenuPosition valueOfSelf(Integer which) {
        for (MenuPosition position : values()) {
            // Integer.equals is used, so a null or unmatched number falls through to the null
            // return.
            if (position.value.equals(which)) {
                return position;
            }
        }
        return null;
    }

    public int gravity() {
        return gravity;
    }

    public boolean isLeftMenu() {
        return (gravity & Gravity.LEFT) == Gravity.LEFT;
    }

    public boolean isRightMenu() {
        return (gravity & Gravity.RIGHT) == Gravity.RIGHT;
    }

    public Integer value() {
        return value;
    }
}
