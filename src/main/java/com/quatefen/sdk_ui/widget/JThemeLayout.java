/*
 * A themed linear layout that paints its background either as a flat theme color or as theme
 * images. When design is enabled, it finds the header, footer and sidebar child layouts, resolves
 * and loads an image for each, and records the band sizes those images take. It then resolves a
 * background image for the remaining area and draws it with AlignedBitmapDrawable, offset by those
 * sizes. requestLayout and onSizeChanged both rebuild the background, and onChanged2 swaps in a
 * new controller and updates the current background's color. The four band sizes are kept across
 * instance-state save and restore.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;

import app.theme.ImageLayer;
import app.theme.ThemeController;

import app.astro.ChangeListener;

import app.util.ParcelUtils;
import app.util.Size2;

/**
 * テーマ対応LinearLayout(Win用)
 */
public class JThemeLayout extends AbstractWinLinearLayout {
    @SuppressWarnings("unused")
    private static final String TAG = JThemeLayout.class.getSimpleName();

    /**
     * These pixel sizes hold the bands the header, spacing, sidebar and footer occupy. They are
     * subtracted when sizing the background image and are passed to AlignedBitmapDrawable.
     */
    private int headerSize = 0;
    private int spacing = 0;
    private int sidebarSize = 0;
    private int footerSize = 0;

    public JThemeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JThemeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected int getBackColor(ThemeController controller) {
        // A null controller falls back to the design already set on the layout.
        if(controller == null) {
            controller = getDesign();
        }
        ColorSet theme = controller.getTheme();
        return theme.back_color;
    }

    @Override
    protected int getDefaultColor() {
        return getBackColor(getDesign());
    }

    /**
     * With design disabled, only a flat back color is set. Otherwise each child band's image is
     * resolved, tagged and loaded as RGB_565 before it is measured.
     */
    protected void layoutBackground(int width, int height) {
        if(!isDesignEnabled()) {
            setBackgroundColor(getDefaultColor());

        } else {
            JHeaderLayout headerLayout = findHeaderLayout(this);
            JFooterLayout footerLayout = findFooterLayout(this);
            JSidebarLayout sidebarLayout = findSidebarLayout(this);

            ImageLayer headerImage = resolveHeaderImage(headerLayout, width, 0);
            ImageLayer footerImage = resolveFooterImage(footerLayout, width, 0);
            ImageLayer sidebarImage = resolveSidebarImage(sidebarLayout, height, 0);

            setImageTag(headerLayout, headerImage);
            setImageTag(footerLayout, footerImage);
            setImageTag(sidebarLayout, sidebarImage);

            loadImageInto(headerLayout, headerImage, Bitmap.Config.RGB_565);
            loadImageInto(footerLayout, footerImage, Bitmap.Config.RGB_565);
            loadImageInto(sidebarLayout, sidebarImage, Bitmap.Config.RGB_565);

            // When a band has no layout or no image, its size field keeps whatever value it held
            // before.
            if(headerLayout != null && headerImage != null) {
                Size2 size = sizeImageForHeader(headerLayout, headerImage, width, height);
                headerSize = size == null ? 0 : size.getHeight();
            }
            if(footerLayout != null && footerImage != null) {
                Size2 size = sizeImageForHeader(footerLayout, footerImage, width, height);
                footerSize = size == null ? 0 : size.getHeight();
            }
            if(sidebarLayout != null && sidebarImage != null) {
                Size2 size = sizeImageForFooter(sidebarLayout, sidebarImage, width, height);
                sidebarSize = size == null ? 0 : size.getWidth();
            }

            // Example: a 1080x1920 layout with header 200, footer 150, sidebar 0 and spacing 0
            // asks for a 1080x1570 background image.
            int homeWidth = width - spacing - sidebarSize;
            int homeHeight = height - headerSize - footerSize;
            ImageLayer homeImage = resolveBackgroundImage(homeWidth, homeHeight, 0);
            setImageTag(this, homeImage);
            loadImageInto(this, homeImage, Bitmap.Config.RGB_565);
            // Without a background image, the flat back color is used even when band images exist.
            if(homeImage == null) {
                setBackgroundColor(getDefaultColor());
            } else {
                setBackgroundDrawable(new AlignedBitmapDrawable(getImageTag(this), getDefaultColor(), headerSize, spacing, sidebarSize, footerSize));
            }
        }
    }

    @Override
    public void onChanged2(ThemeController controller) {
        // The controller is stored first so that later getDefaultColor calls read the new theme.
        setDesign(controller);

        // A background that listens for changes updates itself. An AlignedBitmapDrawable keeps its
        // image and only takes the new color. Any other background is replaced by a flat color.
        Drawable drawable = getBackground();
        if(drawable instanceof ChangeListener) {
            ChangeListener changeListener = (ChangeListener)drawable;
            changeListener.onChanged2(controller);
        } else if(drawable instanceof AlignedBitmapDrawable) {
            AlignedBitmapDrawable bitmapDrawable = (AlignedBitmapDrawable)drawable;
            bitmapDrawable.setColor(getBackColor(controller));
        } else {
            setBackgroundColor(getBackColor(controller));
        }
    }

    @Override
    public void requestLayout() {
        // The background is rebuilt on every layout request using the current size, which is 0x0
        // before the first layout.
        super.requestLayout();
        layoutBackground(getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutBackground(w, h);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The band sizes are saved so a restored layout starts with the same offsets before it is
        // laid out again.
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        savedState.headerSize = this.headerSize;
        savedState.spacing = this.spacing;
        savedState.sidebarSize = this.sidebarSize;
        savedState.footerSize = this.footerSize;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state of any other type goes straight to the superclass.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.headerSize = savedState.headerSize;
        this.spacing = savedState.spacing;
        this.sidebarSize = savedState.sidebarSize;
        this.footerSize = savedState.footerSize;
    }

    /**
     * 保存状態
     */
    protected static class SavedState extends ViewSavedState {

        public int headerSize;
        public int spacing;
        public int sidebarSize;
        public int footerSize;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            // Reads in the order writeExtra writes; a missing value becomes 0.
            this.headerSize = ParcelUtils.readIntOrDefault(in, 0);
            this.spacing = ParcelUtils.readIntOrDefault(in, 0);
            this.sidebarSize = ParcelUtils.readIntOrDefault(in, 0);
            this.footerSize = ParcelUtils.readIntOrDefault(in, 0);
        }

        @Override
        protected void writeExtra(Parcel dest, int flags) {
            ParcelUtils.writeIntegerObject(dest, this.headerSize);
            ParcelUtils.writeIntegerObject(dest, this.spacing);
            ParcelUtils.writeIntegerObject(dest, this.sidebarSize);
            ParcelUtils.writeIntegerObject(dest, this.footerSize);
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
