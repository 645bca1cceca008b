package product;

import com.quatefen.sdk_db.QuatefenContract;

import android.text.TextUtils;

import app.theme.ThemeInfo;

/**
 * A preset theme bundled with the app (res/raw/preset_themes): its product id and the path of its
 * files. It has no backing calendar; the name falls back to the product id.
 */
public class ThemeProductInfo implements ThemeInfo {
    public final String productId;
    public final String path;

    public ThemeProductInfo(String productId, String path) {
        this.productId = productId;
        this.path = path;
    }

    public static ThemeProductInfo create(String productId, String path) {
        return new ThemeProductInfo(productId, path);
    }

    /** True when the theme is non-null and its product id equals a non-empty id. */
    public static boolean matchesId(ThemeProductInfo theme, String productId) {
        return theme != null && !TextUtils.isEmpty(productId) && productId.equals(theme.productId);
    }

    @Override
    public QuatefenContract.Calendar getCalendar() {
        return null;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getName() {
        return productId;
    }

    @Override
    public String getUrl() {
        return path;
    }
}
