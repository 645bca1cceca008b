package settings;

import com.google.firebase.storage.FirebaseStorage;

/**
 * Where the app's icon images (event calendar banners ...) are stored.
 */
public final class IconType {

    private IconType() {
    }

    /** The storage that icon paths are read from. */
    public static FirebaseStorage current() {
        return FirebaseStorage.getInstance();
    }
}
