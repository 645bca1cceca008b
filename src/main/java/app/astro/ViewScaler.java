/*
 * Computes one scale factor from display density, never below 1, and applies it to views. The
 * static getters save each view's original height, width, margins, padding and text size in view
 * tags on first read, so scaling again starts from the originals and does not compound. applyTo
 * hands the view tree to a ViewScalerFactory visitor, which reads those originals through these
 * getters and multiplies them by scale. fitTextSize is separate: it shrinks a font size until the
 * text fits a box.
 */
package app.astro;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.icon.EventDrawables;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;

/**
 * 画面を計測します。
 *
 */
public class ViewScaler {

    /**
     * 基準とするスケール値
     */
    public final float scale;
    /**
     * dimen 成形モジュール
     */
    public final DimensionConverter dimens;

    /**
     * scale is fixed at construction from the theme's layout converter and does not follow later
     * theme changes.
     */
    public ViewScaler() {
        this.dimens = ThemeManager.getInstance().getLayout();
        this.scale = computeScale(dimens);
    }

    /**
     * 指定したビューの領域内に文字列を収めるサイズを取得する。
     * <p>
     * 該当文字列が1文字も存在しない場合、指定したビューの領域内に文字列を収めることは不可能であるため、nullで返す。
     * </p>
     *
     * @param view 対象のビュー
     * @param originSize 領域いっぱい収めたい文字のフォントサイズ
     * @return 収めるためのフォントサイズ、収めることが不可能な場合null
     */
    public static Float fitTextSize(final TextView view, float originSize, int maxWidth, int maxHeight) {
        // A zero or negative bound returns null, as empty text does.
        if (maxWidth > 0 && maxHeight > 0) {

            CharSequence textSeq = view.getText();
            if (TextUtils.isEmpty(textSeq)) {
                // 文字列が存在しなければ収める事は不可能
                return null;
            }

            // Padding is taken off the box before measuring, so the text has to fit the content
            // area.
            int availableWidth = maxWidth - view.getPaddingLeft() - view.getPaddingRight();
            int availableHeight = maxHeight - view.getPaddingTop() - view.getPaddingBottom();
            // Height is counted as one line height per newline-separated line, and width as the
            // widest single line.
            String[] lines = textSeq.toString().split("\n");

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            paint.setTypeface(view.getTypeface());

            Float fontSize = originSize;
            // Each failed pass cuts the size by 10%, for example 20 to 18 to 16.2. If nothing
            // fits, the loop ends once the size falls below 1, and that sub-1 value is returned.
            while (fontSize>=1f) {
                float sumOfWidth = 0;     // 全文字列の幅
                float sumOfHeight = 0;    // 全文字列の高さ

                paint.setTextSize(fontSize);
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                sumOfHeight = (Math.abs(fontMetrics.ascent)+fontMetrics.descent) * lines.length;

                for (String line : lines) {
                    sumOfWidth = Math.max(paint.measureText(line), sumOfWidth);
                }

                // A measured width or height of 1 or less always counts as fitting; otherwise the
                // text must be strictly smaller than the available space.
                if (sumOfWidth > 1 && sumOfWidth >= availableWidth
                        || sumOfHeight > 1 && sumOfHeight >= availableHeight) {

                    fontSize = fontSize * 0.9f;
                } else {
                    break;
                }
            }
            return fontSize;
        } else {
            return null;
        }
    }

    /**
     * 元々の高さを取得します。
     * 元のレイアウトに戻すことが可能です。
     */
    public static int getOriginalHeight(View view) {
        // The first call stores the LayoutParams height, which may be negative for MATCH_PARENT or
        // WRAP_CONTENT, or 0 when there are no params. Later calls return that stored value even
        // after the view has been resized.
        Object cache = view.getTag(calendar2.TagKeys.TAG_HEIGHT);
        int height;
        if (cache instanceof Integer) {
            height = (Integer) cache;
        } else {
            ViewGroup.LayoutParams options = view.getLayoutParams();
            height = options != null ? options.height : 0;;
            view.setTag(calendar2.TagKeys.TAG_HEIGHT, height);
        }
        return height;
    }

    /**
     * 元々のMarginを取得します。
     * 元のレイアウトに戻すことが可能です。
     */
    public static Rect getMargins(View view) {
        // Views without MarginLayoutParams get null, and that null is not stored, so the check
        // runs again on every call.
        Object cache = view.getTag(calendar2.TagKeys.TAG_MARGINS);
        Rect margins;
        if (cache instanceof Rect) {
            margins = (Rect) cache;
        } else {
            ViewGroup.LayoutParams spec = view.getLayoutParams();
            if (spec instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams options = (ViewGroup.MarginLayoutParams) spec;
                margins = new Rect(options.leftMargin, options.topMargin, options.rightMargin, options.bottomMargin);
                view.setTag(calendar2.TagKeys.TAG_MARGINS, margins);
            } else {
                margins = null;
            }
        }
        return margins;
    }

    public static Rect getPadding(View view) {
        Object cache = view.getTag(calendar2.TagKeys.TAG_PADDING);
        Rect padding;
        if (cache instanceof Rect) {
            padding = (Rect) cache;
        } else {
            // Padding is always stored on first read, so this never returns null.
            padding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            view.setTag(calendar2.TagKeys.TAG_PADDING, padding);
        }
        return padding;
    }

    public static float getTextSize(View view) {
        // Non-TextView views return 0 and nothing is stored for them.
        Object cache = view.getTag(calendar2.TagKeys.TAG_TEXT_SIZE);
        float textSize;
        if (cache instanceof Float) {
            textSize = ((Float) cache);
        } else if (view instanceof TextView) {
            textSize = ((TextView) view).getTextSize();
            view.setTag(calendar2.TagKeys.TAG_TEXT_SIZE, textSize);
        } else {
            textSize = 0;
        }
        return textSize;
    }

    /**
     * 元々の幅を取得します。
     * 元のレイアウトに戻すことが可能です。
     */
    public static int getOriginalWidth(View view) {
        Object cache = view.getTag(calendar2.TagKeys.TAG_WIDTH);
        int width;
        if (cache instanceof Integer) {
            width = (Integer) cache;
        } else {
            ViewGroup.LayoutParams options = view.getLayoutParams();
            width = options != null ? options.width : 0;;
            view.setTag(calendar2.TagKeys.TAG_WIDTH, width);
        }
        return width;
    }

    public static float computeScale(DimensionConverter dimens) {
        // Example: density 3 gives 2.7, while density 1 gives 0.9, which is raised to 1, so views
        // never shrink.
        return (float) Math.max(1, dimens.getDensity() * 0.9);
    }


    /**
     * 標準テンプレート（選択ビュー）に必要なスケーリング処理を行います。
     */
    protected void applyTo(View base, ViewGroup container, ThemeController controller, CalendarColorSet colorSet, DimensionConverter optionalDimens, boolean withBackground) {
        // The explicit converter wins, then this instance's converter, and last a new one built
        // from the view's context.
        DimensionConverter dimens = optionalDimens != null ? optionalDimens : this.dimens != null ? this.dimens : new DimensionConverter(base.getContext());
        if (controller == null) {
            controller = ThemeManager.getInstance().getController();
        }

        // The static scaleView helpers pass false, so only direct callers of applyTo change the
        // background.
        if (withBackground) {
            base.setBackgroundDrawable(EventDrawables.createPreviewDrawable(base.getContext(), colorSet));
        }

        // createScaler is an override point for subclasses that need a different visitor.
        ViewScalerFactory scalerFactory = createScaler();
        scalerFactory.createVisitor(dimens, true)
                .visitTree(base, container, controller);
    }

    public float getScaledTextSize(View view) {
        float base = getTextSize(view);
        // A text size of 0 (non-TextView, or no stored size) falls back to 14dp. Example: at
        // density 2 that is 28px, and with scale 1.8 it becomes 50.4px.
        if (base == 0) {
            base = dpToPx(14);
        }
        return scaleSize(base);
    }

    /**
     * 画面上のサイズをを再成形します。
     * <p>DisplayMetrics#density の値が1未満の場合、スケール値は1になる</p>
     *
     * @param view view.
     */
    public static void scaleView(View view) {
        // Each call builds a new ViewScaler, so the theme's current converter and scale are read
        // again.
        new ViewScaler().applyTo(view, null, null, null, null, false);
    }

    /**
     * 画面上のサイズをを再成形します。
     * <p>DisplayMetrics#density の値が1未満の場合、スケール値は1になる</p>
     *
     * @param view view.
     */
    public static void scaleViewWithSpec(View view, ThemeController controller) {
        new ViewScaler().applyTo(view, null, controller, null, null, false);
    }


    /**
     * dp を px に演算します。
     *
     * @param dp dp
     * @return dpから変換されたpx
     */
    public float dpToPx(float dp) {
        return dimens.dpToPx(dp);
    }

    public float scalePx(float px) {
        // scalePx and scaleSize do the same multiplication by scale.
        return px * scale;
    }

    public float scaleSize(float px) {
        return px * scale;
    }

    protected ViewScalerFactory createScaler() {
        return new ViewScalerFactory();
    }

}
