// Stand-in for the monetization (ad) banner rows that the data list mixes in between its items
// (an ad service, not rebuilt here): no list item is ever a banner and no banner view types are
// added.
package banner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class BannerManager {

    private static final BannerManager INSTANCE = new BannerManager();

    private BannerManager() {
    }

    public static BannerManager getInstance() {
        return INSTANCE;
    }

    /** No row is a banner without the ad service. */
    public boolean isBannerItem(Object item) {
        return false;
    }

    /** Number of extra view types the banners need: none. */
    public int getViewTypeCount() {
        return 0;
    }

    public int getViewTypeOffset(Object item) {
        return 0;
    }

    /** Never reached, since isBannerItem is always false; gives no view. */
    public View createView(LayoutInflater inflater, ViewGroup parent, Object item, View.OnClickListener onClose) {
        return null;
    }
}
