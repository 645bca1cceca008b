/*
 * Maps the full product detail onto EventItemInfo, adding images, description, price,
 * recommendation text and tags, and a nested Rating breakdown. Getters mostly pass fields through;
 * boxed flags and the install count default to false and 0, and billinginfo and productContentType
 * go through valueOfSelf. Rating is the one gated value: it is reported only when allowRating is
 * true, and then as the average held in the nested Rating.
 */
package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;
import java.util.List;

import app.event.model.EventItemInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import types2.ProductType;
import types2.PurchaseType;

/**
 * 商品詳細API 商品情報のレスポンス詳細データ構造
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProductValue implements EventItemInfo, Serializable{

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
    /** 画像URL */
    public List<String> productImg;
    /** 商品詳細 */
    public String  productDescription;
    /** インストール回数 */
    public Integer subscriptionCnt;
    /** CID */
    public String  cid;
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
    /** 金額 */
    public String price;
    /** MARKET管理者による商品のオススメ */
    public String productSave;
    /** MARKET管理者による商品のタグ */
    public List<String> productSaveIcon;
    /** 評価を許可するか否か */
    public Boolean allowRating;
    /** 評価 */
    public Rating rating;

    /** 評価 */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Rating implements Serializable {

        /** 評価回数 */
        public Float  rateCnt;
        /** 評価平均値 */
        public Float  rateValue; 
        /** 評価合計 */
        public Float  rateTotal;
        /** 星１評価 */
        public Float  rateOneCnt;
        /**
         * Each star level has a Cnt and a Total field, both Float; getRating reads neither and
         * uses only rateValue.
         */
        public Float  rateOneTotal;
        /** 星２評価 */
        public Float  rateTwoCnt;
        public Float  rateTwoTotal;
        /** 星３評価 */
        public Float  rateThreeCnt;
        public Float  rateThreeTotal;
        /** 星４評価 */
        public Float  rateFourCnt;
        public Float  rateFourTotal;
        /** 星５評価 */
        public Float  rateFiveCnt;
        public Float  rateFiveTotal;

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
    public int getCount() {
        // An absent subscriptionCnt gives 0.
        return (subscriptionCnt == null) ? 0 : subscriptionCnt;
    }

    @Override
    public boolean isItemInfo() {
        return true;
    }

    @Override
    public String getCalendarId() {
        return calendarId;
    }

    public PurchaseType getBillinginfo() {
        // The raw code is converted on each call, and a null billinginfo is passed as null to
        // PurchaseType.valueOfSelf.
        return PurchaseType.valueOfSelf(billinginfo);
    }

    @Override
    public String getCID() {
        return cid;
    }

    public String getCopyright() {
        return copyright;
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
        return productDescription;
    }

    @Override
    public String getProductIcon() {
        return productIcon;
    }

    @Override
    public String getProductBanner() {
        // Detail entries carry no banner field, so this is always null.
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
        return price;
    }

    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    public boolean isAllowRating() {
        // A null allowRating counts as not allowed.
        return (allowRating == null) ? false : allowRating;
    }
    
    @Override
    public Float getRating() {
        // Returns null unless allowRating is true and a Rating object is present; then it gives
        // rateValue, which may itself be null. With allowRating=true and rateValue=4.5 the result
        // is 4.5; with allowRating=false the same data gives null.
        return (this.allowRating != null && this.allowRating && this.rating!=null)?this.rating.rateValue:null;
    }
}
