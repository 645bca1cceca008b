/*
 * Maps a bottom banner entry from JSON, ignoring unknown keys. It decides whether to show the
 * banner from its own fields and the banner id recorded in preferences, and resolves its icon to a
 * Firebase Storage reference.
 */
package com.quatefen.open.eventcalendar;

import android.text.TextUtils;

import app.prefs.GeneralPreferences;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.google.firebase.storage.FirebaseStorage;

import app.util.CompareUtils;
import com.google.firebase.storage.StorageReference;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventCalendarBanner {
    /** 表示フラグ */
    @JsonProperty("disp")
    public boolean disp;
    /** ID */
    @JsonProperty("id")
    public String id;
    /** メッセージ */
    @JsonProperty("message")
    public String message;
    /** アイコン */
    @JsonProperty("icon")
    public String icon;

    /**
     * バナーを表示すべきかどうかを返す
     */
    @JsonIgnore
    public boolean shouldShow(GeneralPreferences generalPreferences, EventCalendarUtil util) {
        // Requires disp to be true and both id and message to be non-empty. The id is also
        // compared with util.getBottomBannerId for these preferences; a match under
        // CompareUtils.equalsOrBothEmpty hides the banner.
        return disp                 // 表示フラグ
                && !TextUtils.isEmpty(id)   // ID必須
                && !CompareUtils.equalsOrBothEmpty(id, util.getBottomBannerId(generalPreferences))  // IDを比較
                && !TextUtils.isEmpty(message);
    }

    /**
     * アイコン参照を返す
     */
    @JsonIgnore
    public StorageReference getIconRef(FirebaseStorage storage) {
        // The icon string is used as a path in the default storage bucket; returns null when there
        // is no icon, so callers must check the result or call hasIcon first.
        return hasIcon() ? storage.getReference(icon) : null;
    }

    /**
     * アイコンの有無
     */
    @JsonIgnore
    public boolean hasIcon() {
        return !TextUtils.isEmpty(icon);
    }

}
