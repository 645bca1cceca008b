/*
 * Read-only accessors for an event item's product data: flags, product and calendar identifiers,
 * display strings, a count and a boxed rating.
 */
package app.event.model;

import types2.ProductType;

public interface EventItemInfo {
    boolean isItemInfo();

    boolean isPremium();

    boolean isNew();

    ProductType getProductContentType();

    String getProductId();
    String getCID();

    String getCalendarId();

    String getProviderName();

    String getProductIcon();

    String getProductBanner();
    String getProductName();
    String getProductDate();
    int getCount();

    Float getRating();
}
