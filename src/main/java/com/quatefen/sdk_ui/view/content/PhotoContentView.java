/*
 * Shows one photo item by building a QuatefenPhotoView as the content and sizing a placeholder
 * from theme values and the optional scale. The bitmap then comes either straight from the file
 * cache or through the shared ImageLoader. create() fills in the read-only flag, the original
 * JSON, the MIME type and the URI before buildContent(). bindContent() reads imageScale and
 * remoteUri each time it runs, so the setters change nothing on screen until the next bind. The
 * scale, MIME type and URI are carried through state saves by SavedState, and isWeighted() depends
 * only on the MIME type.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;
import com.quatefen.sdk_ui.view.QuatefenPhotoView;

import app.astro.ImageLoader;
import app.cache.ImageSource.FileImageItem;
import app.cache.ImageSource.ImageItem;
import app.cache.ImageSource;
import app.cache.FileBitmapCache;
import app.content.PhotoItem2;
import app.theme.ThemeManager;
import app.util.ParcelUtils;

import calendar2.TagKeys;

import java.lang.ref.WeakReference;

/**
 * Content view for a single PhotoItem2 image. The image is loaded from remoteUri into a
 * QuatefenPhotoView, on top of a placeholder drawable of the same size.
 */
public class PhotoContentView extends BaseContentView {
    /** ログ用タグ */
    private static final String TAG = PhotoContentView.class.getSimpleName();
    /** コンテンツタイプ */
    private static final String CONTENT_TYPE = PhotoItem2.TYPE;

    /** 画像スケール */
    private Float imageScale = null;
    /** MIMEタイプ */
    private String mimeType = null;
    /** 画像URI */
    private String remoteUri = null;

    /**
     * ファクトリ
     * @param context コンテキスト
     * @param readOnly 読み込み専用の場合{@code true}
     * @param originalValue オリジナルのアイテムJSON
     * @param mimeType MIMEタイプ
     * @param remoteUri 画像URI
     * @return 構築済みView
     */
    public static PhotoContentView create(Context context, boolean readOnly, String originalValue, String mimeType, String remoteUri) {
        // The fields are set before buildContent() so that the build sees the MIME type and URI
        // passed in here rather than null.
        PhotoContentView view = new PhotoContentView(context);
        view.setOriginalValue(originalValue);
        view.setReadOnly(readOnly);
        view.mimeType = mimeType;
        view.remoteUri = remoteUri;
        view.buildContent();
        return view;
    }

    /**
     * {@linkplain BaseContentView#createContentView()}実装
     */
    @Override
    protected View createContentView() {
        // Full width with wrapped height, anchored to the start edge and centred vertically inside
        // the FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        QuatefenPhotoView image = new QuatefenPhotoView(getContext());
        // bindContent() finds the image view again by this tag, so the tag and the lookup key must
        // stay the same.
        image.setTag(TagKeys.photoView);
        image.setLayoutParams(params);
        return image;
    }

    /**
     * {@linkplain BaseContentView#onRestoreInstanceState(Parcelable)} 実装
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class is passed to the superclass untouched, and the photo
        // fields keep their current values.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState s = (SavedState) state;
        // The superclass restores first from the wrapped state, then the three photo fields are
        // copied back.
        super.onRestoreInstanceState(s.getSuperState());
        this.imageScale = s.imageScale;
        this.mimeType = s.mimeType;
        this.remoteUri = s.remoteUri;
    }

    /**
     * {@linkplain BaseContentView#onSaveInstanceState()} 実装
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        SavedState s = new SavedState(p);
        s.imageScale = this.imageScale;
        s.mimeType = this.mimeType;
        s.remoteUri = this.remoteUri;
        return s;
    }

    /**
     * バインド/表示用メソッドです。
     */
    @Override
    protected void bindContent() {
        // bindContent() does nothing if the content view has not been created or carries a
        // different tag.
        QuatefenPhotoView image = (QuatefenPhotoView) findViewWithTag(TagKeys.photoView);
        if(image == null) {
            return;
        }

        // The base size comes from the theme's getVariant() and getFontSize() values.
        // getImageRatio() is fixed at 100 here, so the width stays as is and the height is halved.
        // For example, 300 and 40 give 300×20, and an imageScale of 0.5 then gives 150×10.
        int width = ThemeManager.getInstance().getVariant();
        int height = ThemeManager.getInstance().getFontSize();
        width = Math.round((float) width * getImageRatio() / 100.0f);
        height = Math.round(height * 0.5f);
        // A scale of 1 or more, or null, leaves the size alone. setImageScale() already clamps
        // larger values down to 1.0.
        if(imageScale != null && imageScale < 1) {
            width = Math.round(width * imageScale);
            height = Math.round(height * imageScale);
        }

        // 読み込み前にまず背景画像をつける
        image.setImageDrawable(null);
        // The placeholder gets the same width and height later requested from the loader, so the
        // layout does not jump when the real bitmap replaces it.
        RectBackgroundDrawable d = new RectBackgroundDrawable(getDesign(), getUnits());
        d.setSize(width, height);
        image.setImageDrawable(d);

        // URIから非同期で画像をロード
        Uri contentUri = (remoteUri != null)? Uri.parse(remoteUri) : null;
        // A null URI leaves only the placeholder showing.
        if(contentUri != null) {
            final FileImageItem item = new FileImageItem(contentUri, width, height);
            final ImageSource source = item.isOnline() ?
                    ImageSource.ONLINE : ImageSource.LOCAL_FILE;
            // RGB_565 uses two bytes per pixel and has no alpha channel, which halves the memory
            // of ARGB_8888.
            final Bitmap.Config config = Bitmap.Config.RGB_565;

            // Only a local file that is already in the file cache is set directly. Online sources
            // always go through the loader, even when cached.
            if(!ImageSource.ONLINE.equals(source) &&
                    FileBitmapCache.getInstance().hasFileCache(source, item)) {
                image.setImage(source, item, config, true);
            } else {
                // The listener holds only weak references, so a pending load does not keep this
                // view or its image view from being collected.
                final WeakReference<PhotoContentView> viewRef = new WeakReference<PhotoContentView>(this);
                final WeakReference<QuatefenPhotoView> imageRef = new WeakReference<QuatefenPhotoView>(image);

                ImageLoader.SimpleImageListener l = new ImageLoader.SimpleImageListener() {
                    @Override
                    public void onLoadingDuplicated(ImageSource loadedSource, ImageItem loadedItem) {
                        QuatefenPhotoView image = imageRef.get();
                        // Rebinding runs only while the placeholder is still showing. That retries
                        // the lookup (perhaps now a cache hit) without replacing an image that is
                        // already set.
                        if(image != null && image.getDrawable() instanceof RectBackgroundDrawable) {
                            PhotoContentView view = viewRef.get();
                            if(view != null) {
                                view.bindContent();
                            }
                        }
                    }

                    @Override
                    public void onLoadingComplete(ImageSource loadedSource, ImageItem loadedItem) {
                        QuatefenPhotoView image = imageRef.get();
                        if(image != null) {
                            // This uses the source, item and config captured at bind time, not the
                            // values the loader reports back.
                            image.setImage(source, item, config, true);
                        }
                    }
                };

                // タグに書いておく
                image.setTag(TagKeys.imageListener, l);

                // グローバルのイメージローダーを使用する
                ImageLoader.getInstance().loadUriSized(item.getUri(), width, height, config, true, l);
            }
        }
    }

    /**
     * 保存用オブジェクト
     */
    protected static class SavedState extends ViewSavedState {
        /** 画像のスケール */
        public Float imageScale;
        /** MIMEタイプ */
        public String mimeType;
        /** 画像URI */
        public String remoteUri;

        /**
         * Wraps the superclass state when saving.
         */
        SavedState(Parcelable state) {
            super(state);
        }

        SavedState(Parcel in) {
            // Rebuilds from a parcel. The superclass constructor is handed this class's loader and
            // reads the extras through readExtra().
            super(in, SavedState.class.getClassLoader());
        }

        /* (非 Javadoc)
         * @see com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState#readExtra(android.os.Parcel)
         */
        @Override
        protected void readExtra(Parcel in) {
            // These must be read in the same order writeExtra() writes them (scale, MIME type,
            // URI), or the fields will be filled from the wrong slots.
            this.imageScale = ParcelUtils.readFloatObject(in);
            this.mimeType = ParcelUtils.readString(in);
            this.remoteUri = ParcelUtils.readString(in);
        }

        /* (非 Javadoc)
         * @see com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState#writeExtra(android.os.Parcel, int)
         */
        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeFloatObject(out, this.imageScale);
            ParcelUtils.writeString(out, this.mimeType);
            ParcelUtils.writeString(out, this.remoteUri);
        }

        /**
         * Required by Parcelable so that the platform can recreate SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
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

    /**
     * Constructor
     * @param context コンテキスト
     */
    public PhotoContentView(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public PhotoContentView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 指定のコンテンツタイプが本クラスの受け入れ対象か否かを返します。
     * @param contentType コンテンツタイプ
     * @return 受け入れ対象の場合{@code true}
     */
    public static boolean isContentType(String contentType) {
        return CONTENT_TYPE.equals(contentType);
    }

    /**
     * コンテンツの種別を返します。
     * @return コンテンツの種別を示す文字列
     */
    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    /**
     * 画像の縦横比を返します。
     * @return 画像縦横比
     */
    @Override
    protected int getImageRatio() {
        return 100;
    }

    /**
     * MIMEタイプを返します。
     * @return MIMEタイプ
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * 画像URIを返します。
     * @return 画像URI
     */
    public String getRemoteUri() {
        return remoteUri;
    }

    /**
     * コンテンツの編集重みを指定します。
     * @return 重み付きの場合{@code true}
     */
    @Override
    protected boolean isWeighted() {
        // A weight applies only when the MIME type is known and begins with "image/". A null type,
        // or for example "video/mp4", gives false.
        return mimeType != null && mimeType.startsWith("image/");
    }

    /**
     * 空欄判定を行います。
     * @return 空の場合{@code true}
     */
    @Override
    protected boolean computeEnabled() {
        return true;
    }

    /**
     * 画像のスケールを指定します。
     * @param scale 画像のスケール（1以下）
     */
    public void setImageScale(Float scale) {
        // Keeps any non-null scale at or below 1. For example, 1.5 is stored as 1.0 and 0.8 stays
        // 0.8.
        this.imageScale = scale == null? null : Math.min(scale, 1.0f);
    }

    /**
     * MIMEタイプを指定します。
     * @param mimeType MIMEタイプ
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * 画像URIを指定します。
     * @param remoteUri 画像URI
     */
    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    /** 最後部固定Viewかどうか */
    @Override
    protected boolean isTrailing() {
        return false;
    }
}
