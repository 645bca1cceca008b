package com.quatefen.sdk_common.http.data.market.detail;

import java.io.Serializable;

import app.event.model.EventItemInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import types2.ItemKind;
import types2.ProductType;
import types2.PurchaseType;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecommendValue implements EventItemInfo, Serializable {
    public String iconImage;
    public String providerName;
    public String providerIcon;
    public String providerId;
    public String recommendationTitle;
    public String recommendationId;
    public Action action;
    public Integer productContentType;
    public String cid;
    public String bannerImage;
    public Integer itemCount;
    public String price;
    public Float rating;
    public String itemUpdate;
    public Boolean premiumFlg;

    public String calendarId;
    public Boolean newFlg;

    @Override
    public String getProductId() {
        // Checked first so that an entry without an action gives a null id instead of a
        // NullPointerException on action.type.
        if (action == null) {
            return null;
        }
        // ITEM is the receiver, so a null from valueOfSelf simply compares unequal. A type mapping
        // to any other kind returns null here even when action.value is set.
        if (!ItemKind.ITEM.equals(ItemKind.valueOfSelf(action.type))) {
            return null;
        }
        return action.value;
    }

    @Override
    public ProductType getProductContentType() {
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
        return iconImage;
    }

    @Override
    public String getProductName() {
        return recommendationTitle;
    }

    @Override
    public String getProductDate() {
        return itemUpdate;
    }

    @Override
    public String getProductBanner() {
        return bannerImage;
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
        return price;
    }

    @Override
    public Float getRating() {
        return rating;
    }

    public boolean isAllowRating() {
        return false;
    }

    public String getCopyright() {
        return null;
    }

    @Override
    public boolean isPremium() {
        // An absent premiumFlg counts as false rather than failing on unboxing.
        return premiumFlg != null ? premiumFlg : false;
    }

    public PurchaseType getBillinginfo() {
        return null;
    }

    @Override
    public boolean isNew() {
        return newFlg != null ? newFlg : false;
    }

    @Override
    public boolean isItemInfo() {
        // Uses the same test as getProductId, so true here means getProductId returns
        // action.value.
        return action != null && ItemKind.ITEM.equals(ItemKind.valueOfSelf(action.type));
    }

    @Override
    public int getCount() {
        // itemCount feeds the count, with a missing value read as 0.
        return itemCount != null ? itemCount : 0;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Action implements Serializable {
        public String type;
        public String value;
    }
}
