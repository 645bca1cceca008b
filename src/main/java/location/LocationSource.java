/*
 * Declares one source from which callers obtain an Android Location.
 */
package location;

import android.location.Location;

/**
 * ロケーションソース
 */
public interface LocationSource {
    Location getLocation();
}
