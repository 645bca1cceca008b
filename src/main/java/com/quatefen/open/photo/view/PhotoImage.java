/*
 * Represents one photo page. It resolves a PhotoItem to a cache key, gets the bitmap from the
 * shared FileBitmapCache or through ImageLoader, and draws it through its own
 * PhotoZoomController's matrix. loadBitmap runs on every draw and size query; when nothing is
 * cached it starts an asynchronous load only if the loading flag is clear. The load's callbacks
 * post PhotoEvents to the EventLoop so the view can redraw. A failed load switches the source to
 * an error drawable, and the loading and failed flags are guarded by this object's lock because
 * loader callbacks change them.
 */
package com.quatefen.open.photo.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.agenda.R;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.define.PhotoItemWithAuth;
import com.quatefen.sdk_common.download.UriWithAuth;

import java.io.File;
import java.lang.ref.WeakReference;

import app.astro.ImageLoader;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.util.BuildConfigReader;

/**
 * 写真を意味するオブジェクト。
 * 必要に応じた読み込みやリサイズ、などを担う。
 */
public class PhotoImage extends BaseScene {
    private final PhotoItem item;

    private PhotoZoomController zoomController;
    private float baseScale;
    private ImageSource sourceType = null;
    /**
     * prepareSource sets these lazily, and a failure replaces them with the error drawable key;
     * together they form the key for the cache and the loader.
     */
    private ImageSource.ImageItem imageSource = null;
    private Paint paint;
    private Matrix matrix;
    /**
     * Set while a loader request is outstanding so repeated draws do not start duplicate requests;
     * cleared by onLoadingFinished or a decode failure.
     */
    private boolean loading = false;
    /**
     * Set on abort or decode failure; the next loadBitmap then swaps in the error drawable.
     */
    private boolean failed = false;

    public PhotoImage(EventLoop queue, Size2 size, PhotoItem item, float baseScale, int position) {
        this.item = item;
        // queue and size are fields inherited from BaseScene. The zoom controller shares the same
        // size object and receives the position, which PanTracker checks before treating the left
        // edge as overscroll.
        this.queue = queue;
        this.size = size;
        this.baseScale = baseScale;
        this.matrix = new Matrix();
        this.zoomController = new PhotoZoomController(this, size, position);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }


    /**
     * 写真を読み込む。他スレッドで初回のハードロードがされている場合はnullが返る。
     */
    private Bitmap loadBitmap() {
        if(item == null || (TextUtils.isEmpty(item.sourceUrl) && TextUtils.isEmpty(item.sourceName))) {
            return null;
        }
        int width = Math.round(size.getWidth());
        int height = Math.round(size.getHeight());
        // A view that has not been laid out yet has zero size, so no load is requested until it
        // has one.
        if(width <= 0 || height <= 0) {
            return null;
        }
        // Switches to the error drawable only once. The check is repeated under the lock so two
        // threads cannot both replace the source. From then on, lookups use the QUATEFEN_RES cache
        // entry.
        if(isFailed() && !(imageSource instanceof ImageSource.ResourceImageKey)) {

            synchronized (this) {
                if (!(imageSource instanceof ImageSource.ResourceImageKey)) {
                    imageSource = new ImageSource.ResourceImageKey(R.drawable.ic_error);
                    sourceType = ImageSource.QUATEFEN_RES;
                }
            }
        }

        // Runs after the failure swap, so an error key, whose type is already set, skips the lazy
        // setup; only file items get their requested size updated.
        prepareSource(width, height);
        FileBitmapCache cacheManager = FileBitmapCache.getInstance();
        final Bitmap oldBitmap = cacheManager.peekBitmap(sourceType, imageSource);
        // A cached, live bitmap is returned without touching the loader, so steady-state draws
        // cost only a cache lookup.
        if(oldBitmap != null && !oldBitmap.isRecycled()) {
            return oldBitmap;
        } else {
            if(isLoading()) {
                // すでにキャッシュ生成処理が実行中のため終了する。
                return null;
            }
            // Set before dispatching, so a draw that arrives while the request is pending returns
            // null instead of issuing a second request.
            setLoading(true);
            final PhotoItem photoItem = this.item;
            // Weak references keep a pending request from holding this image or its event loop
            // alive; once they are cleared, the callbacks do nothing.
            final WeakReference<EventLoop> eventLoopRef = new WeakReference<EventLoop>(this.queue);
            final WeakReference<PhotoImage> imageRef = new WeakReference<PhotoImage>(this);
            // Translates loader callbacks into events. Failure, duplicate start, cancel,
            // completion and detected change are posted to the loop. Finish clears loading, and
            // abort marks the image failed so the next loadBitmap uses the error drawable.
            class LoadCallback implements ImageLoader.DisplayListener, ImageLoader.FinishListener,
                    ImageLoader.ChangeListener, ImageLoader.AbortListener {
                @Override
                public void onLoadingStarted(ImageSource imageSource, ImageSource.ImageItem imageItem) {
                }

                @Override
                public void onLoadingFailed(ImageSource imageSource, ImageSource.ImageItem imageItem) {
                    EventLoop queue = eventLoopRef.get();
                    if (queue != null) {
                        queue.post(new PhotoEvents.PhotoFailedEvent(photoItem));
                    }
                }

                @Override
                public void onLoadingDuplicated(ImageSource imageSource, ImageSource.ImageItem imageItem) {
                    EventLoop queue = eventLoopRef.get();
                    if (queue != null) {
                        queue.post(new PhotoEvents.PhotoStartedEvent(photoItem));
                    }
                }

                @Override
                public void onLoadingFinished(ImageSource imageSource, ImageSource.ImageItem photoItem) {
                    PhotoImage photoImage = imageRef.get();
                    if (photoImage != null) {
                        photoImage.setLoading(false);
                    }
                }

                @Override
                public void onLoadingCancelled(ImageSource imageSource, ImageSource.ImageItem imageItem) {
                    EventLoop queue = eventLoopRef.get();
                    if (queue != null) {
                        queue.post(new PhotoEvents.PhotoCanceledEvent(photoItem));
                    }
                }

                @Override
                public void onLoadingAborted(ImageSource imageSource, ImageSource.ImageItem imageItem) {
                    PhotoImage photoImage = imageRef.get();
                    if(photoImage != null) {
                        photoImage.setFailed(true);
                    }
                }

                @Override
                public void onLoadingComplete(ImageSource imageSource, ImageSource.ImageItem imageItem) {
                    EventLoop queue = eventLoopRef.get();
                    if (queue != null) {
                        queue.post(new PhotoEvents.PhotoLoadedEvent(photoItem));
                    }
                }

                @Override
                public void onDetectedChange(ImageSource imageSource, ImageSource.ImageItem imageItem) {
                    EventLoop queue = eventLoopRef.get();
                    if (queue != null) {
                        queue.post(new PhotoEvents.PhotoLoadedEvent(photoItem));
                    }
                }
            };

            LoadCallback callback = new LoadCallback();
            try {
                if(!ImageSource.ONLINE.equals(sourceType) && cacheManager.containsValid(sourceType, imageSource)) {
                    // ローカルファイルでキャッシュが存在する画像はリロードを依頼する
                    ImageLoader.getInstance().reloadAsync(sourceType, imageSource, Bitmap.Config.ARGB_8888, callback);
                } else if (imageSource instanceof ImageSource.FileImageItem) {
                    // Items carrying an auth token are fetched with it attached; both paths
                    // request the view's pixel size.
                    if (photoItem instanceof PhotoItemWithAuth) {
                        ImageLoader.getInstance().loadAuthUriSized(
                                new UriWithAuth(
                                        ((ImageSource.FileImageItem) imageSource).getUri(),
                                        ((PhotoItemWithAuth) photoItem).authToken
                                ),
                                width, height, Bitmap.Config.ARGB_8888, true, callback);
                    } else {
                        ImageLoader.getInstance().loadUriSized(
                                ((ImageSource.FileImageItem) imageSource).getUri(),
                                width, height, Bitmap.Config.ARGB_8888, true, callback);
                    }
                } else if (imageSource instanceof ImageSource.ResourceImageKey) {
                    // Reached for the error drawable set after a failure, unless the cache already
                    // held it and it was reloaded above.
                    ImageLoader.getInstance().loadResourceSized(
                            ((ImageSource.ResourceImageKey) imageSource).getResourceId(),
                            width, height, Bitmap.Config.ARGB_8888, true, callback);
                } else {
                    if(BuildConfigReader.debug) {
                        Log.w(PhotoImage.class.getSimpleName(),
                                "Unknown bitmap cache item. (" + imageSource.getClass().getName() + ")");
                    }
                }
            } catch (FileBitmapCache.DecodeException e) {
                // A decode failure marks the image failed and clears loading, so the very next
                // loadBitmap switches to the error drawable and can start a new request.
                if(BuildConfigReader.debug) {
                    Log.w(PhotoImage.class.getSimpleName(),
                            "Failed to load cache image.", e);
                }
                setFailed(true);
                setLoading(false);
            }
            // The peeked bitmap here is null or recycled, and draw skips both; the image appears
            // on a later draw, after the PhotoLoadedEvent.
            return oldBitmap;
        }
    }

    /**
     *  取得画像サイズを返す。
     */
    private app.util.Size2 getImageSize() {
        if(item == null || (TextUtils.isEmpty(item.sourceUrl) && TextUtils.isEmpty(item.sourceName))) {
            return null;
        }
        int width = Math.round(size.getWidth());
        int height = Math.round(size.getHeight());
        if(width <= 0 || height <= 0) {
            return null;
        }
        prepareSource(width, height);
        FileBitmapCache cacheManager = FileBitmapCache.getInstance();
        // The cache can report dimensions without decoding. Only when it cannot does this fall
        // back to loadBitmap, which may just start a load and return null, so callers get null
        // until the image arrives.
        app.util.Size2 size = cacheManager.getBitmapSize(sourceType, imageSource);
        if(size == null) {
            Bitmap bitmap = loadBitmap();
            if(bitmap != null) {
                size = new app.util.Size2(bitmap.getWidth(), bitmap.getHeight());
            }
        }
        return size;
    }

    /**
     * These accessors use the same lock as the source swap in loadBitmap and prepareSource, so
     * flag changes made by loader callbacks are seen by later calls on other threads.
     */
    private synchronized boolean isFailed() {
        return failed;
    }

    private synchronized boolean isLoading() {
        return loading;
    }

    private synchronized void setFailed(boolean failed) {
        this.failed = failed;
    }

    private synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    private void prepareSource(int width, int height) {
        // Double-checked: the unlocked test avoids taking the lock on every draw, and the locked
        // test stops two threads from both building the source.
        if(imageSource == null || sourceType == null) {
            synchronized (this) {
                if (imageSource == null || sourceType == null) {
                    // A non-empty sourceUrl is used only when its path exists as a local file.
                    // Otherwise sourceName is used; an http URL whose path is not on disk, for
                    // example, falls back to the name.
                    if(TextUtils.isEmpty(item.sourceUrl)
                            || !new File(Uri.parse(item.sourceUrl).getPath()).exists()) {
                        imageSource = new ImageSource.FileImageItem(item.sourceName);
                    } else {
                        imageSource = new ImageSource.FileImageItem(item.sourceUrl);
                    }
                }
                // Online items use the ONLINE cache and others LOCAL_FILE, which decides whether
                // loadBitmap may reload a cached copy.
                if(imageSource instanceof ImageSource.FileImageItem) {
                    sourceType = ((ImageSource.FileImageItem) imageSource).isOnline() ?
                            ImageSource.ONLINE : ImageSource.LOCAL_FILE;
                }
            }
        }
        // The requested size is refreshed on every call, so the key always carries the current
        // view size.
        if(imageSource instanceof ImageSource.FileImageItem) {
            ((ImageSource.FileImageItem) imageSource).setSize(width, height);
        }
    }

    /**
     * 写真を描画する。
     */
    public void draw(Canvas canvas, Matrix matrix, float offsetX) {
        Bitmap bitmap = loadBitmap();
        if(bitmap != null && !bitmap.isRecycled()) {
            this.matrix.reset();
            this.matrix.set(getOrientationMatrix(bitmap));
            this.matrix.postConcat(zoomController.getDisplayMatrix());
            this.matrix.postTranslate(offsetX, 0);
            // postConcat applies each later matrix after the earlier ones. Bitmap points are
            // rotated first, then zoomed and panned, then shifted by offsetX, and finally mapped
            // by the caller's matrix.
            this.matrix.postConcat(matrix);
            canvas.drawBitmap(bitmap, this.matrix, paint);
        }
    }

    /**
     * Orientationに応じたMatrixを返す
     */
    public Matrix getOrientationMatrix(Bitmap mBitmap) {
        Matrix orientationMatrix = new Matrix();
        int orientation = getOrientation();
        // Each case rotates about the origin, then translates back into positive coordinates. For
        // 90 degrees, (x, y) maps to (h - y, x), so a w by h bitmap fills 0..h across and 0..w
        // down. Since getOrientation always returns NORMAL, only the default branch runs, giving
        // identity.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                if(mBitmap != null) {
                    orientationMatrix.preTranslate(mBitmap.getHeight(), 0);
                    orientationMatrix.preRotate(90);
                }
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                if(mBitmap != null) {
                    orientationMatrix.preTranslate(mBitmap.getWidth(), mBitmap.getHeight());
                    orientationMatrix.preRotate(180);
                }
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                if(mBitmap != null) {
                    orientationMatrix.preTranslate(0, mBitmap.getWidth());
                    orientationMatrix.preRotate(270);
                }
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                break;
        }

        return orientationMatrix;
    }

    /**
     * 画像の実際の幅（表示方向（Orientation）を考慮する）
     */
    public float getImageWidth() {
        float imageWidth = 0;
        app.util.Size2 size = getImageSize();
        if(size != null) {
            int orientation = getOrientation();
            // For the normal orientation this returns the bitmap's height, and getImageHeight
            // returns its width. fitToView and the bounds checks consistently use getImageHeight
            // as the horizontal extent. Both getters return 0 while the size is unknown.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    imageWidth = size.getWidth();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    imageWidth = size.getHeight();
                    break;
            }
        }
        return imageWidth;
    }

    /**
     * 画像の実際の高さ（表示方向（Orientation）を考慮する）
     */
    public float getImageHeight() {
        float imageHeight = 0;
        app.util.Size2 size = getImageSize();
        if(size != null) {
            int orientation = getOrientation();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    imageHeight = size.getHeight();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    imageHeight = size.getWidth();
                    break;
            }
        }
        return imageHeight;
    }

    /**
     * 常に通常の向き（ORIENTATION_NORMAL）を返す。
     */
    private int getOrientation() {
        return ExifInterface.ORIENTATION_NORMAL;
    }

    public void release() {

    }

    protected float getBaseScale() {
        return size.toAbsolute(baseScale);
    }

    public PhotoZoomController getZoomController() {
        return zoomController;
    }

    /**
     * Advances the zoom animation and fling by one step on every call, so it must be called once
     * per frame, not used as a pure query; true means another frame is needed.
     */
    public boolean isAnimating() {
        return zoomController.stepAnimation();
    }
}
