/*
 * String-keyed bitmap store supporting put, lookup, removal and listing of keys.
 */
package imagecache;

import android.graphics.Bitmap;

import java.util.Collection;

public interface BitmapCache {
    boolean put(String key, Bitmap value);
    Bitmap get(String key);
    Bitmap remove(String key);
    Collection<String> keys();
}
