package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import app.event.model.EventItemInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import types2.ItemKind;
import types2.ProductType;
import types2.PurchaseType;

/**
 * 商品詳細API グループ情報のレスポンス詳細データ構造
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupValue implements EventItemInfo, Serializable{

    /** グループID */
    public String  groupsId;
    /** グループ名 */
    public String  groupsTitle;     
    /** 登録グループの商品数 */
    public Integer itemCount;       
    /** 更新日時 */
    public String  itemUpdate;      
    /** アイコンURL */
    public String  iconImage;       
    /** バナーURL */
    public String  bannerImage;     
    /** New表示 */
    public Boolean newFlg;          
    /** 有料商品の場合：料金 */
    public String  price;           
    /** プレミアムか否か */    
    public Boolean premiumFlg;   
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
    /** 画面遷移 */    
    public Action  action;          

    @Override
    public boolean isNew() {
        // A newFlg missing from the JSON reads as false.
        return (newFlg == null) ? false : newFlg;
    }

    @Override
    public boolean isPremium() {
        return (premiumFlg == null) ? false : premiumFlg;
    }

    @Override
    public int getCount() {
        // An absent itemCount gives 0.
        return (itemCount == null) ? 0 : itemCount;
    }

    @Override
    public boolean isItemInfo() {
        // True only for an action whose type ItemKind.valueOfSelf maps to ITEM; getProductId
        // applies the same test, so the two always agree.
        return (action != null
                && ItemKind.ITEM.equals(ItemKind.valueOfSelf(action.type)));
    }
    
    @Override
    public String getCalendarId() {
        return calendarId;
    }

    public PurchaseType getBillinginfo() {
        return null;
    }

    @Override
    public String getCID() {
        return null;
    }

    public String getCopyright() {
        return null;
    }

    @Override
    public ProductType getProductContentType() {
        // The raw code, possibly null, is passed unchanged to ProductType.valueOfSelf.
        return ProductType.valueOfSelf(productContentType);
    }

    @Override
    public String getProductDate() {
        // The group's item update time is reported as its product date.
        return itemUpdate;
    }

    public String getProductDescription() {
        return null;
    }

    @Override
    public String getProductIcon() {
        return iconImage;
    }

    @Override
    public String getProductBanner() {
        return bannerImage;
    }

    @Override
    public String getProductId() {
        // action.value is exposed as the product ID only for item-type actions; an action of any
        // other kind yields null even when value is set. For an ITEM action with value "abc", the
        // result is "abc".
        if(action == null){
            return null;
        }else if(!ItemKind.ITEM.equals(ItemKind.valueOfSelf(action.type))){
            return null;
        }
        return action.value;
    }

    @Override
    public String getProductName() {
        return groupsTitle;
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
        return false;
    }
    
    @Override
    public Float getRating() {
        return rating;
    }

    /** 画面遷移先 */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Action implements Serializable {

        public String type;     /* 画面遷移先種別             */
        public String value;    /* 画面遷移先の商品IDなど */

    }
}
