/*
 * Jackson-bound banner entry: an image URL plus an Action whose type and value strings describe a
 * screen transition. Both classes ignore unknown JSON properties, omit nulls when serialized and
 * are Serializable.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 商品詳細API バナー情報のレスポンス詳細データ構造
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BannerValue implements Serializable {

    public String bannerImage;  /* バナー画像URL */
    public Action action;       /* 画面遷移            */

    /** 画面遷移先 */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Action implements Serializable {

        public String type;     /* 画面遷移先種別             */
        public String value;    /* 画面遷移先の商品IDなど */

    }
}
