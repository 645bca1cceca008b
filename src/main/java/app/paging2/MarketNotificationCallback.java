/*
 * Asks to show a market notification under the given key.
 */
package app.paging2;

import com.quatefen.open.market.ViewMarketNotification;

public interface MarketNotificationCallback {
    void showMarketNotification(String key, ViewMarketNotification notification);
}
