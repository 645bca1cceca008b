package app.seltato;

import android.content.Context;

import app.base.BaseApplication;
import app.hash.Md5Hasher;
import app.imageloader.queue.QueueOrder;
import app.imageloader.task.ImageLoader;
import app.imageloader.task.ImageLoaderConfig;

/**
 * アプリケーションクラス
 */
public class CacheApplication extends BaseApplication {
    private static final String TAG = CacheApplication.class.getSimpleName();

    /**
     * Must run before any ImageLoader use. The disk cache is 50 * 1024 * 1024 = 52428800 bytes,
     * files are named by MD5, there are three threads, and the newest queued request is processed
     * first.
     */
    private static void initImageLoader(final Context context) {
        ImageLoaderConfig config = new ImageLoaderConfig.Builder(context)
                .threadPoolSize(3)
                .cacheOnDisk()
                .fileNameGenerator(new Md5Hasher())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueOrder.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
    }

}
