package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 商品詳細API カテゴリ情報のレスポンス詳細データ構造
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CategoryValue implements Serializable{

    /** カテゴリーID */
    public String  categoryId;
    /** カテゴリー名 */
    public String  categoryName;    
    /** 各カテゴリーの商品数 */
    public Integer count;
    /** 日付 */
    public String  releaseDate;

}
