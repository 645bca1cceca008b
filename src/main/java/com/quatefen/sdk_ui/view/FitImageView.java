/*
 * Sizes this image view to keep the loaded image's aspect ratio: when an adjust mode is set,
 * onMeasure keeps one dimension and computes the other from the size held by the current
 * CacheDrawable. The file, resource and URI setters all go to the matching load method with no
 * listener. Each load method records its source in loadImage, wraps the caller's listener in a
 * local callback, and passes that callback to the superclass loader. When a load completes or is
 * reported as a duplicate, the callback requests a new layout and redraw, so onMeasure runs again
 * with the image size. loadImage is written into SavedState on save and read back on restore.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.quatefen.sdk_ui.util.IViewInstanceState;

import java.io.File;
import java.lang.ref.WeakReference;

import app.astro.ImageLoader;

import app.cache.ImageSource;

import app.util.ParcelUtils;
import app.util.Size2;

/**
 * 画像サイズに合わせて幅または高さを調整するImageView。
 */
public class FitImageView extends UniversalImageView {

    /**
     * Source of the latest load request. It is null until the first load, is replaced at the start
     * of every load method, and is carried through instance-state save and restore.
     */
    private LoadImage loadImage = null;

    public FitImageView(Context context) {
        super(context);
    }

    public FitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageFile(File file) {
        // Routed through loadFile so the source is recorded and the relayout-on-load callback is
        // attached. The caller gets no load events here.
        loadFile(file, null);
    }

    @Override
    public void setImageResource(int resId) {
        loadResource(resId, null);
    }

    @Override
    public void setImageURI(Uri uri) {
        loadUri(uri, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A null mode, or a mode other than WIDTH or HEIGHT, measures exactly as the superclass
        // does.
        AdjustMode adjust = getAdjust();
        if(adjust == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if(AdjustMode.WIDTH.equals(adjust)) {
            // WIDTH mode keeps the offered width and forces an exact height from the image ratio.
            // For example, a width of 300 with a 600x400 image gives round(300 / 600 * 400) = 200.
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            try {
                Drawable drawable = getDrawable();
                // The specs are left unchanged when the offered width is 0 or the drawable is not
                // a CacheDrawable. That happens, for example, before any cached image is set.
                if(width >  0 && drawable instanceof BitmapCacheView.CacheDrawable) {
                    Size2 size = ((BitmapCacheView.CacheDrawable) drawable).getImageSize();
                    if(size != null) {
                        int w = size.getWidth();
                        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                                Math.round((width / (float)w) * size.getHeight()), View.MeasureSpec.EXACTLY
                        );
                    }
                }
            } finally {
                // Placed in finally so super.onMeasure runs on every path, even if reading the
                // drawable or its size throws. The superclass call is what records the measured
                // dimensions for this pass.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if(AdjustMode.HEIGHT.equals(adjust)) {
            // HEIGHT mode is the mirror case: it keeps the offered height and forces an exact
            // width. For example, a height of 150 with a 400x300 image gives round(150 / 300 *
            // 400) = 200.
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            try {
                Drawable drawable = getDrawable();
                if(height >  0 && drawable instanceof BitmapCacheView.CacheDrawable) {
                    Size2 size = ((BitmapCacheView.CacheDrawable) drawable).getImageSize();
                    if(size != null) {
                        int h = size.getHeight();
                        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                                Math.round((height / (float)h) * size.getWidth()), View.MeasureSpec.EXACTLY
                        );
                    }
                }
            } finally {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Saved state that adds the recorded load source to the superclass view state.
     */
    protected static class SavedState extends IViewInstanceState.ViewSavedState {
        public LoadImage loadImage;
        SavedState(Parcelable superState) {
            super(superState);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeExtra(Parcel dest, int flags) {
            // writeExtra and readExtra must handle the same single value in the same order, or
            // restoring reads the wrong data.
            ParcelUtils.writeParcelable(dest, loadImage, flags);
        }

        @Override
        protected void readExtra(Parcel in) {
            loadImage = (LoadImage) ParcelUtils.readParcelable(in, UniversalImageView.class.getClassLoader());
        }

        /**
         * Creator used by the Parcelable machinery to rebuild a SavedState from a parcel through
         * the Parcel constructor.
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

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that was not produced by onSaveInstanceState here is handed to the superclass
        // unchanged, and loadImage stays as it is.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return ;
        } else {
            SavedState savedState = (SavedState) state;
            // The wrapped superclass state is unwrapped and restored first, then the load source
            // is copied back. This only sets the field and starts no load.
            super.onRestoreInstanceState(savedState.getSuperState());
            loadImage = savedState.loadImage;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The superclass state is wrapped so that onRestoreInstanceState can unwrap it with
        // getSuperState.
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState state = new SavedState(parcelable);
        state.loadImage = loadImage;
        return state;
    }

    @Override
    public void loadFile(File file, final ImageLoader.DisplayListener listener) {
        // The source is recorded before loading starts, so a state saved while the load is still
        // running already holds it.
        loadImage = new LoadImage(file);
        // The callback reaches the view only through a weak reference, so it holds no strong
        // reference to the view. If the view has been collected, the relayout steps are skipped.
        final java.lang.ref.WeakReference<ImageView> ref = new WeakReference<ImageView>(this);
        // The callback adapts to the caller's listener. Abort, change and finish events go out
        // only if the listener also implements those optional interfaces. The other
        // DisplayListener events go out whenever the listener is non-null.
        class FileLoadCallback implements ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener {

            @Override
            public void onLoadingAborted(ImageSource source, ImageSource.ImageItem item) {
                if(listener instanceof ImageLoader.AbortListener) {
                    ((ImageLoader.AbortListener) listener).onLoadingAborted(source, item);
                }
            }

            @Override
            public void onDetectedChange(ImageSource source, ImageSource.ImageItem item) {
                if(listener instanceof ImageLoader.ChangeListener) {
                    ((ImageLoader.ChangeListener) listener).onDetectedChange(source, item);
                }
            }

            /**
             * The caller hears about completion first. Then requestLayout reruns onMeasure now
             * that the image size is known, and postInvalidate asks for a redraw without having to
             * be called on the UI thread.
             */
            @Override
            public void onLoadingComplete(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingComplete(source, item);
                }
                ImageView imageView = ref.get();
                if(imageView != null) {
                    imageView.requestLayout();
                    imageView.postInvalidate();
                }
            }

            @Override
            public void onLoadingStarted(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingStarted(source, item);
                }
            }

            @Override
            public void onLoadingFailed(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingFailed(source, item);
                }
            }

            /**
             * A duplicated load also means an image is now available, so it triggers the same
             * relayout and redraw as a completed load.
             */
            @Override
            public void onLoadingDuplicated(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingDuplicated(source, item);
                }
                ImageView imageView = ref.get();
                if(imageView != null) {
                    imageView.requestLayout();
                    imageView.postInvalidate();
                }
            }

            @Override
            public void onLoadingFinished(ImageSource source, ImageSource.ImageItem item) {
                if(listener instanceof ImageLoader.FinishListener) {
                    ((ImageLoader.FinishListener) listener).onLoadingFinished(source, item);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingCancelled(source, item);
                }
            }
        }
        // The superclass receives only the wrapping callback. The caller's listener is reached
        // through it and never directly.
        super.loadFile(file, new FileLoadCallback());
    }

    @Override
    public void loadResource(int resId, final ImageLoader.DisplayListener listener) {
        // Works like loadFile, but records the resource id as the source and then delegates to the
        // superclass resource loader.
        loadImage = new LoadImage(resId);
        final java.lang.ref.WeakReference<ImageView> ref = new WeakReference<ImageView>(this);
        class ResourceLoadCallback implements ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener {

            @Override
            public void onLoadingAborted(ImageSource source, ImageSource.ImageItem item) {
                if(listener instanceof ImageLoader.AbortListener) {
                    ((ImageLoader.AbortListener) listener).onLoadingAborted(source, item);
                }
            }

            @Override
            public void onDetectedChange(ImageSource source, ImageSource.ImageItem item) {
                if(listener instanceof ImageLoader.ChangeListener) {
                    ((ImageLoader.ChangeListener) listener).onDetectedChange(source, item);
                }
            }

            /**
             * After forwarding, a completed resource load triggers relayout and redraw so the
             * ratio-based measurement can apply.
             */
            @Override
            public void onLoadingComplete(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingComplete(source, item);
                }
                ImageView imageView = ref.get();
                if(imageView != null) {
                    imageView.requestLayout();
                    imageView.postInvalidate();
                }
            }

            @Override
            public void onLoadingStarted(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingStarted(source, item);
                }
            }

            @Override
            public void onLoadingFailed(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingFailed(source, item);
                }
            }

            /**
             * Duplicated resource loads refresh layout in the same way as completed ones.
             */
            @Override
            public void onLoadingDuplicated(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingDuplicated(source, item);
                }
                ImageView imageView = ref.get();
                if(imageView != null) {
                    imageView.requestLayout();
                    imageView.postInvalidate();
                }
            }

            @Override
            public void onLoadingFinished(ImageSource source, ImageSource.ImageItem item) {
                if(listener instanceof ImageLoader.FinishListener) {
                    ((ImageLoader.FinishListener) listener).onLoadingFinished(source, item);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingCancelled(source, item);
                }
            }
        }
        super.loadResource(resId, new ResourceLoadCallback());
    }

    @Override
    public void loadUri(Uri uri, final ImageLoader.DisplayListener listener) {
        // Works like loadFile, but records the URI as the source and then delegates to the
        // superclass URI loader.
        loadImage = new LoadImage(uri);
        final java.lang.ref.WeakReference<ImageView> ref = new WeakReference<ImageView>(this);
        class UriLoadCallback implements ImageLoader.DisplayListener, ImageLoader.FinishListener, ImageLoader.ChangeListener, ImageLoader.AbortListener {

            @Override
            public void onLoadingAborted(ImageSource source, ImageSource.ImageItem item) {
                if(listener instanceof ImageLoader.AbortListener) {
                    ((ImageLoader.AbortListener) listener).onLoadingAborted(source, item);
                }
            }

            @Override
            public void onDetectedChange(ImageSource source, ImageSource.ImageItem item) {
                if(listener instanceof ImageLoader.ChangeListener) {
                    ((ImageLoader.ChangeListener) listener).onDetectedChange(source, item);
                }
            }

            /**
             * After forwarding, a completed URI load triggers relayout and redraw so the
             * ratio-based measurement can apply.
             */
            @Override
            public void onLoadingComplete(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingComplete(source, item);
                }
                ImageView imageView = ref.get();
                if(imageView != null) {
                    imageView.requestLayout();
                    imageView.postInvalidate();
                }
            }

            @Override
            public void onLoadingStarted(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingStarted(source, item);
                }
            }

            @Override
            public void onLoadingFailed(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingFailed(source, item);
                }
            }

            /**
             * Duplicated URI loads refresh layout in the same way as completed ones.
             */
            @Override
            public void onLoadingDuplicated(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingDuplicated(source, item);
                }
                ImageView imageView = ref.get();
                if(imageView != null) {
                    imageView.requestLayout();
                    imageView.postInvalidate();
                }
            }

            @Override
            public void onLoadingFinished(ImageSource source, ImageSource.ImageItem item) {
                if(listener instanceof ImageLoader.FinishListener) {
                    ((ImageLoader.FinishListener) listener).onLoadingFinished(source, item);
                }
            }

            @Override
            public void onLoadingCancelled(ImageSource source, ImageSource.ImageItem item) {
                if(listener != null) {
                    listener.onLoadingCancelled(source, item);
                }
            }
        }
        super.loadUri(uri, new UriLoadCallback());
    }

    /**
     * 読み込んだ画像の指定元。
     */
    private static class LoadImage implements Parcelable {
        /**
         * Each typed constructor sets exactly one of these three fields and leaves the others
         * null. The no-argument constructor leaves all three null.
         */
        public Uri uri;
        public Integer resourceId;
        public File file;

        public LoadImage() {
        }

        public LoadImage(Uri uri) {
            this.resourceId = null;
            this.uri = uri;
            this.file = null;
        }

        public LoadImage(int resourceId) {
            this.resourceId = resourceId;
            this.uri = null;
            this.file = null;
        }

        public LoadImage(File file) {
            this.resourceId = null;
            this.uri = null;
            this.file = file;
        }

        /**
         * Reads the fields in the order writeToParcel writes them: resource id, then URI, then
         * file. Changing one side without the other corrupts restored state.
         */
        private LoadImage(Parcel in) {
            this.resourceId = ParcelUtils.readIntegerObject(in);
            this.uri = (Uri) ParcelUtils.readParcelable(in, Uri.class.getClassLoader());
            this.file = (File) ParcelUtils.readSerializable(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A boxed resource id is written so that null can be told apart from a real id. The
            // File goes through Serializable because File is not Parcelable.
            ParcelUtils.writeIntegerObject(dest, this.resourceId);
            ParcelUtils.writeParcelableDefault(dest, this.uri);
            ParcelUtils.writeSerializable(dest, this.file);
        }

        /**
         * Creator used when SavedState reads its LoadImage back from a parcel.
         */
        public static final Parcelable.Creator<LoadImage> CREATOR = new Parcelable.Creator<LoadImage>() {
            @Override
            public LoadImage createFromParcel(Parcel source) {
                return new LoadImage(source);
            }

            @Override
            public LoadImage[] newArray(int size) {
                return new LoadImage[size];
            }
        };
    }
}
