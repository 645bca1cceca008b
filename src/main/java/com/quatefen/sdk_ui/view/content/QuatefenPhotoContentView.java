/*
 * Shows one photo, first as an empty placeholder sized from theme values and the appearance size,
 * then as the image from the first usable source: a local file, a thumbnail derived from the
 * remote URI, or the remote original. Cached local files are set at once; other sources load
 * through ImageLoader with a listener that holds the views weakly and is stored on the photo view,
 * so only the newest request reacts to failure. A failed thumbnail clears thumbnailUri and
 * rebinds, moving to the original. Appearance, URIs and scale survive recreation through
 * SavedState.
 */
package com.quatefen.sdk_ui.view.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quatefen.sdk_common.download.UriWithAuth;
import com.quatefen.sdk_ui.util.IViewInstanceState.ViewSavedState;
import com.quatefen.sdk_ui.view.QuatefenPhotoView;

import app.astro.ImageLoader;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.content.ImageSize;
import app.content.QuatefenPhotoItem;
import app.filedownload.FileUtil;
import app.theme.ThemeManager;

import calendar2.TagKeys;

import app.util.CompareUtils;
import app.util.ParcelUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 写真のビュー
 */
public class QuatefenPhotoContentView extends BaseContentView {
    public QuatefenPhotoContentView(Context context) {
        super(context);
    }

    public QuatefenPhotoContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shared by getContentType and isPhotoType.
     */
    private static final String CONTENT_TYPE = QuatefenPhotoItem.TYPE;

    /**
     * Used by getAppearanceSize when appearanceSize is null; getImageRatio also treats null as
     * full width.
     */
    private static final ImageSize DEFAULT_SIZE = ImageSize.LARGE;

    private static final String TAG = QuatefenPhotoContentView.class.getSimpleName();

    /**
     * Only values below 1 shrink the image in bindContent; setImageScale caps larger values at 1.
     */
    private Float imageScale = null;
    private String mimeType = null;
    private String remoteUri = null;
    /**
     * Derived from remoteUri in create and set to null by clearThumbnailUri after a failed
     * thumbnail load.
     */
    private String thumbnailUri = null;
    private String authToken = null;
    private String localUri = null;
    /**
     * May be null after setAppearanceFrame or restore; every reader treats null as false.
     */
    private Boolean appearanceFrame = false;
    private ImageSize appearanceSize = DEFAULT_SIZE;

    public static QuatefenPhotoContentView create(Context context,
                                               boolean readOnly,
                                               String originalValue,
                                               String mimeType, String remoteUri, String authToken, String localUri,
                                               Boolean appearanceFrame, ImageSize appearanceSize) {
        QuatefenPhotoContentView view = new QuatefenPhotoContentView(context);
        view.setOriginalValue(originalValue);
        view.setReadOnly(readOnly);
        view.mimeType = mimeType;
        view.remoteUri = remoteUri;
        // The thumbnail is the remote URI with "/thumbnails?size=640" appended; onLoadingFailed
        // recognises a thumbnail by the same suffix, so both must change together.
        view.thumbnailUri = TextUtils.isEmpty(remoteUri) ? null : remoteUri + "/thumbnails?size=640";
        view.authToken = authToken;
        view.localUri = localUri;
        view.appearanceFrame = appearanceFrame;
        view.appearanceSize = appearanceSize;
        view.buildContent();
        return view;
    }

    public static boolean isPhotoType(String mimeType) {
        return QuatefenPhotoContentView.CONTENT_TYPE.equals(mimeType);
    }

    public boolean isNetworkUri(String url) {
        return FileUtil.isUrl(url);
    }

    /**
     * Percentage of the base width: MEDIUM gives 50, SMALL 33, and LARGE, null or any other value
     * 100.
     */
    @Override
    protected int getImageRatio() {
        if (appearanceSize == null) {
            return 100;
        }
        switch (appearanceSize) {
            case MEDIUM:
                return 50;
            case SMALL:
                return 33;
            case LARGE:
            default:
                return 100;
        }
    }

    public Boolean getAppearanceFrame() {
        return appearanceFrame == null ? false : appearanceFrame;
    }

    public ImageSize getAppearanceSize() {
        return appearanceSize == null ? DEFAULT_SIZE : appearanceSize;
    }

    /**
     * ローカルファイルを返却する
     *
     * @return ローカルファイル。ローカルURIがない場合はnull
     */
    public File getLocalFile() {
        String localUri = getLocalUri();
        if (localUri == null || FileUtil.isUrl(localUri)) {
            return null;
        } else {
            if (localUri.startsWith("file://")) {
                return new File(localUri.substring(7));
            }
            return new File(localUri);
        }
    }

    @Override
    protected View createContentView() {
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Keeps the photo at the start edge and vertically centered when it is narrower or shorter
        // than its container.
        lparams.gravity = (Gravity.START | Gravity.CENTER_VERTICAL);

        ImageView view = new QuatefenPhotoView(getContext());
        // bindContent finds the photo view again through this tag.
        view.setTag(Integer.valueOf(TagKeys.photoView));
        view.setLayoutParams(lparams);
        return view;
    }

    @Override
    protected boolean isWeighted() {
        // Weighted only for mime types starting with "image/"; null or empty gives false.
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/");
    }

    @Override
    protected boolean isTrailing() {
        return false;
    }

    @Override
    protected boolean computeEnabled() {
        return true;
    }

    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.imageScale = ss.imageScale;
        this.mimeType = ss.mimeType;
        this.remoteUri = ss.remoteUri;
        this.thumbnailUri = ss.thumbnailUri;
        this.localUri = ss.localUri;
        this.appearanceFrame = ss.appearanceFrame;
        this.appearanceSize = ss.appearanceSize;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        SavedState ss = new SavedState(state);

        ss.imageScale = this.imageScale;
        ss.mimeType = this.mimeType;
        ss.remoteUri = this.remoteUri;
        ss.thumbnailUri = this.thumbnailUri;
        ss.localUri = this.localUri;
        ss.appearanceFrame = this.appearanceFrame;
        ss.appearanceSize = this.appearanceSize;

        return ss;
    }

    @Override
    protected void bindContent() {
        QuatefenPhotoView view = (QuatefenPhotoView) findViewWithTag(TagKeys.photoView);
        // Nothing is bound when the tagged photo view is not found.
        if (view == null) {
            return;
        }

        // Base width and height come from ThemeManager's getVariant and getFontSize values.
        int width = ThemeManager.getInstance().getVariant();
        int height = ThemeManager.getInstance().getFontSize();

        // E.g. width 1000 and height 800 with MEDIUM and imageScale 0.5: width 500 then 250,
        // height 400 then 200, each then reduced by this view's padding.
        width = Math.round((float) width * getImageRatio() / 100f);
        height = Math.round(height * 0.5f);
        if (imageScale != null && imageScale < 1f) {
            width = Math.round(width * imageScale);
            height = Math.round(height * imageScale);
        }

        width -= (getPaddingLeft() + getPaddingRight());
        height -= (getPaddingTop() + getPaddingBottom());

        // The sized placeholder is set before any load; the listeners test for it to tell that no
        // image has arrived yet.
        view.setImageDrawable(null);
        RectBackgroundDrawable backgroundDrawable = new RectBackgroundDrawable(this.getDesign(), this.getUnits());
        backgroundDrawable.setSize(width, height);
        view.setImageDrawable(backgroundDrawable);

        //  ローカルがあればローカルから、なければ縮小版サムネイル、オリジナル、の順で画像を取得する
        for (String uriString : new String[]{localUri, thumbnailUri != null ? thumbnailUri : null, remoteUri != null ? remoteUri : null}) {
            // Null or empty candidates are skipped; the first one that passes the checks below
            // ends the loop, whether it loads at once or asynchronously.
            if (!TextUtils.isEmpty(uriString)) {
                Uri uri = Uri.parse(uriString);

                // Non-network candidates must name an existing file that decodes as an image,
                // otherwise the loop moves to the next source.
                if (!isNetworkUri(uriString)) {
                    File uriFile = new File(uri.getPath());
                    if (!uriFile.exists()) {
                        //  ローカル取得不能
                        continue;
                    }
                    //  有効な画像ファイルか確認する
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Decoding only the bounds reads the header without allocating pixels; an
                    // undecodable file leaves the size at zero or below.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(uriFile.getAbsolutePath(), opt);
                    if (opt.outWidth <= 0 || opt.outHeight <= 0) {
                        //  画像ファイルとして不正だと判断
                        continue;
                    }
                }

                ImageSource.FileImageItem item = new ImageSource.FileImageItem(uri, width, height);
                ImageSource source = (item.isOnline() ? ImageSource.ONLINE : ImageSource.LOCAL_FILE);
                // RGB_565 uses two bytes per pixel and keeps no alpha.
                Bitmap.Config config = Bitmap.Config.RGB_565;
                boolean frame = (appearanceFrame == null ? false : appearanceFrame);
                String authToken = this.authToken;
                // ファイルがローカルにあるならすぐさま生成
                if (!ImageSource.ONLINE.equals(source) && FileBitmapCache.getInstance().hasFileCache(source, item)) {
                    view.setImage(source, item, config, frame);
                    break;
                } else {
                    // Weak references let a pending load finish without keeping this view or the
                    // photo view alive.
                    WeakReference<QuatefenPhotoContentView> contentRef = new WeakReference<>(this);
                    WeakReference<QuatefenPhotoView> photoRef = new WeakReference<>(view);
                    ImageLoader.SimpleImageListener listener = new ImageLoader.SimpleImageListener() {
                        @Override
                        public void onLoadingDuplicated(ImageSource loadedSource, ImageSource.ImageItem loadedItem) {
                            QuatefenPhotoView photoView = photoRef.get();
                            // A duplicated request while the placeholder is still shown reruns
                            // bindContent, which repeats the source selection.
                            if (photoView != null && photoView.getDrawable() instanceof RectBackgroundDrawable) {
                                QuatefenPhotoContentView content = contentRef.get();
                                if (content != null) {
                                    content.bindContent();
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(ImageSource loadedSource, ImageSource.ImageItem loadedItem) {
                            QuatefenPhotoView photoView = photoRef.get();
                            if (photoView != null) {
                                // Sets the source and item captured by this bind, not the ones the
                                // loader reports.
                                photoView.setImage(source, item, config, frame);
                            }
                        }

                        @Override
                        public void onLoadingFailed(ImageSource loadedSource, ImageSource.ImageItem loadedItem) {
                            super.onLoadingFailed(loadedSource, loadedItem);
                            QuatefenPhotoView photoView = photoRef.get();
                            // A failure acts only if this listener is still the one stored under
                            // TagKeys.imageListener. Failures from requests replaced by a later bind are
                            // therefore ignored.
                            Object listenerHolder = photoView == null ? null : photoView.getTag(TagKeys.imageListener);
                            if (photoView != null && CompareUtils.objectsEqual(listenerHolder, this)) {
                                // リモートアクセスに失敗した場合
                                if (ImageSource.ONLINE.equals(source)) {
                                    // Only a failed thumbnail is handled; a failed original keeps
                                    // the placeholder.
                                    if (!item.getUri().toString().endsWith("/thumbnails?size=640")) {
                                        // 縮小版以外の読み込みの場合は何もしない
                                        return;
                                    }
                                    // E.g. the thumbnail fails while the placeholder shows:
                                    // thumbnailUri becomes null, the candidates become local, null
                                    // and remote, and the rebind loads the remote original.
                                    if (photoView.getDrawable() instanceof RectBackgroundDrawable) {
                                        // サムネイルURIを破棄して取得し直す
                                        QuatefenPhotoContentView content = contentRef.get();
                                        if (content != null) {
                                            content.clearThumbnailUri();
                                            content.bindContent();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    // Storing the listener replaces any listener from an earlier bind, which makes
                    // the identity check in onLoadingFailed ignore older failures.
                    view.setTag(TagKeys.imageListener, listener);
                    // The auth token travels with the URI, and the load is sized to the computed
                    // width and height.
                    ImageLoader.getInstance().loadAuthUriSized(new UriWithAuth(uri, authToken), width, height, config, true, listener);
                }

                // ローカルの画像ソースが存在していたらそっちを優先するため以後のループは不要
                break;
            }
        }
    }

    /**
     * Only create sets thumbnailUri, so once cleared later binds of this view skip the thumbnail;
     * a cleared value is also what SavedState keeps.
     */
    private void clearThumbnailUri() {
        this.thumbnailUri = null;
    }

    /**
     * Setters only store values; the view shows them only when bindContent runs again.
     */
    public void setAppearanceFrame(Boolean appearanceFrame) {
        this.appearanceFrame = appearanceFrame;
    }

    public void setAppearanceSize(ImageSize appearanceSize) {
        this.appearanceSize = appearanceSize;
    }

    public void setImageScale(Float imageScale) {
        // E.g. 1.5 becomes 1, 0.3 stays 0.3 and null stays null.
        this.imageScale = (imageScale == null ? null : Math.min(imageScale, 1f));
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    /**
     * Saves scale, mime type, all three URIs, frame flag and size; the size is written as its
     * value() string, or null, and read back with ImageSize.valueOfSelf.
     */
    protected static class SavedState extends ViewSavedState {
        public Float imageScale;
        public String mimeType;
        public String remoteUri;
        public String thumbnailUri;
        public String localUri;
        public Boolean appearanceFrame;
        public ImageSize appearanceSize;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void readExtra(Parcel in) {
            // Read order must match writeExtra field for field, or every later value is read from
            // the wrong place.
            this.imageScale = ParcelUtils.readFloatObject(in);
            this.mimeType = ParcelUtils.readString(in);
            this.remoteUri = ParcelUtils.readString(in);
            this.thumbnailUri = ParcelUtils.readString(in);
            this.localUri = ParcelUtils.readString(in);
            this.appearanceFrame = ParcelUtils.readBooleanObject(in);
            this.appearanceSize = ImageSize.valueOfSelf(ParcelUtils.readString(in));
        }

        @Override
        protected void writeExtra(Parcel out, int flags) {
            ParcelUtils.writeFloatObject(out, this.imageScale);
            ParcelUtils.writeString(out, this.mimeType);
            ParcelUtils.writeString(out, this.remoteUri);
            ParcelUtils.writeString(out, this.thumbnailUri);
            ParcelUtils.writeString(out, this.localUri);
            ParcelUtils.writeBooleanObject(out, this.appearanceFrame);
            ParcelUtils.writeString(out, (this.appearanceSize == null ? null : this.appearanceSize.value()));
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
