/*
 * Shows one market product as a single ListView fed by a composite adapter, with a header row
 * (icon, texts, action button, screenshots), a comment section and a strip of other products from
 * the same provider. On view creation it either rebinds what was restored from the saved bundle or
 * runs an async load. That load fetches the product detail, the provider's other products, the
 * local purchase record and the calendar subscription state, then stores and binds them. The
 * action button's click opens an acquire or a release confirmation, and numbered alert dialogs
 * link those confirmations to subscribeProduct and unsubscribeProduct, whose result dialogs close
 * the activity when dismissed.
 */
package app.market.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.SideMenuPreferences;
import com.quatefen.open.billing.ProductBillingHandler;
import com.quatefen.open.billing.ProductDto;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.PhotoItem;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.open.market.MarketAnotherProductDetailActivity;
import com.quatefen.open.market.MarketRatingActivity;
import com.quatefen.open.photo.PhotoViewActivity;
import com.quatefen.open.view.sidemenu.MenuPosition;
import com.quatefen.sdk_common.http.data.market.detail.ProductValue;
import com.quatefen.sdk_common.http.data.market.detail.ProviderValue;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JSectionView;
import com.quatefen.sdk_ui.widget.JTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.listing.CompositeAdapter;
import agreement.ContentViewBinder;
import agreement.DialogAsyncTask;
import app.analytics.FlurryTracker;
import api.client.SearchClient;
import billing.BillingDispatcher;
import billing.PaymentRoute;
import billing.PremiumManager;
import app.cache.ImageSource;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.calendar.query.PurchaseProductSync;
import app.market.data.ProductDetail;
import app.market.data.ProviderList;
import app.market.data.RatingPage;
import app.dialog.BillingServiceSelectFragment;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import http.HttpTransportFactory;
import json.JsonConverter;
import api.model.Calendar2;
import app.prefs.GeneralPreferences;
import app.theme.ThemeManager;
import types2.ProductType;
import types2.PurchaseType;
import app.astro.DialogHelper;
import app.astro.DimensionConverter;
import app.astro.ImageLoader;
import app.util.BuildConfigReader;

/**
 * Several listener interfaces are reused as entry points: the LoadStateListener callbacks start
 * the acquire and release flows, onRefresh appends the next ratings page, onRetry opens review
 * writing or account setup, and the dialog listeners receive alert results keyed by numeric dialog
 * id.
 */
public class MarketProductDetailFragment extends BillingBaseFragment implements LoadStateListener, RefreshRetryListener, BillingServiceSelectFragment.OnBillingServiceSelectListener, JAlertDialogFragment.ClickListener, JAlertDialogFragment.CancelListener, JAlertDialogFragment.DismissListener {
    /**
     * Debug Tag
     */
    private static final String TAG = MarketProductDetailFragment.class.getSimpleName();

    /**
     * リストビュー
     */
    private ListView listView;

    /**
     * ヘッダ: テキスト
     */
    private JTextView headerTitle;

    /**
     * ヘッダ
     */
    private View headerView;

    /**
     * レーティング: アダプタ
     */
    private CommentAdapter ratingsAdapter;

    /**
     * レーティング: 表示用
     */
    private View commentView;

    /**
     * Provider: 表示用
     */
    private View providerView;

    /**
     * Builds the adapter rows in a fixed order: header view, comment section header, ratings
     * adapter, provider view. The views are kept in fields so bindProductViews can fill them
     * later, which means this must run before any bind; onCreateView sets it on the list first.
     */
    private BaseAdapter buildAdapter() {
        final CompositeAdapter adapter = new CompositeAdapter();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        {
            // Inflated without a parent because the composite adapter, not a container, places the
            // row.
            View v = inflater.inflate(R.layout.item_market_detail_header, null, false);
            headerView = v;

            final JButton button = (JButton) v.findViewById(R.id.price);
            if(button != null) {
                // The click listener reaches the fragment through a weak reference, so once the
                // fragment has been collected a click does nothing.
                final WeakReference<LoadStateListener> weakFragment = new WeakReference<LoadStateListener>(this);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadStateListener fragment = weakFragment.get();
                        if(fragment != null) {
                            // The tag is the pair set by bindProductViews. A missing or
                            // wrong-typed tag decodes to no contract and not subscribing, which
                            // leads to the acquire branch.
                            Object tag = v.getTag(R.id.vtag_item);
                            Pair<ProductDto, Boolean> productState = (tag instanceof Pair) ? (Pair<ProductDto, Boolean>) tag : null;
                            ProductDto productDto = productState != null && productState.first instanceof ProductDto ? productState.first : null;
                            Boolean subscribing = productState != null && productState.second instanceof Boolean ? productState.second : null;
                            if(productDto != null) {
                                // 削除/登録: 締結情報あり
                                boolean isCanceled = Boolean.TRUE.equals(productDto.cancelled);
                                // Mirrors the label rules in bindProductViews so the action
                                // matches the text. Example: a non-calendar product with an
                                // uncancelled contract is releasable, so the click opens the
                                // release dialog; a calendar product whose calendar is not
                                // subscribing is not releasable, so the click opens the
                                // acquire/restore dialog.
                                boolean isReleasable = !ProductType.CALENDAR.equals(productDto.contentType) || (subscribing != null && subscribing);
                                if(isCanceled || !isReleasable) {
                                    fragment.onLoadStarted(); // 取得/復元ボタン
                                } else {
                                    fragment.onLoadFinished(); // 削除ボタン
                                }

                            } else {
                                // 取得: 締結情報なし
                                if(subscribing != null && subscribing) {
                                    fragment.onLoadFinished(); // 削除ボタン
                                } else {
                                    fragment.onLoadStarted(); // 取得ボタン
                                }
                            }
                        }
                    }
                });
            }
            // Each inflated row is passed through scaleView before it is added to the adapter.
            ContentViewBinder.scaleView(v);
            adapter.addView(v);
        }
        {
            {
                // Section header for comments; its title and command button are set up here, and
                // bindProductViews hides them again.
                View v = inflater.inflate(R.layout.item_list_section, null, false);
                commentView = v;

                final JTextView title = (JTextView) v.findViewById(R.id.section_title);
                if(title != null) {
                    title.setText(R.string.comment);
                }
                final JButton button = (JButton) v.findViewById(R.id.section_command);
                final WeakReference<RefreshRetryListener> weakFragment = new WeakReference<RefreshRetryListener>(this);
                // The button starts hidden; when clicked it calls onRetry, which opens account
                // setup or the review screen.
                button.setText(R.string.markets__write_comment);
                button.setVisibility(View.GONE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RefreshRetryListener fragment = weakFragment.get();
                        if(fragment != null) {
                            // The weak reference is checked first, so a click after the fragment
                            // is gone is ignored.
                            fragment.onRetry(); // レビュー書くボタン
                        }
                    }
                });
                ContentViewBinder.scaleView(v);
                adapter.addView(v);
            }
            // The ratings adapter gets a back reference to this fragment and is added as a child
            // adapter, so its rows come right after the comment header.
            ratingsAdapter = new CommentAdapter(getActivity());
            ratingsAdapter.setFragment(this);
            adapter.addAdapter(ratingsAdapter);
        }
        {
            // Provider row; its container is refilled on every bind with one item per provider
            // entry.
            View v = inflater.inflate(R.layout.item_market_detail_provider, null, false);
            providerView = v;

            final JTextView title = (JTextView) v.findViewById(R.id.section_title);
            if(title != null) {
                title.setText(R.string.markets__provider_other);
            }
            ContentViewBinder.scaleView(v);
            adapter.addView(v);
        }

        return adapter;
    }

    /**
     * インスタンスを生成する
     * @param productId 商品コード
     * @return インスタンス
     */
    public static MarketProductDetailFragment newInstance(final String productId) {
        // The id travels in the arguments under "product_id"; onCreateView reads it from there
        // only when there is no saved state.
        final Bundle args = new Bundle();
        args.putString("product_id", productId);

        final MarketProductDetailFragment fragment = new MarketProductDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 商品詳細を取得する
     * @param productId 商品コード
     */
    private void loadProductDetail(final String productId) {
        // Runs the detail load in a DialogAsyncTask. Results are written to the task's fields on
        // the background thread and read back in onPostExecute.
        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {

            private ProductDetail productDetail = null;
            private RatingPage ratingPage = null;
            private ProviderList providerList = null;
            private ProductDto productDto = null;
            // Starts false and can only be turned on, first by the local calendar lookup and then
            // by the server check.
            private boolean subscribing = false;

            @Override
            protected Boolean doInBackground(Void... voids) {
                FragmentActivity activity = getActivity();
                // Returning false makes onPostExecute finish the activity, so an empty product id
                // or a missing activity closes the screen.
                if(activity == null) {
                    return false;
                }
                if(TextUtils.isEmpty(productId)) {
                    return false;
                }
                SearchClient client = null;
                try {
                    // Builds a token-store context and search client for the current account;
                    // onRefresh builds them the same way.
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter()));
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());
                    // The detail goes into both a local and the task field, so the lookups below
                    // and onPostExecute see the same object.
                    ProductDetail productDetail = this.productDetail = client.getProduct(productId, Boolean.FALSE);
                    // The provider lookup has its own catch: an IOException here leaves
                    // providerList null without failing the load, and the screen then shows no
                    // provider strip.
                    try {
                        String providerId = productDetail != null && productDetail.productDetail != null ? productDetail.productDetail.providerId : null;
                        if(!TextUtils.isEmpty(providerId)) {
                            // 同一の提供元の商品情報を取得
                            this.providerList = client.getProvider(providerId, productId, null);
                        }
                    } catch (IOException e) {
                        // no handling.
                    }
                    // 購入済み商品を取得
                    InternalContract.PurchaseProduct purchaseProduct = PurchaseProductSync.findProduct(tokenStoreContext, productId);
                    if(purchaseProduct != null) {
                        this.productDto = ProductDto.fromPurchaseProduct(purchaseProduct);
                    }
                    // カレンダーの場合は購読準備チェック
                    String calId = productDetail != null && productDetail.productDetail != null ? productDetail.productDetail.calendarId : null;
                    if(!TextUtils.isEmpty(calId)) {
                        // A local calendar with this sync id counts as subscribing; the server is
                        // asked only when there is no local match.
                        this.subscribing |= CalendarQuery.getCalendarBySyncId(activity, calId) != null;
                        if(!this.subscribing) {
                            // サーバー上の購読状態を確認する
                            try {
                                String accountName = QuatefenApplication.getInstance().getAccountName();
                                CalendarApiClient calApiClient = new CalendarApiClient(tokenStoreContext, accountName);
                                Calendar2 calendar2 = calApiClient.getCalendar(calId);
                                // A null subscribing flag from the server, or an IOException,
                                // leaves the value false.
                                if(calendar2 != null && calendar2.subscribing != null) {
                                    this.subscribing |= calendar2.subscribing;
                                }

                            } catch (IOException e) {
                                // no handling.
                            }
                        }
                    }
                    // Success is reported even if the provider or server-subscription checks
                    // failed; an IOException from the product fetch or the purchase lookup reaches
                    // the outer catch and gives false.
                    return true;
                } catch(IOException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to query market. (Product Details)", e);
                    }

                } finally {
                    // The client is closed in finally on every path, and errors from close are
                    // ignored.
                    if(client != null) {
                        try {
                            client.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // On failure the activity is finished and binding is skipped; if there is no
                // activity, execution goes on to store and bind whatever the task collected.
                if(aBoolean == null || !aBoolean) {
                    Activity activity = getActivity();
                    if(activity != null) {
                        activity.finish();
                        return;
                    }
                }

                // Store runs before bind so the fields read by the button handlers, onRefresh and
                // onSaveInstanceState are already set when the views become usable.
                storeProductDetail(productDetail, ratingPage, providerList, productDto, subscribing);
                bindProductViews(productDetail, ratingPage, providerList, productDto, subscribing);
            }

        }.execute();
    }

    /**
     * Fills the header, comment and provider rows from the arguments, not from the fields.
     * onCreateView calls it with all nulls to reset the rows, and the real data is bound after
     * loading or restore. It ends with notifyDataSetChanged so the list redraws, and it returns
     * early when the list has no CompositeAdapter.
     */
    private void bindProductViews(ProductDetail productDetail, RatingPage ratingPage, ProviderList providerList, ProductDto productDto, boolean subscribing) {
        Context context = getActivity();
        // Supplies the dp-to-pixel conversion used to size the screenshots.
        DimensionConverter dimensionConverter = ThemeManager.getInstance().getLayout();
        ListView listView = this.listView;
        ListAdapter listAdapter = listView == null ? null : listView.getAdapter();
        if(!(listAdapter instanceof CompositeAdapter)) {
            return;
        }
        {
            // ヘッダーテキスト
            JTextView headerTitle = this.headerTitle;
            if(headerTitle != null) {
                ProductValue product = productDetail == null ? null : productDetail.productDetail;
                headerTitle.setText(product != null && !TextUtils.isEmpty(product.productTitle) ? product.productTitle : "");
            }
        }
        {
            // ヘッダー
            View header = this.headerView;
            if(header != null) {
                ProductValue product = productDetail == null ? null : productDetail.productDetail;
                UniversalImageView icon = (UniversalImageView) header.findViewById(R.id.icon);
                RatingBar rating = (RatingBar) header.findViewById(R.id.rating);
                JTextView message1 = (JTextView) header.findViewById(R.id.message_1);
                JTextView message2 = (JTextView) header.findViewById(R.id.message_2);
                JTextView message3 = (JTextView) header.findViewById(R.id.message_3);
                JTextView message4 = (JTextView) header.findViewById(R.id.message_4);
                JButton price = (JButton) header.findViewById(R.id.price);
                LinearLayout imageContainer = (LinearLayout) header.findViewById(R.id.image_container);
                if(icon != null) {
                    // The icon shows only when there is a non-empty URL; otherwise it is cleared
                    // and hidden so an image from an earlier bind does not remain.
                    if(product != null && !TextUtils.isEmpty(product.getProductIcon())) {
                        icon.setImageURI(Uri.parse(product.getProductIcon()));
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.clearImage();
                        icon.setVisibility(View.GONE);
                    }
                }
                if(rating != null) {
                    // The header rating bar is hidden in every case.
                    rating.setVisibility(View.GONE);
                }
                if(message1 != null) {
                    // The first and second lines come from ProductTexts, and each row is hidden
                    // when its text is empty.
                    String msg = ProductTexts.getFirstLine(context, product);
                    message1.setText(msg);
                    message1.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
                }
                if(message2 != null) {
                    String msg = ProductTexts.getSecondLine(context, product);
                    message2.setText(msg);
                    message2.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
                }
                if(price != null) {
                    String msg;
                    // Examples: a cancelled contract shows "restore"; a calendar contract that is
                    // not subscribing shows "restore"; an uncancelled non-calendar contract shows
                    // "rescission".
                    if(productDto != null) {
                        // 締結あり
                        boolean isCanceled = Boolean.TRUE.equals(productDto.cancelled);
                        boolean isReleasable = !ProductType.CALENDAR.equals(productDto.contentType) || subscribing;
                        msg = context.getString(isCanceled || !isReleasable ? R.string.restore : R.string.rescission); // 取得/復元ボタンを表示
                    } else {
                        // 締結なし
                        if(subscribing) {
                            // 購読準備中は削除ボタンを表示
                            msg = context.getString(R.string.rescission);
                        } else {
                            // A missing billing type is treated as free when choosing the label.
                            PurchaseType purchaseType = product == null ? null : product.getBillinginfo();
                            purchaseType = purchaseType == null ? PurchaseType.FREE : purchaseType;
                            String priceStr = product == null ? null : product.getPrice();
                            // The premium check comes first, so a paid premium item shows
                            // "download" rather than its price.
                            if(PremiumManager.getInstance().isPremiumItem(context, product)) {
                                msg = context.getString(R.string.download); // プレミアム商品なので、ダウンロードボタンを表示
                            } else if (!PurchaseType.FREE.equals(purchaseType) && !TextUtils.isEmpty(priceStr)) {
                                msg = product.getPrice(); // 有料なのでプライスタグを表示
                            } else {
                                msg = context.getString(R.string.free); // 無料なので、無料ボタンを表示
                            }
                        }
                    }
                    price.setText(msg);
                    // The click listener from buildAdapter reads this pair, so it is refreshed on
                    // every bind to keep the action in line with the label.
                    price.setTag(R.id.vtag_item, new Pair<ProductDto, Boolean>(productDto, subscribing)); // クリックリスナへ渡す情報
                    // Premium users don't see the button for items PremiumManager counts as
                    // premium-or-free; in every other case it is visible.
                    if(PremiumManager.getInstance().isPremiumOrFreeItem(context, product) && PremiumManager.getInstance().isPremium(context)) {
                        // プレミアム対象商品+プレミアムユーザなら非表示
                        price.setVisibility(View.GONE);

                    } else {
                        price.setVisibility(View.VISIBLE);
                    }
                }
                if(message3 != null) {
                    String msg = product != null && !TextUtils.isEmpty(product.getProductDescription()) ? product.getProductDescription() : "";
                    // The label prefix is always present, but visibility depends only on the
                    // description, so the label never shows alone.
                    message3.setText(context.getString(R.string.descriptive_text) + " : \n" + msg);
                    message3.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
                }
                if(imageContainer != null) {
                    // The screenshots are cleared first so rebinding does not add duplicates.
                    imageContainer.removeAllViews();
                    if(product != null && product.productImg != null) {
                        // This one list is shared by every screenshot's click listener from this
                        // bind. It is built in loop order, so index i is the i-th non-empty URL.
                        final ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
                        for(String imgUri : product.productImg) {
                            if(TextUtils.isEmpty(imgUri)) {
                                continue;
                            }
                            FitImageView img = new FitImageView(context);
                            // Each screenshot is 100dp high with wrap-content width and 4dp
                            // margins on the left and right, and it adjusts to its height.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(dimensionConverter.dpToPx(100f)));
                            lp.leftMargin = lp.rightMargin = Math.round(dimensionConverter.dpToPx(4f));
                            img.setAdjust(UniversalImageView.AdjustMode.HEIGHT);
                            img.setLayoutParams(lp);
                            img.setImageURI(Uri.parse(imgUri));
                            // The URL tag lets the click handler find the position. Example: URLs
                            // [a, "", b] give items [a, b], so clicking b opens position 1;
                            // duplicate URLs resolve to the first match.
                            img.setTag(R.id.vtag_content_data, imgUri);
                            photoItems.add(new PhotoItem(imgUri, null, imgUri, null));
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Integer position = null;
                                    if(v instanceof FitImageView) {
                                        FitImageView img = (FitImageView) v;
                                        for(int i=0; i<photoItems.size(); i++) {
                                            String imgUri = img.getTag(R.id.vtag_content_data) instanceof String ? (String) img.getTag(R.id.vtag_content_data) : null;
                                            if(!TextUtils.isEmpty(imgUri) && imgUri.equals(photoItems.get(i).photoUri)) {
                                                position = i;
                                                break;
                                            }
                                        }
                                    }
                                    Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                                    intent.putExtra("arg_photo_items", photoItems);
                                    // If no match is found the position extra is left out and only
                                    // the list is passed to the photo viewer.
                                    if(position != null) {
                                        intent.putExtra("arg_photo_position", position);
                                    }
                                    startActivity(intent);
                                }
                            });
                            imageContainer.addView(img);
                        }
                    }
                }
                if(message4 != null) {
                    String msg = product != null && !TextUtils.isEmpty(product.getCopyright()) ? product.getCopyright() : "";
                    message4.setText(msg);
                    message4.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
                }
            }
        }
        {
            // レーティング
            CommentAdapter ratingsAdapter = this.ratingsAdapter;
            // Clearing on every bind drops any ratings appended by onRefresh; the product code is
            // taken from the productId field.
            if(ratingsAdapter != null) {
                ratingsAdapter.clear();
                ratingsAdapter.productCode = productId;
            }
            // コメントは非表示にする
            JButton commandButton = (JButton) commentView.findViewById(R.id.section_command);
            if(commandButton != null) {
                commandButton.setVisibility(View.GONE);
            }

            JSectionView commentSection = (JSectionView) commentView.findViewById(R.id.section_body);
            if(commentSection != null) {
                commentSection.setVisibility(View.GONE);
            }

            CompositeAdapter compositeAdapter = (CompositeAdapter) listAdapter;
            // Switches the comment section off in the composite adapter on every bind.
            compositeAdapter.setActive(commentView, false);
        }
        {
            // プロバイド
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View providerView = this.providerView;
            // One listener serves all provider items and reads the product id from the item's tag.
            // A host activity that implements MessageListener receives the id; otherwise the other
            // product's detail screen opens with request code 13.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String contentId = (String) v.getTag(R.id.vtag_content_id);
                    if(getActivity() instanceof MessageListener) {
                        ((MessageListener) getActivity()).showMessage(contentId);

                    } else {
                        Intent intent = new Intent(getActivity(), MarketAnotherProductDetailActivity.class);
                        intent.putExtra("product_id", contentId);
                        startActivityForResult(intent, 13);
                    }
                }
            };
            LinearLayout providerContainer = (LinearLayout) providerView.findViewById(R.id.provider_container);
            if(providerContainer != null) {
                // The container is cleared so a rebind replaces the items instead of adding to
                // them.
                providerContainer.removeAllViews();
                if(providerList != null && providerList.providers != null) {
                    for(ProviderValue provider : providerList.providers) {
                        // Null entries are skipped and add no item.
                        if(provider == null) {
                            continue;
                        }
                        View item = inflater.inflate(R.layout.item_market_detail_provider_item, null, false);
                        JTextView title = (JTextView) item.findViewById(R.id.title);
                        RatingBar ratingBar = (RatingBar) item.findViewById(R.id.rating);
                        final UniversalImageView image = (UniversalImageView) item.findViewById(R.id.image);
                        final View dummy = item.findViewById(R.id.dummy);
                        title.setText(TextUtils.isEmpty(provider.productTitle) ? "" : provider.productTitle);
                        // A missing rating is shown as 0 stars.
                        ratingBar.setRating(provider.rating == null ? 0f : provider.rating);

                        // The image-loader listener holds the item's views only weakly, and each
                        // callback checks that they are still alive.
                        final WeakReference<RatingBar> weakRatingBar = new WeakReference<RatingBar>(ratingBar);
                        final WeakReference<UniversalImageView> weakImage = new WeakReference<UniversalImageView>(image);
                        final WeakReference<View> weakDummy = new WeakReference<View>(dummy);
                        ImageLoader.SimpleImageListener loadingListener = new ImageLoader.SimpleImageListener() {
                            @Override
                            public void onLoadingDuplicated(ImageSource source, ImageSource.ImageItem item) {
                                UniversalImageView image = weakImage.get();
                                if(image != null) {
                                    image.refresh();
                                }
                            }

                            @Override
                            public void onLoadingComplete(ImageSource source, ImageSource.ImageItem item) {
                                RatingBar ratingBar = weakRatingBar.get();
                                UniversalImageView image = weakImage.get();
                                View dummy = weakDummy.get();
                                if(ratingBar == null || image == null) {
                                    return;
                                }
                                int ratingWidth = ratingBar.getWidth();
                                if(ratingWidth <= 0) {
                                    return;
                                }
                                dummy.setVisibility(View.GONE);

                                ViewGroup.LayoutParams lp = image.getLayoutParams();
                                if(lp.width != ratingWidth || lp.height != ratingWidth) {
                                    lp.height = lp.width = ratingWidth;
                                    image.setLayoutParams(lp);
                                    image.refresh();
                                }
                            }

                            @Override
                            public void onLoadingFailed(ImageSource source, ImageSource.ImageItem item) {
                                RatingBar ratingBar = weakRatingBar.get();
                                UniversalImageView image = weakImage.get();
                                View dummy = weakDummy.get();
                                if(ratingBar == null || dummy == null) {
                                    return;
                                }
                                int ratingWidth = ratingBar.getWidth();
                                if(ratingWidth <= 0) {
                                    return;
                                }
                                image.setVisibility(View.GONE);

                                ViewGroup.LayoutParams lp = dummy.getLayoutParams();
                                if(lp.width != ratingWidth || lp.height != ratingWidth) {
                                    lp.height = lp.width = ratingWidth;
                                    dummy.setLayoutParams(lp);
                                }
                            }
                        };
                        // The image view keeps a strong reference to its listener through this tag
                        // for as long as the view lives.
                        image.setTag(R.id.vtag_listener, loadingListener);
                        image.loadUri(Uri.parse(provider.productIcon), loadingListener);
                        // The item's tag carries the product id read by the shared click listener.
                        item.setTag(R.id.vtag_content_id, provider.getProductId());
                        item.setOnClickListener(onClickListener);
                        ContentViewBinder.scaleView(item);
                        providerContainer.addView(item);
                    }
                }
                if(providerView != null) {
                    CompositeAdapter compositeAdapter = (CompositeAdapter) listAdapter;
                    // The section is switched on only when at least one item was added; for
                    // example, a provider list of only null entries leaves it off.
                    compositeAdapter.setActive(providerView, providerContainer.getChildCount() > 0);
                }
            }
        }

        ((CompositeAdapter) listAdapter).notifyDataSetChanged();
    }

    /**
     * Copies a load's results into the fields read by onSaveInstanceState, onRefresh and the
     * acquire and release dialogs.
     */
    private void storeProductDetail(ProductDetail productDetail, RatingPage ratingPage, ProviderList providerList, ProductDto productDto, boolean subscribing) {
        this.productDetail = productDetail;
        this.ratings = ratingPage;
        this.providers = providerList;
        this.productDto = productDto;
        this.subscribing = subscribing;
    }

    /**
     * productId comes from the arguments or the saved state; a non-null productDetail means data
     * is present, so onViewCreated skips the reload.
     */
    private String productId;
    private ProductDetail productDetail;
    /**
     * Paging state for ratings: onRefresh reads nextPageParm from it and updates it after each
     * page.
     */
    private RatingPage ratings;
    private ProviderList providers;
    private ProductDto productDto;
    private boolean subscribing;

    /**
     * The keys written here are the ones onCreateView reads back; values that are null or empty
     * are left out, and the subscribing flag is always written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(!TextUtils.isEmpty(productId)) {
            savedInstanceState.putString("product_id", productId);
        }
        if(productDetail != null) {
            savedInstanceState.putSerializable("arg_api_product", productDetail);
        }
        if(ratings != null) {
            // The page object takes the adapter's current list, so ratings added by onRefresh
            // survive recreation.
            ratings.ratings = ratingsAdapter.getRatings();
            savedInstanceState.putSerializable("arg_api_rating", ratings);
        }
        if(providers != null) {
            savedInstanceState.putSerializable("arg_api_provider", providers);
        }
        if(productDto != null) {
            savedInstanceState.putParcelable("product", productDto);
        }
        savedInstanceState.putBoolean("arg_subscribing", subscribing);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_market_product_detail, container, false);
        Bundle args = getArguments();
        headerTitle = (JTextView) v.findViewById(R.id.header_title);
        listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(buildAdapter());
        productId = null;
        productDetail = null;
        ratings = null;
        productDto = null;
        subscribing = false;

        if(savedInstanceState != null) {
            productId = savedInstanceState.containsKey("product_id") ? savedInstanceState.getString("product_id") : null;
            productDetail = savedInstanceState.containsKey("arg_api_product") ? (ProductDetail) savedInstanceState.getSerializable("arg_api_product") : null;
            ratings = savedInstanceState.containsKey("arg_api_rating") ? (RatingPage) savedInstanceState.getSerializable("arg_api_rating") : null;
            providers = savedInstanceState.containsKey("arg_api_provider") ? (ProviderList) savedInstanceState.getSerializable("arg_api_provider") : null;
            productDto = savedInstanceState.containsKey("product") ? (ProductDto) savedInstanceState.getParcelable("product") : null;
            // When the flag is missing it defaults to not subscribing.
            subscribing = savedInstanceState.containsKey("arg_subscribing") ? savedInstanceState.getBoolean("arg_subscribing") : false;

        } else if(args != null) {
            productId = args.containsKey("product_id") ? args.getString("product_id") : null;
        }
        // Binding all nulls resets the rows to empty; real data is bound in onViewCreated.
        bindProductViews(null, null, null, null, false);
        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(productDetail != null) {
            // 状態が戻った場合は再取得しない
            bindProductViews(productDetail, ratings, providers, productDto, subscribing);
        } else {
            loadProductDetail(productId);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId, Bundle args, DialogInterface dialog) {
        Activity activity = getActivity();
        switch (dialogId) {
            case 258:
                if(activity != null) {
                    activity.finish();
                }
                break;
            case 261:
                if(activity != null) {
                    activity.finish();
                }
                break;
            case 263: {
                if(activity != null) {
                    activity.finish();
                }
                break;
            }
        }
    }

    /**
     * 商品の購入処理(非同期)
     * @param productId 商品コード
     * @param productDto 商品情報
     */
    public void subscribeProduct(final String productId, final ProductDto productDto) {
        final ProductType productType = productDto.contentType;

        // Missing fields are sent as null values in their key/value pairs.
        String[][] values = new String[][] {
                new String[]{ "productId", productId },
                new String[]{ "contentType", productType == null ? null : String.valueOf(productType.value()) },
                new String[]{ "calendarId", productDto.calendarId },
                new String[]{ "cid", productDto.display == null ? null : productDto.display.calendarKey },
        };

        FlurryTracker.getInstance().sendEventWithKeyValues("productdetail_add", values);

        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                if(activity == null) {
                    return false;
                }
                try {
                    BillingDispatcher.getInstance().grant(activity, productDto.productId, productDto, true);
                    return true;
                } catch (Exception e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, String.format("Failed to subscribe for product. [%s]", productId), e);
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // When either the activity or the task's fragment is gone, no result dialog is
                // shown.
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                if(activity == null || fragment == null) {
                    return;
                }
                if(aBoolean == null || !aBoolean) {
                    JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                            .setTitle(R.string.error)
                            .setMessage(R.string.error_download_explanation);

                    alertDlgBuilder.setPositiveButton(R.string.ok);
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 259, alertDlgBuilder));
                    return;
                }
                // A theme product is offered for activation only when the theme is not overridden;
                // the dialog data carries the id and dto that onDialogClick needs for case 263.
                boolean isThemeProduct = ProductBillingHandler.getInstance().isThemeProduct(activity, productDto)
                        && !ThemeManager.getInstance().getController().isThemeOverridden();
                if(isThemeProduct) {
                    // テーマ通知ダイアログを表示
                    Bundle data = new Bundle();
                    data.putString("alert_params_product_id", productId);
                    data.putParcelable("alert_params_product_detail", productDto);
                    JAlertDialogFragment.Builder builder = new JAlertDialogFragment.Builder().setTitle(R.string.markets__download_completed).setPositiveButton(R.string.yes).setNegativeButton(R.string.no).setData(data);
                    if(productDto.display != null && !TextUtils.isEmpty(productDto.display.title)) {
                        builder.setMessage(activity.getString(R.string.markets__confirm_theme_product_activation, productDto.display.title));
                    } else {
                        builder.setMessage(activity.getString(R.string.markets__confirm_theme_activation));
                    }
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 263, builder));

                } else if(ProductBillingHandler.getInstance().isCalendarProduct(activity, productDto)) {
                    // カレンダー商品
                    QuatefenContract.Calendar calendar = CalendarQuery.getCalendarBySyncId(getActivity(), productDto.calendarId);
                    CalendarId calId = calendar == null ? null : new CalendarId(calendar);
                    if(calId != null) {
                        CalendarSetHelper.updateSubSetVisibility(getActivity(), GeneralPreferences.getInstance().getMainCalendarId(), calId, null, true);
                        getActivity().setResult(8);
                    }
                    JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                            .setTitle(R.string.quatefen_market)
                            .setPositiveButton(R.string.ok);
                    if(productDto.display != null && !TextUtils.isEmpty(productDto.display.title)) {
                        alertDlgBuilder.setMessage(activity.getString(R.string.markets__succeed_product_purchase, productDto.display.title));
                    } else {
                        alertDlgBuilder.setMessage(activity.getString(R.string.markets__succeed_purchase));
                    }
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 258, alertDlgBuilder));

                } else {
                    // それ以外
                    JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                            .setTitle(R.string.quatefen_market)
                            .setPositiveButton(R.string.ok);
                    if(productDto.display != null && !TextUtils.isEmpty(productDto.display.title)) {
                        alertDlgBuilder.setMessage(activity.getString(R.string.markets__succeed_product_purchase, productDto.display.title));
                    } else {
                        alertDlgBuilder.setMessage(activity.getString(R.string.markets__succeed_purchase));
                    }
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 258, alertDlgBuilder));
                }
            }

        }.execute();
    }

    /**
     * 商品の解約処理(非同期)
     * @param productId 商品コード
     * @param productDto 商品情報
     */
    public void unsubscribeProduct(final String productId, final ProductDto productDto) {
        final ProductType productType = productDto.contentType;

        String[][] values = new String[][] {
                new String[]{ "productId", productId },
                new String[]{ "contentType", productType == null ? null : String.valueOf(productType.value()) },
                new String[]{ "calendarId", productDto.calendarId },
                new String[]{ "cid", productDto.display == null ? null : productDto.display.calendarKey },
        };

        FlurryTracker.getInstance().sendEventWithKeyValues("productdetail_delete", values);

        new DialogAsyncTask<Void, Void, Boolean>(getActivity(), this) {
            @Override
            protected Boolean doInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                if(activity == null) {
                    return false;
                }
                try {
                    BillingDispatcher.getInstance().revoke(activity, productDto.productId, productDto, true);
                    return true;
                } catch (Exception e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, String.format("Failed to unsubscribe for product. [%s]", productId), e);
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                if(activity == null || fragment == null) {
                    return;
                }
                // The calendar flag picks calendar or product wording for both the failure and the
                // success messages.
                boolean isCalendarProduct = ProductBillingHandler.getInstance().isCalendarProduct(activity, productDto);
                if(aBoolean == null || !aBoolean) {
                    JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                            .setTitle(R.string.error)
                            .setMessage(isCalendarProduct ? R.string.markets__failed_release_calendar : R.string.markets__failed_release_product)
                            .setPositiveButton(R.string.ok);
                    DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 262, alertDlgBuilder));
                    return;
                }

                // On success, a fragment that implements RefreshInfo.RefreshListener is told to
                // refresh with design applied, before the success dialog is shown.
                if(fragment instanceof RefreshInfo.RefreshListener) {
                    ((RefreshInfo.RefreshListener)fragment).onRefreshWithResult(new RefreshInfo().setApplyDesign(true), ThemeManager.getInstance().getController());
                }
                JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                        .setTitle(R.string.quatefen_market)
                        .setPositiveButton(R.string.ok);
                // The product title is used when present; otherwise the wording follows the
                // calendar flag.
                if(productDto.display != null && !TextUtils.isEmpty(productDto.display.title)) {
                    alertDlgBuilder.setMessage(activity.getString(R.string.markets__succeed_release_product_purchase, productDto.display.title));
                } else {
                    alertDlgBuilder.setMessage(activity.getString(isCalendarProduct ? R.string.markets__succeed_release_calendar : R.string.markets__succeed_release_product));
                }
                DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 261, alertDlgBuilder));
            }
        }.execute();
    }

    /**
     * さらに表示する
     */
    @Override
    public void onRefresh() {
        // The activity is captured weakly before the task starts; if it is gone by the time the
        // task runs, nothing is loaded.
        final WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());
        new DialogAsyncTask<Void, Void, RatingPage>(getActivity(), this){
            @Override
            protected RatingPage doInBackground(Void... params) {
                Activity activity = weakActivity.get();
                if(activity == null) {
                    return null;
                }
                SearchClient client = null;
                try {
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter()));
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());
                    // Requests the page after the stored one, so ratings must already be non-null
                    // when this runs.
                    return client.getRatings(productId, null, ratings.nextPageParm);

                } catch(IOException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to query market. (Ratings onShowMore)", e);
                    }

                } finally {
                    if(client != null) {
                        try {
                            client.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(RatingPage value) {
                super.onPostExecute(value);
                // A successful page updates the stored paging info so the next call goes on from
                // it, then appends the wrapped items. A nextPage that is null or false clears the
                // adapter's next-page URL whatever the parameter holds.
                if(value != null) {
                    ratings.nextPage = value.nextPage;
                    ratings.nextPageParm = value.nextPageParm;

                    if(value.ratings != null) {
                        // This local list shadows the ratings field inside this block.
                        List<CommentAdapter.CommentItem> ratings = CommentAdapter.CommentItem.wrapRatings(value.ratings);
                        ratingsAdapter.nextPageUrl = value.nextPage == null || !value.nextPage ? null : value.nextPageParm;
                        ratingsAdapter.addAll2(ratings);
                        ratingsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onLoadStarted() {
        // 購入ダイアログを表示
        final String productId = this.productId;
        final ProductValue product = this.productDetail == null ? null : this.productDetail.productDetail;
        final boolean isPremiumUser = PremiumManager.getInstance().isPremium(getActivity());
        final boolean isPremiumItem = PremiumManager.getInstance().isPremiumItem(getActivity(), product);

        if(TextUtils.isEmpty(productId) || productDetail == null || product == null) {
            // エラーダイアログを表示
            JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_download_explanation)
                    .setPositiveButton(R.string.ok);
            DialogHelper.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 259, alertDlgBuilder));

        } else if(!isPremiumUser && isPremiumItem) {
            // プレミアムユーザー専用コンテンツなので、メッセージを表示
            JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                    .setTitle(R.string.quatefen_market)
                    .setMessage(R.string.error_not_available_premium_guide_to_quatefen)
                    .setPositiveButton(R.string.ok);
            DialogHelper.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 259, alertDlgBuilder));

        } else if(!isPremiumUser && !PurchaseType.FREE.equals(product.getBillinginfo())) {
            // 有料ダウンロード
            if(QuatefenApplication.getInstance().hasAccount()) {
                BillingServiceSelectFragment fragment = BillingServiceSelectFragment.newInstance(this, productId, PaymentRoute.DIRECT);
                DialogHelper.showDialog(getActivity(), fragment);

            } else {
                // Offers two choices, anonymous (id 2) first and account (id 1) second; the chosen
                // id comes back in onActivityResult under request 258.
                List<String> ids = new ArrayList<String>();
                List<String> titles = new ArrayList<String>();
                List<String> summaries = new ArrayList<String>();
                ids.add(String.valueOf(2));
                titles.add(getString(R.string.auth_anonymous_title));
                summaries.add(getString(R.string.auth_anonymous_summary));
                ids.add(String.valueOf(1));
                titles.add(getString(R.string.auth_account_title));
                summaries.add(getString(R.string.auth_account_summary));

                Intent intent = new Intent(getActivity(), CommandSelectActivity.class);
                intent.putExtra("title", getString(R.string.login));
                intent.putExtra("command_ids", ids.toArray(new String[ids.size()]));
                intent.putExtra("commands", titles.toArray(new String[titles.size()]));
                intent.putExtra("summaries", summaries.toArray(new String[summaries.size()]));
                // The product id and selling type are sent along so they come back in the result
                // extras for the anonymous path.
                intent.putExtra("product_id", productId);
                intent.putExtra("selling_type", PaymentRoute.DIRECT.value());
                startActivityForResult(intent, 258);
            }

        } else {
            // ダウンロード確認ダイアログを表示
            Bundle data = new Bundle();
            data.putString("alert_params_product_id", productId);
            // The dto passed to the confirmation is built from the product value, not from the
            // purchase record.
            data.putParcelable("alert_params_product_detail", ProductDto.fromProductValue(product));
            JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.confirm_download_explanation)
                    .setPositiveButton(R.string.ok)
                    .setNegativeButton(R.string.cancel)
                    .setData(data);
            DialogHelper.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 257, alertDlgBuilder));
        }
    }

    @Override
    public void onLoadFinished() {
        // 削除確認ダイアログを表示
        final String productId = this.productId;
        final ProductValue product = this.productDetail == null ? null : this.productDetail.productDetail;
        boolean isCalendarProduct = ProductBillingHandler.getInstance().isCalendarProduct(getActivity(), ProductDto.fromProductValue(product));
        if(TextUtils.isEmpty(productId) || productDetail == null || product == null) {
            // エラーダイアログを表示
            JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                    .setTitle(R.string.error)
                    .setMessage(isCalendarProduct ? R.string.markets__failed_release_calendar : R.string.markets__failed_release_product)
                    .setPositiveButton(R.string.ok);
            DialogHelper.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 262, alertDlgBuilder));

        } else {
            Bundle data = new Bundle();
            data.putString("alert_params_product_id", productId);
            data.putParcelable("alert_params_product_detail", ProductDto.fromProductValue(product));
            JAlertDialogFragment.Builder alertDlgBuilder = new JAlertDialogFragment.Builder()
                    .setTitle(R.string.confirm)
                    .setMessage(isCalendarProduct ? R.string.markets__confirm_release_calendar : R.string.markets__confirm_release_product)
                    .setPositiveButton(R.string.ok)
                    .setNegativeButton(R.string.cancel)
                    .setData(data);
            DialogHelper.showDialog(getActivity(), JAlertDialogFragment.newInstance(this, 260, alertDlgBuilder));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 258: {
                int selectCommandId = -1;
                if(resultCode == Activity.RESULT_OK && data != null) {
                    selectCommandId = data.getIntExtra("select_command_id", -1);
                }
                if(selectCommandId == 1) {
                    Intent intent = new Intent(getActivity(), CloudSettingActivity.class);
                    intent.putExtra("quatefen_only", true);
                    startActivityForResult(intent, 11);

                } else if(selectCommandId == 2) {
                    String productId = null;
                    PaymentRoute sellingType = null;
                    // data is non-null here because id 2 can only be read when data was present.
                    Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey("product_id")) {
                        productId = extras.getString("product_id");
                    }
                    if (extras != null && extras.containsKey("selling_type")) {
                        sellingType = PaymentRoute.valueOfSelf(extras.getInt("selling_type"));
                    }
                    if (!TextUtils.isEmpty(productId) && sellingType != null) {
                        BillingServiceSelectFragment fragment = BillingServiceSelectFragment.newInstance(this, productId, sellingType);
                        DialogHelper.showDialog(getActivity(), fragment);
                    }
                }
                break;
            }
            // Command 3 switches the main calendar and sets result 7; command 4 shows the product
            // calendar in the sub set and sets result 8. Both need a local calendar for the dto's
            // sync id, and the activity is finished in every case.
            case 259: {
                int selectCommandId = -1;
                ProductDto productDto = null;
                if(resultCode == Activity.RESULT_OK && data != null) {
                    selectCommandId = data.getIntExtra("select_command_id", -1);
                    Bundle params = data.getExtras();
                    if(params != null && params.containsKey("alert_params_product_detail")) {
                        productDto = params.getParcelable("alert_params_product_detail");
                    }
                }
                QuatefenContract.Calendar calendar = productDto == null ? null : CalendarQuery.getCalendarBySyncId(getActivity(), productDto.calendarId);
                CalendarId calId = calendar == null ? null : new CalendarId(calendar);
                if(calId != null && selectCommandId == 3) {
                    // マイカレを切り替える
                    QuatefenApplication.getInstance().applyCalendarState(calId);
                    SideMenuPreferences.getInstance().setSideMenuType(MenuPosition.MAIN);
                    getActivity().setResult(7);

                } else if(calId != null && selectCommandId == 4) {
                    // 商品カレンダーを表示する
                    CalendarSetHelper.updateSubSetVisibility(getActivity(), GeneralPreferences.getInstance().getMainCalendarId(), calId, null, true);
                    SideMenuPreferences.getInstance().setSideMenuType(MenuPosition.CALENDAR);
                    getActivity().setResult(8);
                }
                getActivity().finish();
                break;
            }
            default:
                break;
        }
        // The superclass is called after the switch for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBillingServiceSelected(String productId, String serviceId, String serviceProductId, Integer sellingType, Integer terminalType, Integer billingType) {
        if(BuildConfigReader.debug) {
            Log.d(TAG, String.format("receive purchase: serviceId=%s, productId=%s, serviceProductId=%s, sellingType=%d, paymentType=%d, pricePaymentType=%d", serviceId, productId, serviceProductId, sellingType, terminalType, billingType));
        }
        showPurchaseError(productId, serviceId, serviceProductId, sellingType, terminalType, billingType);
    }

    @Override
    public void onRetry() {
        if(!QuatefenApplication.getInstance().hasAccount()) {
            startActivityForResult(new Intent(getActivity(), CloudSettingActivity.class), 11);
        } else {
            Intent intent = new Intent(getActivity(), MarketRatingActivity.class);
            intent.putExtra("product_id", productId);
            startActivityForResult(intent, 15);
        }
    }

    @Override
    public void onDialogClick(int dialogId, Bundle args, DialogInterface dialog, int button) {
        final String productId = args != null && args.containsKey("alert_params_product_id") ? args.getString("alert_params_product_id") : null;
        final ProductDto productDto = args != null && args.containsKey("alert_params_product_detail") ? (ProductDto) args.getParcelable("alert_params_product_detail") : null;
        switch (dialogId) {
            case 257:
                if(button == DialogInterface.BUTTON_POSITIVE) {
                    if(!TextUtils.isEmpty(productId) && productDto != null) {
                        subscribeProduct(productId, productDto);
                    }
                }
                break;
            case 260:
                if(button == DialogInterface.BUTTON_POSITIVE) {
                    if(!TextUtils.isEmpty(productId) && productDto != null) {
                        unsubscribeProduct(productId, productDto);
                    }
                }
                break;
            case 263: {
                // Theme activation checks the dto again against the application context, then
                // applies it and broadcasts a theme-rebuild intent to the root activity.
                if(button == DialogInterface.BUTTON_POSITIVE) {
                    // テーマに切り替える
                    if(!TextUtils.isEmpty(productId) && productDto != null
                            && ProductBillingHandler.getInstance().isThemeProduct(QuatefenApplication.getInstance(), productDto)) {
                        QuatefenApplication.getInstance().applyProductDto(productDto);
                        // ルートアクティビティにイベント通知する
                        QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.THEME_REBUILD"));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDialogCancelled(int dialogId, Bundle args, DialogInterface dialog) {
        // do nothing.
    }

}
