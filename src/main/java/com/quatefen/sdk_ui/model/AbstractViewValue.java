/*
 * Base class for event item display values. Subclasses supply a debug string and a content
 * builder. toBytes passes the content through AppUtils.md5, and logDebug writes the debug string
 * only when BuildConfigReader.debug is set. The protected helpers give subclasses fixed text forms
 * for nullable values, so two values with equal fields build the same content and feed the same
 * input to the digest.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcelable;
import android.util.Log;

import app.util.AppUtils;
import app.util.BuildConfigReader;

/**
 * イベント項目表示情報の抽象クラス。
 *
 *
 */
public abstract class AbstractViewValue implements Parcelable {
    /**
     * DEBUGログを出力する。
     */
    public void logDebug() {
        // Returning here means toLogString is never called unless the debug flag is set.
        if (!BuildConfigReader.debug) {
            return;
        }
        // The tag is the runtime subclass's simple name, so each subclass logs under its own tag.
        Log.d(getClass().getSimpleName(), toLogString());
    }

    /**
     * DEBUGログ用文字列を取得する。
     * @return DEBUGログ用文字列
     */
    protected abstract String toLogString();

    /**
     * イベント項目データ値を取得する。
     * @return イベント項目データ値
     */
    protected abstract StringBuilder buildContent();

    /**
     * イベント項目データ値のダイジェストを取得する。
     * @return イベント項目データ値のダイジェスト
     */
    public byte[] toBytes() {
        // buildContent may return null; that case is hashed exactly like an empty builder, so null
        // content and empty content give identical bytes.
        StringBuilder content = buildContent();
        // String.getBytes() with no argument encodes with the platform default charset.
        return AppUtils.md5((content == null ? "" : content.toString()).getBytes());
    }

    /**
     * Boolean値の文字列表現を取得する。
     * @param value Boolean値
     * @return Boolean値の文字列表現
     */
    protected String toBooleanString(Boolean value) {
        // A null Boolean becomes "false", so null and FALSE build the same content. The Integer
        // and Long helpers instead map null to "", which keeps null apart from any number.
        if (value == null) {
            value = Boolean.FALSE;
        }
        return String.valueOf(value);
    }

    /**
     * Integer値の文字列表現を取得する。
     * @param value Integer値
     * @return Integer値の文字列表現
     */
    protected String toIntegerString(Integer value) {
        // Null gives "" rather than "null": null yields "" and 42 yields "42".
        String valueStr = "";
        if (value != null) {
            valueStr = String.valueOf(value);
        }
        return valueStr;
    }

    /**
     * Long値の文字列表現を取得する。
     * @param value Long値
     * @return Long値の文字列表現
     */
    protected String toLongString(Long value) {
        String valueStr = "";
        if (value != null) {
            valueStr = String.valueOf(value);
        }
        return valueStr;
    }

    /**
     * null値を空文字に変換する。
     * @param value null値または通常文字列
     * @return null値なら空文字、通常文字列ならそのまま
     */
    protected String nullToEmpty(String value) {
        String valueStr = "";
        if (value != null) {
            valueStr = value;
        }
        return valueStr;
    }
}
