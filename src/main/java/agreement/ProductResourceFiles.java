/*
 * Resolves where a product's resource package lives on disk. The base is quatefen/product/res in
 * the external files directory when ExifConfig.enabled is set, or in internal files otherwise,
 * followed by <productName>/package.
 */
package agreement;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

import app.theme.FileProvider;
import app.util.ExifConfig;

/**
 * アプリケーションで利用するリソースファイルの管理
 */
public class ProductResourceFiles implements FileProvider {

    /**
     * Static, so the directory is computed once from the first instance's context and shared by
     * every instance.
     */
    private static File cachedDir = null;
    private final WeakReference<Context> contextRef;
    private final String productName;

	public ProductResourceFiles(Context context, String productName) {
		this.contextRef = new WeakReference<Context>(context.getApplicationContext());
		this.productName = productName;
	}

    /**
     * アプリケーションリソースディレクトリを返す
     * ディレクトリは存在しなくてもよい
     */
    public File getResourceDir() {
        if (cachedDir == null) {
            synchronized (ContentStorage.class) {
                if (cachedDir == null) {
                	Context context = getContext();
                    File dir = ExifConfig.enabled ? context.getExternalFilesDir(null) : context.getFilesDir();
                	dir = new File(dir, "quatefen/product/res");
                	cachedDir = dir;
                }
            }
        }
        return cachedDir;
    }

    /**
     * Returns null if the weak reference has been cleared.
     */
    protected Context getContext() {
    	return contextRef.get();
    }

    @Override
    public File getFile() {
        return new File(getResourceDir(), "/" + productName + "/package");
    }

}
