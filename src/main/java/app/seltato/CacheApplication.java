/*
 * Initializes the Universal Image Loader singleton once, when the application process starts, so
 * later ImageLoader.getInstance() calls, such as the calendar icon loads, find it configured.
 */
package app.seltato;

import android.content.Context;

import app.base.BaseApplication;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * アプリケーションクラス
 */
public class CacheApplication extends BaseApplication {
    private static final String TAG = CacheApplication.class.getSimpleName();

    private static void initImageLoader(final Context context) {
        // Uses three loader threads and caches images on disk under MD5-based file names, with a
        // cap of 50 * 1024 * 1024 = 52,428,800 bytes; LIFO order loads the most recently requested
        // image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).build())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
    }

}
