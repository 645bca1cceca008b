/*
 * Kinds of agenda list the side panel can open with, each tied to a lowercase string that
 * RightMenuListView saves and restores.
 */
package com.quatefen.open.view.sidemenu;

/**
 * ショートカット種別
 */
public enum ShortcutType {
    /** 今日の予定 */
    TODAY("today"),
    /** 予定 */
    EVENT("event"),
    /** 日記 */
    DIARY("diary"),
    /** TODO */
    TODO("todo"),
    /** 通知リスト */
    NOTIFICATION("notification"),
    ;

    private final String value;

    private ShortcutType(String value) {
        this.value = value;
    }

    public static ShortcutType valueOfSelf(String name) {
        for (ShortcutType type : values()) {
            // The match is exact and case-sensitive; a null or unmatched name gives null.
            if (type.value.equals(name)) {
                return type;
            }
        }
        return null;
    }

    public String value() {
        return value;
    }
}
