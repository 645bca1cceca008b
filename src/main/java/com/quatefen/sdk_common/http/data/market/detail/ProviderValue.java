/*
 * Maps a product entry from a provider's product list onto EventItemInfo, carrying only an ID,
 * title, icon, rating and content type. Every other getter returns a fixed null, false or 0, so
 * callers get no provider, date, price, billing or count data from it. It reports itself as not an
 * item, unlike ProductListValue and ProductValue, even though it exposes a product ID.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import app.event.model.EventItemInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import types2.ProductType;
import types2.PurchaseType;

/**
 * 商品詳細API 事業者の商品情報のレスポンス詳細データ構造
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProviderValue implements EventItemInfo, Serializable{

    /** 商品ID */
    public String  productId;
    /** タイトル */
    public String  productTitle;
    /** アイコンURL */
    public String  productIcon;
    /** 評価値 */
    public Float   rating;
    /** カスタム商品コンテンツ区分 */
    public Integer productContentType;

    public PurchaseType getBillinginfo() {
        return null;
    }

    @Override
    public String getCID() {
        return null;
    }

    @Override
    public String getCalendarId() {
        return null;
    }

    public String getCopyright() {
        return null;
    }

    @Override
    public int getCount() {
        // No count is carried, so 0 is returned rather than a value from JSON.
        return 0;
    }

    @Override
    public ProductType getProductContentType() {
        return ProductType.valueOfSelf(productContentType);
    }

    @Override
    public String getProductDate() {
        return null;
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
        return null;
    }

    @Override
    public String getProviderName() {
        return null;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public boolean isItemInfo() {
        // Fixed false whatever productId holds.
        return false;
    }

    public boolean isAllowRating() {
        return false;
    }

    @Override
    public Float getRating() {
        // Unlike ProductValue, the rating is returned with no permission check, even though
        // isAllowRating is false.
        return rating;
    }
}
