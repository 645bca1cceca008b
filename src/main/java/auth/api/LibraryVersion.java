/*
 * Reports the firebase-auth library version, giving "-1" when the recorded version is null, empty
 * or "UNKNOWN".
 */
package auth.api;

import android.text.TextUtils;

public final class LibraryVersion {
    private static String getLibraryVersion(String libraryName) {
        String version = com.google.android.gms.common.internal.LibraryVersion.getInstance().getVersion(libraryName);
        return (TextUtils.isEmpty(version) || version.equals("UNKNOWN")) ? "-1" : version;
    }

    static String getVersion() {
        return getLibraryVersion("firebase-auth");
    }
}
