/*
 * Draws one fixed drawable resource through the shared MemoryBitmapCache and sizes the view so the
 * image fills the given width at its own aspect ratio. cacheAdBitmap decodes the resource only
 * when the cache has no entry. onDraw registers the cached bitmap with loadImage once, and
 * onMeasure turns the bitmap's proportions into an exact height.
 */
package com.quatefen.open.view.sidemenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.view.BitmapCacheView;

import app.cache.ImageSource;
import app.cache.MemoryBitmapCache;

/**
 * Jorte広告を表示するビュー
 */
public class QuatefenAdView extends BitmapCacheView {

    private final int adResId = R.drawable._proto_quatefen_ad;
    private final ImageSource cacheCategory = ImageSource.QUATEFEN_RES;
    private final ImageSource.ImageItem cacheKey = new ImageSource.ResourceImageKey(R.drawable._proto_quatefen_ad);
    /**
     * Stays null until the first onDraw that finds the bitmap in the cache, then stays true, so
     * loadImage runs at most once.
     */
    private Boolean registered = null;

    public QuatefenAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void cacheAdBitmap() {
        // A decode that fails or returns a recycled bitmap leaves the cache empty, and the next
        // call tries again.
        Bitmap bitmap = MemoryBitmapCache.getInstance().peekBitmap(cacheCategory, cacheKey);
        if(bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), adResId);
            if(bitmap != null && !bitmap.isRecycled()) {
                MemoryBitmapCache.getInstance().putBitmap(cacheCategory, cacheKey, bitmap);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        cacheAdBitmap();
        // When decoding fails, registration is retried on each draw.
        if(registered == null) {
            Bitmap bitmap = MemoryBitmapCache.getInstance().peekBitmap(cacheCategory, cacheKey);
            if(bitmap != null) {
                loadImage(MemoryBitmapCache.getInstance(), cacheCategory, cacheKey);
                registered = true;
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = heightMeasureSpec;
        // With zero width, or no bitmap, the parent's height spec is passed through unchanged.
        if(w > 0) {
            try {
                cacheAdBitmap();
                Bitmap bitmap = MemoryBitmapCache.getInstance().peekBitmap(cacheCategory, cacheKey);
                if(bitmap != null) {
                    // ビットマップの比率でリサイズする
                    int intrinsicWidth = bitmap.getWidth();
                    int intrinsicHeight = bitmap.getHeight();
                    // Example: a 1080×360 bitmap measured at width 540 scales by 0.5, so the
                    // height becomes exactly 180.
                    int scaledHeight = Math.round(intrinsicHeight * ((float)w / intrinsicWidth));

                    h = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
                }
            } catch (Throwable e) {
                // The view is measured with the original height spec before the error is rethrown.
                super.onMeasure(widthMeasureSpec, h);
                throw e;
            }
        }
        super.onMeasure(widthMeasureSpec, h);
    }
}
