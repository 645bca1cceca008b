/*
 * Shows a cached bitmap scaled down to fit the view, sets the view's layout params to the bitmap's
 * pixel size, and can outline the image with a border. setImage installs an anonymous
 * CacheDrawable whose drawScaled does all of the drawing. When the bitmap is available, it scales
 * by the smaller of the horizontal and vertical ratios. The horizontal room comes from the
 * parent's width minus its padding when the parent is a View. When no bitmap is available, it
 * draws a translucent placeholder sized from whatever image size is known. Until a bitmap is
 * drawn, it asks for a reload on each draw, stopping after five successful requests.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.sdk_common.market.content.ColorSet;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;

import app.cache.FileBitmapCache;
import app.cache.ImageSource;

import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.util.BuildConfigReader;
import app.util.Size2;

import java.lang.ref.WeakReference;

/**
 * 画像を表示欄の大きさに合わせて縮尺表示するクラス。
 */
public class QuatefenPhotoView extends BitmapCacheView {
    /**
     * Log tag, used only for debug-build drawing failures.
     */
    private static final String TAG = QuatefenPhotoView.class.getSimpleName();

    public QuatefenPhotoView(Context context) {
        super(context);
    }

    public QuatefenPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 枠に色を付ける。
     */
    private void drawBorder(Canvas canvas, Paint paint, RectF rect, DimensionConverter density) {
        // With no canvas, paint or rectangle, nothing is drawn. The density converter is not
        // checked.
        if(canvas == null || paint == null || rect == null) {
            return ;
        }

        ThemeController controller = ThemeManager.getInstance().getController();
        controller.getPalette();
        ColorSet colors = controller.getTheme();
        // The border colour blends the theme title and background colours with equal weights of 1
        // and 1.
        paint.setColor(CalendarColors.blendWeighted(colors.title_color, colors.back_color, 1, 1));

        // 枠線を描画する。
        Pair<Float, Float> tl = new Pair<Float, Float>(rect.left , rect.top);
        Pair<Float, Float> tr = new Pair<Float, Float>(rect.right, rect.top);
        Pair<Float, Float> bl = new Pair<Float, Float>(rect.left , rect.bottom);
        Pair<Float, Float> br = new Pair<Float, Float>(rect.right, rect.bottom);
        // Each line is drawn half a stroke width inside the rectangle's edge, so the whole stroke
        // stays within the image area. For example, if dpToPx(1) gives 2 px, the offset sw is 1.
        paint.setStrokeWidth(density.dpToPx(1));
        float sw = paint.getStrokeWidth() / 2f;
        // These two calls draw the top and bottom edges. The next two draw the left and right
        // edges, which are also shortened by sw at both ends.
        canvas.drawLine(tl.first , tl.second + sw, tr.first, tr.second + sw, paint);
        canvas.drawLine(bl.first , bl.second - sw, br.first, br.second - sw, paint);

        canvas.drawLine(tl.first + sw, tl.second + sw, bl.first + sw, bl.second - sw, paint);
        canvas.drawLine(tr.first - sw, tr.second + sw, br.first - sw, br.second - sw, paint);
    }

    /**
     * レイアウトサイズを設定する。
     */
    private void applyLayoutSize(int width, int height) {
        // Nothing happens when the view has no layout params yet. New params are applied only when
        // the size actually changes, because drawScaled calls this on every draw and
        // setLayoutParams requests a new layout.
        ViewGroup.LayoutParams layout = getLayoutParams();
        if(layout != null) {
            if(layout.width != width || layout.height != height) {
                layout.width = width;
                layout.height = height;
                setLayoutParams(layout);
            }
        }
    }

    /**
     * The border flag is captured by the drawable, so changing it means calling setImage again.
     * Each call creates a new drawable whose reload counter starts at zero.
     */
    public void setImage(ImageSource group, ImageSource.ImageItem item, android.graphics.Bitmap.Config config, final boolean border) {
        // 一旦クリアしてから新しいDrawableを設定する
        setImageDrawable(null);

        // The drawable holds the view through a weak reference and uses the shared FileBitmapCache
        // instance together with the given group, item and bitmap config.
        setImageDrawable(new CacheDrawable(new WeakReference<View>(this), FileBitmapCache.getInstance(), group, item, config) {
            private RectF r = new RectF();
            private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            private DimensionConverter density = new DimensionConverter(QuatefenPhotoView.this.getContext());
            // Counts reload requests that scheduleLoad accepted for this drawable. It is capped at
            // five.
            private int tryLoadBitmapCount = 0;

            @Override
            protected void drawScaled(Canvas canvas, Matrix matrix, Paint paint, Rect bounds) {
                // If the view is gone or is not a QuatefenPhotoView, this returns without drawing
                // and without scheduling a reload.
                View v = getView();
                if(!(v instanceof QuatefenPhotoView)) {
                    return ;
                }

                Bitmap bitmap = loadBitmap();
                if(bitmap != null && !bitmap.isRecycled()) {
                    QuatefenPhotoView quatefenImageView = (QuatefenPhotoView) v;

                    // サイズ更新
                    quatefenImageView.applyLayoutSize(bitmap.getWidth(), bitmap.getHeight());

                    Rect b = getBounds();

                    // 表示欄サイズに拡大縮小する
                    int w = b.width();
                    // w starts as the drawable's bounds width and may be replaced by the parent's
                    // content width. h always comes from the bounds.
                    int h = b.height();
                    try {
                        if(QuatefenPhotoView.this.getParent() instanceof View) {
                            // 親Viewのパディング分を考慮して縮尺する
                            View container = (View) QuatefenPhotoView.this.getParent();
                            int lp = container.getPaddingLeft();
                            int rp = container.getPaddingRight();
                            w = container.getWidth() - (lp + rp);
                        }

                        float sx = w / (float) bitmap.getWidth();
                        float sy = h / (float) bitmap.getHeight();
                        // Taking the smaller ratio fits the whole bitmap. For example, with room
                        // of 300x400 and a 600x400 bitmap, sx = 0.5 and sy = 1.0, so the scale is
                        // 0.5 and the image is drawn at 300x200.
                        float scale = Math.min(sx, sy);
                        matrix.reset();
                        matrix.postScale(scale, scale);
                        canvas.drawBitmap(bitmap, matrix, paint);

                        // w and h become the drawn size, so the border matches the visible image.
                        // If drawing threw before this point, the earlier w and h are kept.
                        w = Math.round(bitmap.getWidth() * scale);
                        h = Math.round(bitmap.getHeight() * scale);
                    } catch (Throwable t) {
                        if(BuildConfigReader.DEBUG) {
                            Log.d(TAG, String.format("Failed to drawBitmap. (group : %s, itemId : %s)", getGroup().value(), getItemId()), t);
                        }
                    }

                    // 枠を描画する
                    if(border) {
                        // The border rectangle starts at the origin, because the bitmap is drawn
                        // from the top-left corner without any translation.
                        r.set(0, 0, w, h);
                        quatefenImageView.drawBorder(canvas, this.paint, this.r, density);
                    }
                    // Once a bitmap has been drawn, the method returns before the reload step, so
                    // no further loads are scheduled.
                    return ;
                } else {
                    // キャッシュが読み込めない時にもサイズを含むイメージを引き継ぐ
                    Size2 size = getImageSize();
                    // The drawable's known image size is used first. The item's own width and
                    // height are used only when that size is null and the item is a FileImageItem.
                    ImageSource.ImageItem id = getItemId();
                    // If neither size source is available, no placeholder is drawn, but a reload
                    // can still be scheduled below.
                    if(size != null || id instanceof ImageSource.FileImageItem) {
                        int w = size != null ? size.getWidth() : ((ImageSource.FileImageItem) id).getWidth();
                        int h = size != null ? size.getHeight() : ((ImageSource.FileImageItem) id).getHeight();

                        // サイズ更新
                        ((QuatefenPhotoView) v).applyLayoutSize(w, h);

                        // 暫定的なロード中イメージを作成する
                        ColorSet colors = ThemeManager.getInstance().getController().getPalette().getTheme();
                        // The placeholder is a fill at alpha 24, followed by an outline at alpha
                        // 64 of the theme title colour. The outline is inset by half a stroke on
                        // each side so it stays inside the image area.
                        r.set(0, 0, w, h);
                        this.paint.setColor(CalendarColors.withAlpha(colors.title_color, 24));
                        this.paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(r, this.paint);
                        this.paint.setStrokeWidth(density.dpToPx(1));
                        float sw = this.paint.getStrokeWidth() / 2f;
                        r.left   += sw;
                        r.right  -= sw;
                        r.top    += sw;
                        r.bottom -= sw;
                        this.paint.setColor(CalendarColors.withAlpha(colors.title_color, 64));
                        this.paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(r, this.paint);
                    }
                }
                // A reload is requested on each draw that has no bitmap, up to five times. A
                // refused scheduleLoad call does not use up an attempt.
                if(tryLoadBitmapCount < 5) {
                    if(scheduleLoad()) {
                        tryLoadBitmapCount++;
                    }
                }
            }
        });
    }
}
