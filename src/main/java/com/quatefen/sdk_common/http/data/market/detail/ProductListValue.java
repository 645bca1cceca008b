/*
 * Maps one product-list entry from the product detail response onto EventItemInfo. Most getters
 * return fields directly; boxed flags and the install count fall back to false and 0 when absent,
 * and billinginfo and productContentType are converted by their enums' valueOfSelf methods. It
 * always counts as an item, has no banner, price or description, and never allows rating, even
 * though it passes rating through.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import app.event.model.EventItemInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import types2.ProductType;
import types2.PurchaseType;

/**
 * 商品詳細API 商品一覧の項目のレスポンス詳細データ構造
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductListValue implements EventItemInfo, Serializable{

    /** 商品ID */
    public String  productId;
    /** タイトル */
    public String  productTitle;
    /** アイコンURL */
    public String  productIcon;
    /** 著作権表示 */
    public String  copyright;
    /** バージョン（更新日時） */
    public String  releaseDate;
    /** New表示 */
    public Boolean newFlg;
    /** プレミアムか否か */
    public Boolean premiumFlg;
    /** 有効期限 */
    public String  expirationDate;
    /** 課金情報 */
    public Integer billinginfo;
    /** CID */
    public String cid;
    /** インストール回数 */
    public Integer subscriptionCnt;
    /** 事業者 */
    public String  providerName;
    /** 事業者ID */    
    public String  providerId;
    /** 事業者アイコン(画像URL) */
    public String  providerIcon;
    /** カレンダーID */
    public String  calendarId;
    /** カスタム商品コンテンツ区分 */
    public Integer productContentType;
    /** 評価 */
    public Float   rating;

    public PurchaseType getBillinginfo() {
        // The raw integer, null included, goes to PurchaseType.valueOfSelf on every call.
        return PurchaseType.valueOfSelf(billinginfo);
    }

    @Override
    public String getCID() {
        return cid;
    }

    @Override
    public String getCalendarId() {
        return calendarId;
    }

    public String getCopyright() {
        return copyright;
    }

    @Override
    public int getCount() {
        // The install count is reported as the item count; an absent value gives 0.
        return (subscriptionCnt == null) ? 0 : subscriptionCnt;
    }

    @Override
    public ProductType getProductContentType() {
        return ProductType.valueOfSelf(productContentType);
    }

    @Override
    public String getProductDate() {
        return releaseDate;
    }

    public String getProductDescription() {
        return null;
    }

    @Override
    public String getProductIcon() {
        return productIcon;
    }

    @Override
    public String getProductBanner() {
        return null;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getProductName() {
        return productTitle;
    }

    public String getPrice() {
        return null;
    }

    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public boolean isNew() {
        return (newFlg == null) ? false : newFlg;
    }

    @Override
    public boolean isPremium() {
        return (premiumFlg == null) ? false : premiumFlg;
    }

    @Override
    public boolean isItemInfo() {
        // Unlike GroupValue, a list entry needs no action check to count as an item.
        return true;
    }

    public boolean isAllowRating() {
        // Rating permission is fixed at false, while getRating still returns the raw rating field
        // unchanged.
        return false;
    }

    @Override
    public Float getRating() {
        return rating;
    }
}
