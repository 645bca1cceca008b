// Stand-in for Firebase Cloud Storage's StorageReference (com.google.firebase:firebase-storage,
// an outside service that is not rebuilt here): names one stored object by its path.
package com.google.firebase.storage;

public final class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
