// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage, an outside service
// that is not rebuilt here): hands out references to storage paths; nothing is downloaded.
package com.google.firebase.storage;

public final class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    /** The one shared instance. */
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** A reference to the object stored under the given path. */
    public StorageReference getReference(String path) {
        return new StorageReference(path);
    }
}
