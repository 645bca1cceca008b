/*
 * Binds one ranking entry read from JSON and presents it through the EventItemInfo accessors.
 * Jackson fills the public fields directly and skips keys it does not know. The getters map those
 * fields onto the interface: productTitle is returned as the product name, releaseDate as the
 * product date, and the two integer codes become ProductType and PurchaseType through their
 * valueOfSelf methods. A ranking entry has no banner, description or price, so those getters
 * return null.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import app.event.model.EventItemInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import types2.ProductType;
import types2.PurchaseType;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RankingValue implements EventItemInfo, Serializable {
    /** プロダクト名 */
    public String productTitle;
    /** アイコン画像URL */
    public String productIcon;
    /** 提供者名 */
    public String providerName;
    /** 提供者アイコン */
    public String providerIcon;
    /** プロダクトID */
    public String productId;
    /** プロダクトコンテンツタイプ */
    public Integer productContentType;
    public String cid;
    /** 登録数 */
    public Integer subscriptionCnt;
    /** 評価 */
    public Float rating;
    /** 著作権表記 */
    public String copyright;
    /** プレミアムフラグ */
    public Boolean premiumFlg;
    /** 課金情報 */
    public Integer billinginfo;
    /** 公開日時 */
    public String releaseDate;
    /** 有効期限 */
    public String expirationDate;
    /** 提供者ID */
    public String providerId;

    public String calendarId;
    public Boolean newFlg;

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public ProductType getProductContentType() {
        // The raw code, null included, goes straight to ProductType.valueOfSelf, so what comes
        // back for a missing or unknown code depends entirely on that method.
        return ProductType.valueOfSelf(productContentType);
    }

    @Override
    public String getCID() {
        return cid;
    }

    @Override
    public String getCalendarId() {
        return calendarId;
    }

    @Override
    public String getProductIcon() {
        return productIcon;
    }

    @Override
    public String getProductName() {
        return productTitle;
    }

    @Override
    public String getProductDate() {
        return releaseDate;
    }

    @Override
    public String getProductBanner() {
        return null;
    }

    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    public String getProductDescription() {
        return null;
    }

    public String getPrice() {
        return null;
    }

    @Override
    public Float getRating() {
        return rating;
    }

    /**
     * Returns false whatever rating holds, so a rating value does not by itself make rating
     * allowed.
     */
    public boolean isAllowRating() {
        return false;
    }

    public String getCopyright() {
        return copyright;
    }

    @Override
    public boolean isPremium() {
        // A missing premiumFlg reads as false; returning the Boolean unchecked would throw on
        // unboxing when the key was absent.
        return premiumFlg != null ? premiumFlg : false;
    }

    public PurchaseType getBillinginfo() {
        // Like the content type, the billing code is handed to PurchaseType.valueOfSelf as is.
        return PurchaseType.valueOfSelf(billinginfo);
    }

    @Override
    public boolean isNew() {
        return newFlg != null ? newFlg : false;
    }

    @Override
    public boolean isItemInfo() {
        // Every ranking entry reports itself as an item, unlike RecommendValue, which decides this
        // from its action.
        return true;
    }

    @Override
    public int getCount() {
        // subscriptionCnt serves as the count, and an absent value gives 0 instead of an unboxing
        // failure.
        return subscriptionCnt != null ? subscriptionCnt : 0;
    }
}
