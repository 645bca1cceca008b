package com.quatefen.open.eventcalendar;

import android.text.TextUtils;

import app.prefs.GeneralPreferences;

import o0.m_2;
import o0.n_2;
import o0.r_2;

import cloud.AnalyticsClient;

import app.util.CompareUtils;

@n_2(ignoreUnknown = true)
public class EventCalendarBanner {
    /** 表示フラグ */
    @r_2("disp")
    public boolean disp;
    /** ID */
    @r_2("id")
    public String id;
    /** メッセージ */
    @r_2("message")
    public String message;
    /** アイコン */
    @r_2("icon")
    public String icon;

    /**
     * バナーを表示すべきかどうかを返す
     */
    @m_2
    public boolean shouldShow(GeneralPreferences generalPreferences, EventCalendarUtil util) {
        // Hidden when its id equals the id util.getBottomBannerId returns; e.g. both "x" gives
        // false. Because id must be non-empty, the both-empty case of the comparison never lets it
        // through.
        return disp                 // 表示フラグ
                && !TextUtils.isEmpty(id)   // ID必須
                && !CompareUtils.equalsOrBothEmpty(id, util.getBottomBannerId(generalPreferences))  // IDを比較
                && !TextUtils.isEmpty(message);
    }

    /**
     * アイコン参照を返す
     */
    @m_2
    public com.google.firebase.storage.e_2 getIconRef(AnalyticsClient storage) {
        // Null when icon is empty, so callers must check hasIcon or test for null.
        return hasIcon() ? storage.getReference(icon) : null;
    }

    /**
     * アイコンの有無
     */
    @m_2
    public boolean hasIcon() {
        return !TextUtils.isEmpty(icon);
    }

}
