/*
 * Toolbar button that paints its own highlight, icon and label, which may span several lines, on a
 * Canvas, using colours and fonts from ThemeManager. setToolbarInfo stores the ToolbarItem and
 * runs onChanged2, which builds the icon drawables. In the default mode the offset drawable
 * becomes the view background and the image drawable is kept for onDraw; in buttonBackground mode
 * the offset drawable is kept as backgroundDrawable and the base onChanged2 runs. onDraw then
 * draws the highlight, the icon, the base content, the background drawable and finally the label,
 * shrunk to fit. Only toolbarItem survives instance state saving.
 */
package com.quatefen.open.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.quatefen.open.define.ToolbarItem;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;
import com.quatefen.sdk_ui.widget.JButton;

import app.util.ParcelUtils;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;

import app.icon.EventDrawables;
import app.icon.BitmapIconDrawable;

import app.settings.ColorMode;

import app.theme.CalendarColorSet;
import app.theme.CalendarSource;
import app.theme.FileEntry;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import java.io.File;
import java.util.Locale;

/**
 * Toolbar button.
 */
public class JToolbarButton extends JButton {

    /** Paint buffer */
    private Paint paint = null;
    /** Matrix buffer */
    private Matrix matrix = null;
    /** Highlight rectangle buffer */
    private RectF highlightRect = null;
    /** Clip bounds buffer */
    private Rect clipBounds = null;

    /** Padding. */
    private Integer padding = null;
    /** Icon color. */
    private Integer iconColor = null;
    /** Label and icon alpha (0-255); null keeps the color's own alpha. */
    private Integer cornerRadius = null;
    /** Button background mode. */
    private boolean buttonBackground = false;
    /** Background. */
    private Drawable backgroundDrawable = null;
    /** Icon drawable. */
    private BitmapIconDrawable iconDrawable = null;

    /** Toolbar information. */
    private ToolbarItem toolbarItem = null;

    public JToolbarButton(Context context) {
        super(context);
    }

    public JToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JToolbarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws each label line centred horizontally in the lower part of clipBounds. Pinned items, a
     * missing ToolbarItem and an empty clip area draw nothing. The paint is the shared buffer, so
     * settings made here stay on it for the next draw.
     */
    private void drawLabel(Canvas canvas, Paint paint, Matrix matrix, Rect clipBounds, ThemeController theme, DimensionConverter converter) {
        if(toolbarItem == null || toolbarItem.pinned) {
            return;
        }
        final float width = clipBounds.width();
        final float height = clipBounds.height();
        if(width <= 0 || height <= 0) {
            return;
        }

        // Create text.
        final CalendarSource source = theme.getActiveSource();
        final CalendarColors palette = theme.getPalette();
        // The label translated for itemKey by the active source wins; without one, the string
        // resource iconResId is used.
        CharSequence text = resolveLabel(source, toolbarItem.itemKey);
        if(text == null && toolbarItem.iconResId != null) {
            text = getContext().getString(toolbarItem.iconResId);
        }
        // Lines are split on newline; null or empty text becomes one empty line, which draws
        // nothing.
        String[] strings = ((text == null || TextUtils.isEmpty(text)) ? "" : text).toString().split("\n");

        // Setup font.
        final FontInfo fontInfo = ThemeManager.getInstance().getFontSet();
        paint.setTypeface(ThemeManager.getInstance().getTypeface());
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);

        // Setup paint.
        paint.setStyle(Paint.Style.STROKE);
        if(fontInfo != null) {
            paint.setFakeBoldText(fontInfo.bold);
        }

        // In buttonBackground mode the colour comes from resolveTextColor of the colour set.
        // Otherwise it is the toolbar text colour, switched to the toolbar back colour while
        // selected or pressed so the label stands out against the highlight that onDraw fills.
        int color = palette.getToolbarTextColor();
        if(buttonBackground) {
            color = resolveTextColor(palette.getColorSet());
        } else {
            if(isSelected() || isPressed()) {
                color = palette.getToolbarBackColor();
            }
        }

        // Measure text size (iterate).
        float note = getTextSize();
        // Shrinks the size by 10% per step from getTextSize until the widest line fits in 90% of
        // the width, the widest line is at most 1 pixel, or the next size would fall below 1,
        // which leaves the last size tried. With width 100 and a line of 120 at size 20, sizes 18
        // and 16.2 give about 108 and 97, and 14.58 gives about 87, which fits.
        for(float textSize=note; textSize>=1; textSize*=0.90f) {
            paint.setTextSize(textSize);

            float max = 0;
            for(String s : strings) {
                max = Math.max(paint.measureText(s), max);
            }
            if(width * 0.90 < max && max > 1) {
                continue;
            }
            break;
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so |ascent+descent| approximates the glyph height; it grows by 20%
        // for more than one line, and each line then advances 1.3 times that.
        float heightPerLine = Math.abs(metrics.ascent+metrics.descent);
        if(strings.length > 1) {
            // 2 or more lines
            heightPerLine *= 1.2f;
        }

        // Draw text.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        float x = 0;
        // The first baseline is three quarters of the height minus 3dp, plus yOffset, which adds
        // an eighth of the height and half the glyph height minus 1dp. For height 80 and glyph
        // height 10 that is 60 + 10 + 5, minus 4dp.
        float y = (height/4f) * 3 - converter.dpToPx(3);
        float yOffset = (height/4f) * 1/2f - (metrics.ascent+metrics.descent)/2f - converter.dpToPx(1);
        boolean isPressed = isPressed();
        for(String s : strings) {
            float textWidth = paint.measureText(s);
            float textXOffset = (width-textWidth) / 2;
            // Both branches use the same colour and alpha rule, and the pressed one also forces
            // fake bold. cornerRadius, when set, replaces the alpha, and a disabled button is
            // drawn at alpha 100.
            if(isPressed) {
                paint.setColor(color);
                if(cornerRadius != null) {
                    paint.setAlpha(cornerRadius);
                }
                if(!isEnabled()) {
                    paint.setAlpha(100);
                }
                paint.setFakeBoldText(true);

                // Draw text.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(s, clipBounds.left + x + textXOffset, clipBounds.top + y + yOffset, paint);
            } else {
                paint.setColor(color);
                if(cornerRadius != null) {
                    paint.setAlpha(cornerRadius);
                }
                if(!isEnabled()) {
                    paint.setAlpha(100);
                }

                // Draw text.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(s, clipBounds.left + x + textXOffset, clipBounds.top + y + yOffset, paint);
            }
            yOffset += heightPerLine * 1.3f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final ThemeController theme = ThemeManager.getInstance().getController();
        final DimensionConverter converter = ThemeManager.getInstance().getLayout();
        final CalendarColors palette = theme.getPalette();

        // Paint, Matrix, RectF and Rect are created on the first draw and kept in fields, so later
        // frames reuse them instead of allocating.
        Paint paint1 = paint;
        if(paint1 == null) {
            paint1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            paint = paint1;
        }
        Matrix matrix1 = matrix;
        if(matrix1 == null) {
            matrix1 = new Matrix();
            matrix = matrix1;
        }
        RectF highlightRect1 = highlightRect;
        if(highlightRect1 == null) {
            highlightRect1 = new RectF();
            highlightRect = highlightRect1;
        }
        Rect back = clipBounds;
        if(back == null) {
            back = new Rect();
            clipBounds = back;
        }

        Rect clipBounds1 = clipBounds;
        canvas.getClipBounds(clipBounds1);

        // The highlight is drawn only while no backgroundDrawable exists, and onChanged2 assigns
        // that field only in buttonBackground mode.
        if(backgroundDrawable == null) {
            // draw background
            if(isPressed() || isSelected()) {
                paint1.setAntiAlias(true);
                // Without button background the highlight uses the calendar border colour if the
                // palette has one, else the toolbar text colour, at alpha 160 when pressed or 192
                // when selected; with it, the toolbar text colour at 100 or 80. Pressed takes
                // precedence when both hold.
                if(!buttonBackground) {
                    if(palette.hasCalendarBorderColor()) {
                        paint1.setColor(palette.getCalendarBorderColor());
                    } else {
                        paint1.setColor(palette.getToolbarTextColor());
                    }
                    if(isPressed()) {
                        paint1.setAlpha(160);
                    } else if(isSelected()) {
                        paint1.setAlpha(192);
                    }
                } else {
                    paint1.setColor(palette.getToolbarTextColor());
                    if(isPressed()) {
                        paint1.setAlpha(100);
                    } else if(isSelected()) {
                        paint1.setAlpha(80);
                    }
                }
                float radius = converter.dpToPx(2);
                float margin = converter.dpToPx(2);
                highlightRect1.set(clipBounds.left+margin, clipBounds.top+margin, clipBounds.right-margin, clipBounds.bottom-margin);
                canvas.drawRoundRect(highlightRect1, radius, radius, paint1);
            }
        }

        // draw icon
        if(iconDrawable != null && toolbarItem != null) {
            final boolean b = toolbarItem.pinned;
            Rect iconBounds;
            int padding = this.padding == null ? 0 : this.padding;
            // Pinned items fill the button, inset 4dp plus padding on each side. Other items are
            // inset 8dp at the sides, 3dp at the top and 20dp at the bottom, plus padding, which
            // leaves the bottom strip for the label.
            if(b) {
                int size = (int) converter.dpToPx(4);
                iconBounds = new Rect(clipBounds.left + size + padding, clipBounds.top + size + padding, clipBounds.right - size - padding, clipBounds.bottom - size - padding);
            } else {
                iconBounds = new Rect(clipBounds.left + (int) converter.dpToPx(8) + padding, clipBounds.top + ((int) converter.dpToPx(3))+ padding,
                        clipBounds.right - (int) converter.dpToPx(8) - padding, clipBounds.bottom - (int) converter.dpToPx(20) - padding);
            }
            iconDrawable.setBounds(iconBounds);
            iconDrawable.drawIcon(canvas);
        }

        // The base drawing runs after the icon and before the background drawable and label, so
        // those two paint over it.
        super.onDraw(canvas);

        // draw background drawable; the label is then drawn inside its bounds
        if(buttonBackground && backgroundDrawable != null) {
            // In buttonBackground mode the drawable and the label share a rectangle inset 4dp from
            // the clip bounds; otherwise the label uses the full clip bounds.
            clipBounds1 = new Rect(clipBounds.left + (int) converter.dpToPx(4), clipBounds.top + (int) converter.dpToPx(4),
                    clipBounds.right - (int) converter.dpToPx(4), clipBounds.bottom - (int) converter.dpToPx(4));
            backgroundDrawable.setBounds(clipBounds1);
            backgroundDrawable.draw(canvas);
        }

        // draw label
        drawLabel(canvas, paint1, matrix1, clipBounds1, theme, converter);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState boofState = (SavedState) state;
        super.onRestoreInstanceState(boofState.getSuperState());
        this.toolbarItem = boofState.toolbarItem;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        // toolbarItem is the only field written into the saved state; colours, padding and mode
        // come from the setters.
        SavedState boofState = new SavedState(state);
        boofState.toolbarItem = toolbarItem;
        return boofState;
    }

    @Override
    public void onChanged2(ThemeController theme) {
        if(toolbarItem == null) {
            super.onChanged2(theme);

        } else {
            final CalendarColors palette = theme.getPalette();
            final CalendarColorSet colorSet = theme.getTheme();
            // Icon color.
            Integer color = this.iconColor;
            if(color == null) {
                if(buttonBackground) {
                    color = resolveTextColor(colorSet);
                    if(cornerRadius != null) {
                        color = CalendarColors.withAlpha(color, cornerRadius);
                    }
                }
            }

            final FileEntry icon = resolveIcon(theme.getActiveSource(), toolbarItem.itemKey);
            final File file = icon == null ? null : icon.getFile();
            // Without an icon resource the file and mode are null, so the FOLLOW_COLORSET test
            // below is false.
            final ColorMode mode = icon == null ? null : icon.getStyle();
            // Create icon drawable.
            BitmapIconDrawable d = EventDrawables.createImageDrawable(getContext(),
                    toolbarItem.labelResId, file, ColorMode.FOLLOW_COLORSET.equals(mode), color);
            // The modes split here. The default mode calls setHidden(true), uses the toolbar back
            // colour as both colours, makes the offset drawable the view background and keeps the
            // image drawable for onDraw. buttonBackground mode uses the text colour as secondary
            // colour, runs the base onChanged2 and keeps the offset drawable for onDraw.
            if(!buttonBackground) {
                d.setHidden(true);
            }
            Drawable drawable = EventDrawables.buildOffsetDrawable(getContext(), d, toolbarItem.pinned, padding);
            if(buttonBackground) {
                d.setSecondaryColor(resolveTextColor(palette.getColorSet()));
            } else {
                d.setSecondaryColor(palette.getToolbarBackColor());
                d.setPrimaryColor(palette.getToolbarBackColor());
            }
            if(buttonBackground) {
                super.onChanged2(theme);
                backgroundDrawable = drawable;
            } else {
                setBackgroundDrawable(drawable);
                iconDrawable = d;
            }
        }
    }

    private FileEntry resolveIcon(CalendarSource source, String itemKey) {
        return source == null ? null : source.findResource(itemKey);
    }

    private String resolveLabel(CalendarSource source, String itemKey) {
        return source == null ? null : source.translate(Locale.getDefault(), itemKey);
    }

    /**
     * Setting the item rebuilds the drawables at once from the current theme. setButtonBackground,
     * setIconColor and setPadding only store values, so call them before this or they apply at the
     * next onChanged2.
     */
    public void setToolbarInfo(ToolbarItem item) {
        this.toolbarItem = item;
        onChanged2(ThemeManager.getInstance().getController());
    }

    public final ToolbarItem getToolbarInfo() {
        return toolbarItem;
    }

    public void setButtonBackground(boolean buttonBackground) {
        this.buttonBackground = buttonBackground;
    }

    public void setIconColor(Integer iconColor) {
        this.iconColor = iconColor;
    }

    public void setPadding(Integer padding) {
        this.padding = padding;
    }

    /**
     * Parcelable state that carries the ToolbarItem next to the base view state through the
     * readExtra and writeExtra hooks.
     */
    protected static class SavedState extends ViewSavedState {
        public ToolbarItem toolbarItem;

        SavedState(Parcelable superState) {
            super(superState);
        }


        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            toolbarItem = (ToolbarItem) ParcelUtils.readParcelable(in, ToolbarItem.class.getClassLoader());
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeParcelable(out, toolbarItem, flags);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
