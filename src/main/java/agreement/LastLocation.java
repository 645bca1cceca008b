/*
 * Holds one process-wide instance, created lazily through the holder class, that keeps the most
 * recently set Location, which is null until setLocation is called.
 */
package agreement;

import android.location.Location;

/**
 * 最後に取得した位置情報について保持します。
 */
public class LastLocation {

    private Location location = null;

    public static LastLocation getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final LastLocation INSTANCE = new LastLocation();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
