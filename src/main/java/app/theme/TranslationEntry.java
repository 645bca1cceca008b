/*
 * Links a style-list key to the bundle id used for translation and to the file entry returned by
 * findResource.
 */
package app.theme;

import android.text.TextUtils;

public class TranslationEntry {
    private final String key;
    private final String bundleId;
    private final FileEntry source;

    public TranslationEntry(String key, String bundleId, FileEntry source) {
        this.key = key;
        this.bundleId = bundleId;
        this.source = source;
    }

    public String getBundleId() {
        return this.bundleId;
    }

    public String getKey() {
        return this.key;
    }

    public FileEntry getSource() {
        return this.source;
    }

    public boolean isValid() {
        // Requires a non-null source; validity also needs a non-empty key and bundle id and a
        // source file that exists.
        return !TextUtils.isEmpty(this.key) && !TextUtils.isEmpty(this.bundleId) && this.source.exists();
    }
}
