package app.market.ui;

import android.content.Context;
import android.text.TextUtils;

import app.event.model.EventItemInfo;

/**
 * The two lines of text shown under a product's name: who offers it, then its date. Each is null
 * when the product has none, so the caller can hide the line.
 */
public class ProductTexts {

    /** 提供元 */
    public static String getFirstLine(Context context, EventItemInfo product) {
        return product == null || TextUtils.isEmpty(product.getProviderName()) ? null : product.getProviderName();
    }

    /** 日付 */
    public static String getSecondLine(Context context, EventItemInfo product) {
        return product == null || TextUtils.isEmpty(product.getProductDate()) ? null : product.getProductDate();
    }
}
