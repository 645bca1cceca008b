package auth.api;

import android.text.TextUtils;

import common.VersionRegistry;

public final class LibraryVersion {
    private static String getLibraryVersion(String libraryName) {
        String version = VersionRegistry.getInstance().getVersion(libraryName);
        // TextUtils.isEmpty covers null, so null, "" and "UNKNOWN" all become "-1".
        return (TextUtils.isEmpty(version) || version.equals("UNKNOWN")) ? "-1" : version;
    }

    static String getVersion() {
        return getLibraryVersion("firebase-auth");
    }
}
