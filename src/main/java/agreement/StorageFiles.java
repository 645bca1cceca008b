/*
 * Exposes a calendar's image storage, identified by a long cacheKey, as both a FileProvider and an
 * ImageFileSource. Each getter asks CalendarImageFiles to resolve a path from the held application
 * context and the key.
 */
package agreement;

import android.content.Context;

import app.theme.FileProvider;
import app.theme.ImageFileSource;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * ストレージのアクセスを行うクラス
 */
public class StorageFiles implements FileProvider, ImageFileSource {

    /** アプリのContext */
    private final WeakReference<Context> contextRef;
    /** データを識別するキー */
    private final long cacheKey;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param cacheKey 識別キー
     */
    public StorageFiles(Context context, long cacheKey) {
        // Only the application context is kept, and weakly, so the Activity passed in is not
        // retained. A null context fails here with NullPointerException.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.cacheKey = cacheKey;
    }

    @Override
    public File getCoverFile() {
        return CalendarImageFiles.getExternalCoverImage(getContext(), cacheKey);
    }

    @Override
    public File getBackgroundFile() {
        return CalendarImageFiles.getExternalBackgroundImage(getContext(), cacheKey);
    }

    @Override
    public File getFile() {
        // The child name "/package" resolves to an entry named "package" inside the entry
        // directory, not to a file at the filesystem root.
        return new File(CalendarImageFiles.getExternalEntryDir(getContext(), cacheKey), "/package");
    }

    /**
     * アプリのコンテキストを取得
     */
    protected Context getContext() {
        // This can return null once the context has been collected, and that null is handed to
        // CalendarImageFiles.
        return contextRef.get();
    }
}
