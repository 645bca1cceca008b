/*
 * A theme's origin: its calendar, product id, display name and download URL.
 */
package app.theme;

import com.quatefen.sdk_db.QuatefenContract;

public interface ThemeInfo {

    QuatefenContract.Calendar getCalendar();

    String getProductId();
    String getName();
    String getUrl();

}
