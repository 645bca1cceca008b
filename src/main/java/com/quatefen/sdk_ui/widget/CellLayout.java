/*
 * Builds one table cell as a LinearLayout holding a main text, an optional smaller subtext or an
 * image, all styled by a CellOptions object. The constructor resolves orientation and gravity
 * through setupStyle. The add methods then append child views sized from the theme's
 * DimensionConverter, and onChanged2 sets the background from the current theme. The options
 * object is kept and read again on each add and each theme change.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;

import app.astro.CalendarColors;
import app.astro.ChangeListener;
import app.astro.DimensionConverter;
import app.theme.ThemeController;
import app.theme.ThemeManager;

public class CellLayout extends LinearLayout implements ChangeListener {
    public static enum Orientation {
        Horizontal, Vertical
    }
    /**
     * Null size fields mean unset, and only CellRow.addCell applies them. The color flags may all
     * be set at once; red wins over blue, and blue wins over base.
     */
    public static class CellOptions {
        public Float weight = 1F;
        public Integer width;
        public Integer height;
        public Integer minWidth;
        public Integer minHeight;
        /**
         * Pixels, passed to setTextSize as COMPLEX_UNIT_PX; null means 13dp.
         */
        public Float textSize;
        public boolean red;
        public boolean blue;
        public boolean base;
        public boolean shrink;
        /**
         * When this is null, setupStyle fills it in from the vertical flag. If one options object
         * is reused for a later cell, that cell keeps the orientation resolved for the first.
         */
        public Orientation orientation;
        public boolean vertical;
        public CellOptions setShrink(boolean shrink) {
            this.shrink = shrink;
            return this;
        }
        public CellOptions setBase(boolean base) {
            this.base = base;
            return this;
        }
        public CellOptions setBlue(boolean blue) {
            this.blue = blue;
            return this;
        }
        public CellOptions setRed(boolean red) {
            this.red = red;
            return this;
        }
        public CellOptions setTextSize(float textSize) {
            this.textSize = textSize;
            return this;
        }
    }

    private final CellOptions options;

    public CellLayout(Context context, CellOptions options) {
        super(context);
        // A null options is replaced by a fresh default, so the rest of the class reads fields
        // without null checks.
        this.options = options != null ? options : new CellOptions();
        // This is the starting layout. setupStyle replaces both settings for a horizontal cell,
        // while a vertical cell keeps CENTER gravity.
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setupStyle(context, null);
    }

    /**
     * Each factory returns a new instance, so separate calls never share an options object that
     * setupStyle writes into.
     */
    public static CellOptions weighted(float weight) {
        CellOptions o = new CellOptions();
        o.weight = weight;
        return o;
    }

    public static CellOptions vertical() {
        CellOptions o = new CellOptions();
        o.vertical = true;
        return o;
    }

    public static CellOptions verticalWeighted(float weight) {
        CellOptions o = new CellOptions();
        o.vertical = true;
        o.weight = weight;
        return o;
    }

    public static CellOptions defaults() {
        return new CellOptions();
    }

    public void addText(String text) {
        addTextPair(text, null);
    }

    /**
     * A null or empty uri still adds an image view, just without a picture. The view is fixed at
     * 18dp tall and at least 18dp wide, with a 2dp margin on every side.
     */
    public void addImage(String uri) {
        FitImageView imageView = new FitImageView(getContext());
        if (!TextUtils.isEmpty(uri)) {
            imageView.setImageURI(Uri.parse(uri));
        }
        DimensionConverter dc = ThemeManager.getInstance().getLayout();
        int textSize = (int) dc.dpToPx(18);
        int margin = (int) dc.dpToPx(2);
        imageView.setMinimumWidth(textSize);
        imageView.setAdjust(UniversalImageView.AdjustMode.HEIGHT);
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, textSize);
        p.gravity = Gravity.CENTER;
        p.setMargins(margin, margin, margin, margin);
        addView(imageView, p);
    }

    /**
     * A non-null subtext, even an empty one, adds a second, smaller view after the text. With no
     * color flag set, both views keep their default color type.
     */
    public void addTextPair(String text, String subtext) {
        DimensionConverter dc = ThemeManager.getInstance().getLayout();
        float textSize = dc.dpToPx(13);
        if (options.textSize != null) {
            textSize = options.textSize;
        }
        // The subtext is 1dp smaller than the main text, or 3dp smaller in vertical cells. For
        // example, where dpToPx(13) gives 26 and dpToPx(1) gives 2, the subtext is 24px; in a
        // vertical cell, where dpToPx(3) gives 6, it is 20px.
        float subTextSize = textSize - dc.dpToPx(1);
        JTextView txt = new JTextView(getContext());
        if (options.vertical) {
            txt.setType(2);
            subTextSize = textSize - dc.dpToPx(3);
        }
        if (options.red) {
            txt.setColorType(2);
        } else if (options.blue) {
            txt.setColorType(3);
        } else if (options.base) {
            txt.setColorType(1);
        }
        if (options.shrink) {
            txt.setAdjustText(true);
            txt.setSingleLine(true);
        }
        txt.setText(text);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        LayoutParams txtp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        txtp.gravity = Gravity.CENTER;
        txt.setGravity(Gravity.CENTER);
        addView(txt, txtp);
        if (subtext != null) {
            if (options.vertical) {
                subtext = "[" + subtext + "]";
            }
            JTextView subtextView = new JTextView(getContext());
            if (options.red) {
                subtextView.setColorType(2);
            } else if (options.blue) {
                subtextView.setColorType(3);
            } else if (options.base) {
                subtextView.setColorType(1);
            }
            subtextView.setColorAlpha(220);
            subtextView.setText(subtext);
            subtextView.setAdjustText(true);
            subtextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTextSize);
            // setupStyle has already resolved orientation. A horizontal cell places the subtext
            // beside the text with a left gap; a vertical cell places it below with a top gap.
            if (options.orientation == Orientation.Horizontal) {
                subtextView.setPadding((int) dc.dpToPx(1.75F), 0, 0, 0);
            } else {
                subtextView.setPadding(0, (int) dc.dpToPx(1), 0, 0);
            }
            LayoutParams subtextParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            subtextParams.gravity = Gravity.CENTER;
            addView(subtextView, subtextParams);
        }
    }

    protected void onInit(Context context, AttributeSet attrs) {
    }

    /**
     * An explicit orientation wins over the vertical flag. Only a null orientation is derived from
     * the flag and written back into the options.
     */
    protected void setupStyle(Context context, AttributeSet attrs) {
        onInit(context, attrs);
        if (options.orientation == null) {
            if (options.vertical) {
                options.orientation = Orientation.Vertical;
            } else {
                options.orientation = Orientation.Horizontal;
            }
        }
        if (options.orientation == Orientation.Horizontal) {
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        } else {
            setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * The background choice reads the vertical flag, not the resolved orientation, so a cell with
     * vertical set and Horizontal orientation still gets the blended colors.
     */
    @Override
    public void onChanged2(ThemeController controller) {
        final CalendarColors palette = controller.getPalette();
        ColorSet theme = controller.getTheme();
        if (options.vertical) {
            // 縦型セルは文字色とセル背景色を混ぜた背景にする
            if (options.red) {
                setBackgroundColor(CalendarColors.blendWeighted(
                        theme.day_number_color_red,
                        theme.cell_back_color_red, 3, 18));
            } else if (options.blue) {
                setBackgroundColor(CalendarColors.blendWeighted(
                        theme.day_number_color_blue,
                        theme.cell_back_color_blue, 3, 18));
            } else if (options.base) {
                setBackgroundColor(CalendarColors.blendWeighted(
                        theme.day_number_color_base, theme.cell_back_color, 3,
                        18));
            } else {
                // A vertical cell with no color flag uses the palette's section background instead
                // of a blend.
                setBackgroundColor(palette.getSectionBackColor());
            }
        } else {
            setBackgroundColor(theme.cell_back_color);
        }
    }
}
