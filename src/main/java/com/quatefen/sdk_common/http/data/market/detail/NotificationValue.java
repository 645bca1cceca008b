/*
 * Jackson binding for a notice in the product detail response: message text, placement, version, a
 * validity window given by two Time objects, images, calendar and provider fields, and an Action
 * for the screen it leads to. Like the other types here, each class ignores unknown JSON
 * properties, omits nulls when serialized and is Serializable; none has behaviour beyond its
 * fields.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 商品詳細API 通知情報のレスポンス詳細データ構造
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationValue implements Serializable{

    /** 通知ID */
    public String  notificationId;
    /** 通知メッセージ */
    public String  message;
    /** 通知掲載場所 */
    public Integer notificationLocation;
    /** バージョン */
    public Long    version;
    /** 有効期限(開始日) */
    public Time    releaseDate;
    /** 有効期限(終了日) */
    public Time    endDate;
    /** アイコンURL */
    public String  iconUrl;
    /** バナーURL */
    public String  bannerUrl;
    /** カレンダーID */
    public String  calendarId;
    /** Caption */
    public String  caption;
    /** 事業者ID */
    public String  providerId;
    /** 事業者 */
    public String  providerName;
    /** 事業者アイコン(画像URL) */
    public String  providerIcon;

    /** 画面遷移先 */
    public Action  action;

    /** 有効期限(日時) */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Time implements Serializable {

        /**
         * One instant is carried in several forms at once: epoch seconds, a UTC ISO string, a zone
         * name and an offset in minutes. Nothing here checks that they agree.
         */
        public Long epochTime;      /* エポック秒   */
        public String isoDate;      /* UTC時間      */
        public String timezone;     /* タイムゾーン */
        public Integer timezoneOffset;     /* UTCからの時差（分） */

    }

    /** 画面遷移先 */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Action implements Serializable {

        public String type;     /* 画面遷移先種別             */
        public String value;    /* 画面遷移先の商品IDなど */

    }
}
