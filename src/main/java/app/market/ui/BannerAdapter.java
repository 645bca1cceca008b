/*
 * Binds banner rows. For each position the banner section is shown, and if the item has a
 * non-empty banner image string it is parsed as a Uri and loaded into the holder's FitImageView.
 * The load listener resizes the view to the bitmap's aspect ratio once the image arrives.
 * Otherwise the listener tag and the image are cleared, so a recycled row keeps nothing from its
 * earlier item. The listener reaches the view only through a WeakReference, so a pending load does
 * not keep a discarded view alive.
 */
package app.market.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.agenda.R;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;

import java.lang.ref.WeakReference;

import app.astro.ImageLoader;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.util.BuildConfigReader;
import app.util.Size2;

/**
 * バナー一覧のアダプタ
 */
public class BannerAdapter extends MarketListAdapter<BannerValue> {

    public BannerAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindViewHolder(int position, View convertView, ItemViewHolder holder) {
        BannerValue item = getItem(position);

        holder.showBanner();
        final ItemViewHolder.BannerSection bannerHolder = holder.banner;
        // A null item and an empty image string are handled alike, by the else branch.
        if(item != null && !TextUtils.isEmpty(item.bannerImage)) {
            final WeakReference<FitImageView> imageRef = new WeakReference<FitImageView>(bannerHolder.image);
            final ImageLoader.SimpleImageListener imageListener = new ImageLoader.SimpleImageListener() {
                @Override
                public void onLoadingComplete(ImageSource source, ImageSource.ImageItem item) {
                    FitImageView view = imageRef.get();
                    if(view != null) {
                        int containerWidth = view.getWidth();
                        int containerHeight = view.getHeight();
                        // The bitmap size is read from the shared file cache for the loaded source
                        // and item; null means no size is known, so the view is only refreshed and
                        // its layout is left as it is.
                        Size2 size = FileBitmapCache.getInstance().getBitmapSize(source, item);

                        if(BuildConfigReader.DEBUG) {
                            Log.d("Market", String.format("BannerAdapter : w=%d, h=%d, bmp=%s", containerWidth, containerHeight, size));
                        }
                        if(size == null) {
                            view.refresh();
                        } else {
                            if(UniversalImageView.AdjustMode.WIDTH.equals(view.getAdjust())) {
                                // ImageViewの幅に合わせて高さを調整する
                                float wScale = (float) containerWidth / (float) size.getWidth();
                                int fixedHeight = Math.round(size.getHeight() * wScale);
                                ViewGroup.LayoutParams vlp = view.getLayoutParams();
                                // Layout params are set and the view refreshed only when the
                                // computed value differs, so a row that is already sized is not
                                // laid out again.
                                if(vlp.height != fixedHeight) {
                                    vlp.height = fixedHeight;
                                    view.setLayoutParams(vlp);
                                    view.refresh();
                                }
                            } else if(UniversalImageView.AdjustMode.HEIGHT.equals(view.getAdjust())) {
                                // ImageViewの高さに合わせて幅を調整する
                                float hScale = (float) containerHeight / (float) size.getHeight();
                                int fixedWidth = Math.round(size.getWidth() * hScale);
                                ViewGroup.LayoutParams vlp = view.getLayoutParams();
                                if(vlp.width != fixedWidth) {
                                    vlp.width = fixedWidth;
                                    view.setLayoutParams(vlp);
                                    view.refresh();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onLoadingDuplicated(ImageSource source, ImageSource.ImageItem item) {
                    // The weak reference may already be cleared here, in which case nothing is
                    // reloaded.
                    UniversalImageView view = imageRef.get();
                    if(view != null) {
                        view.reload(true);
                    }
                }
            };
            bannerHolder.image.setTag(R.id.vtag_listener, imageListener);
            bannerHolder.image.loadUri(Uri.parse(item.bannerImage), imageListener);
        } else {
            // Clearing the tag drops the listener of the earlier item this recycled view showed.
            bannerHolder.image.setTag(R.id.vtag_listener, null);
            bannerHolder.image.clearImage();
        }
    }
}
