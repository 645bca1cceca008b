/*
 * Gives the on-disk location of one preset's package file under a base directory shared by all
 * instances. The base is quatefen/preset/res inside the external files directory when
 * ExifConfig.enabled is true, and inside the internal files directory otherwise. It is computed on
 * first use and cached statically, so a later change to ExifConfig.enabled does not move it.
 */
package agreement;

import android.content.Context;
import android.net.Uri;

import app.theme.FileProvider;
import app.util.ExifConfig;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * プリセットのリソースを保存するディレクトリ
 */
public class PresetResourceFiles implements FileProvider {
    private static File cacheDir;

    /**
     * If this reference is cleared before the first getCacheDir, the context there is null and the
     * call throws NullPointerException.
     */
    private final WeakReference<Context> contextRef;
    private final String presetId;
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param presetId プリセットID
     */
    public PresetResourceFiles(Context context, String presetId) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.presetId = presetId;
    }
    /**
     * キャッシュディレクトリ
     * @return キャッシュディレクトリ
     */
    public File getCacheDir() {
        if (cacheDir == null ) {
            // Locks on ContentStorage.class, so this waits on any other code holding that same
            // lock.
            synchronized (ContentStorage.class) {
                if (cacheDir == null) {
                    Context context = getContext();
                    File dir;
                    if(ExifConfig.enabled) {
                        // getExternalFilesDir returns null when external storage is unavailable;
                        // new File with a null parent then gives the relative path
                        // quatefen/preset/res.
                        dir = context.getExternalFilesDir(null);
                    } else {
                        dir = context.getFilesDir();
                    }
                    cacheDir = new File(dir, "quatefen/preset/res");
                }
            }
        }
        return cacheDir;
    }

    /**
     * コンテキストを取得します。
     *
     * @return コンテキスト
     */
    protected Context getContext() {
        return contextRef.get();
    }

    @Override
    public File getFile() {
        // Uri.encode escapes slashes and other reserved characters, so id "x" gives base/x/package
        // while id "a/b" becomes the single folder a%2Fb.
        return new File(getCacheDir(), "/" + Uri.encode(presetId) + "/package");
    }

}
