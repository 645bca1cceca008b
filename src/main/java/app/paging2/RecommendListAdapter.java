/*
 * Shows a list of recommended calendars fetched from a market search service under a single
 * section header, optionally followed by a synthetic search entry. refresh2 runs one background
 * fetch at a time. The loading flag blocks overlapping fetches, and a call made meanwhile sets
 * hasMore so the fetch repeats once the current one completes. The background step builds a
 * SearchClient from stored credentials and the account name, and the result callback replaces the
 * adapter contents. getView draws either a product row, with its name and remote icon, or the
 * search row, with a themed icon.
 */
package app.paging2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import agreement.SectionViews;
import api.client.SearchClient;
import app.astro.CalendarColors;
import app.files.TokenStoreContext;
import app.listing.SectionAdapter;
import app.market.data.ContentCounts;
import app.prefs.GeneralPreferences;
import app.settings.ColorMode;
import app.settings.ToolbarAction;
import app.theme.CalendarSource;
import app.theme.FileEntry;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import http.HttpTransportFactory;
import types2.MarketCategory;
import types2.TargetGender;
import json.JsonConverter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * おすすめカレンダー一覧アダプタ。
 */
public class RecommendListAdapter extends ListBaseAdapter<RecommendValue> implements Refreshable, SectionAdapter, SectionIndexer {
    private static final String TAG = RecommendListAdapter.class.getSimpleName();

    /**
     * When true, each refresh appends the search entry after the recommendations.
     */
    private final boolean showSearch;
    /**
     * ローディング中の場合true。
     */
    private boolean loading = false;
    /**
     * リロードがさらに必要な場合true。
     */
    private boolean hasMore = false;


    public RecommendListAdapter(Context context, boolean showSearch) {
        super(context);
        this.showSearch = showSearch;
    }

    /**
     * おすすめ一覧を再読み込みする。
     */
    @Override
    public void refresh2() {
        // A call during a fetch only sets hasMore. The completion callbacks see it and call
        // refresh2 again, so several calls during one fetch lead to one rerun.
        if(isLoading()) {
            // すでにローディング中
            setMore();
            return;
        }

        setLoading();

        // The task reaches the context and the adapter through weak references and checks each for
        // null before use.
        final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
        final WeakReference<RecommendListAdapter> ownerRef = new WeakReference<RecommendListAdapter>(this);

        final MarketCategory category = MarketCategory.CALENDAR;
        // 性別設定（既定値は両方）
        final TargetGender gender = TargetGender.valueOfSelf(GeneralPreferences.getInstance().getIntDefault("recommend_gender", TargetGender.BOTH.value()));
        final boolean showSearch = this.showSearch;
        new ParallelAsyncTask<Void, Void, ContentCounts>() {
            @Override
            protected ContentCounts doInBackground(Void... params) {
                final Context context = contextRef.get();
                if(context == null) {
                    return null;
                }
                // Without a network connection no request is made and the result is null.
                if(!AppUtils.isNetworkConnected(context)) {
                    return null;
                }

                SearchClient client = null;
                try {
                    final CooperationCredentialStore store = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());

                    final TokenStoreContext tokenStore = new TokenStoreContext(context, store);
                    client = new SearchClient(tokenStore, QuatefenApplication.getInstance().getAccountName());
                    // Returns the recommendation counts for the calendar category and the chosen
                    // gender.
                    return client.getRecommendations(category, gender);
                } catch (IOException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to query market. (Recommend)", e);
                    }
                } finally {
                    // client stays null if building the store or client throws, so release runs
                    // only for a created client; an IOException from release is ignored.
                    if(client != null) {
                        try {
                            client.releaseResources();
                        } catch (IOException e) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(ContentCounts contentCounts) {
                super.onPostExecute(contentCounts);
                final RecommendListAdapter adapter = ownerRef.get();
                if(adapter == null) {
                    return;
                }
                adapter.clearLoading();
                // clearLoading comes before refresh2 so the rerun passes the isLoading check.
                // resetMore comes first, so the other completion callback finds hasMore false and
                // starts no second rerun.
                if(adapter.hasMore()) {
                    adapter.resetMore();
                    adapter.refresh2();
                }
            }

            @Override
            protected void onResult(final ContentCounts counts) {
                super.onResult(counts);
                final List<RecommendValue> recommendations = new ArrayList<RecommendValue>();
                // When counts or its list is null, the list holds only the search entry, or
                // nothing at all when showSearch is false.
                if(counts != null && counts.recommendations != null) {
                    recommendations.addAll(counts.recommendations);
                }
                if (showSearch) {
                    // The search entry is a RecommendValue whose id and title both hold the marker
                    // that getView checks for.
                    RecommendValue search = new RecommendValue();
                    search.recommendationId = "@@@@@calendar_search@@@@@";
                    search.recommendationTitle = "@@@@@calendar_search@@@@@";
                    recommendations.add(search);
                }
                final RecommendListAdapter adapter = ownerRef.get();
                if(adapter != null) {
                    // Contents are replaced, not merged, before the view is told to redraw.
                    adapter.clear();
                    adapter.addAll2(recommendations);
                    adapter.notifyDataSetChanged();
                    adapter.clearLoading();
                    if(adapter.hasMore()) {
                        adapter.resetMore();
                        adapter.refresh2();
                    }
                }
            }
        }.execute();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Every position gets the same header: the section layout titled with the
            // recommended-calendar string.
            convertView = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
        }
        TextView title = SectionViews.findTextView(convertView);
        if(title != null) {
            title.setText(R.string.recommend_calendar);
        }
        ContentViewBinder.scaleView(convertView);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
        }
        RecommendValue item = getItem(position);

        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        UniversalImageView iconView = (UniversalImageView) convertView.findViewById(R.id.icon);

        // Both id and title must equal the marker, so an item matching only one of them is drawn
        // as a product row.
        if("@@@@@calendar_search@@@@@".equals(item.recommendationId) && "@@@@@calendar_search@@@@@".equals(item.recommendationTitle)) {
            if(nameView != null) {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(R.string.init_setting__calendar_search);
            }
            if(iconView != null) {
                iconView.setVisibility(View.VISIBLE);
                final ThemeController controller = ThemeManager.getInstance().getController();
                final CalendarSource source = controller.getActiveSource();
                final CalendarColors palette = controller.getPalette();
                // The search icon comes from the active theme source's resource for the search
                // toolbar action, when one exists.
                final FileEntry entry = (source == null ? null : source.findResource(ToolbarAction.SEARCH.value()));
                final File file = (entry == null ? null : entry.getFile());
                final ColorMode colorMode = (entry == null ? null : entry.getStyle());
                if(file != null && file.exists()) {
                    iconView.setImageFile(file);
                    if(ColorMode.FOLLOW_COLORSET.equals(colorMode)) {
                        // OR-ing 0xff000000 forces the alpha byte to opaque, so a title color of
                        // 0x00336699 becomes 0xff336699 and still shows.
                        iconView.setColorFilter(palette.getDefaultTitleColor() | 0xff000000, PorterDuff.Mode.SRC_IN);
                    } else {
                        iconView.clearColorFilter();
                    }
                } else {
                    // With no theme file present, the bundled drawable is used and always tinted
                    // with the title color.
                    iconView.setImageResource(R.drawable.ic_toolbar_calendar_search);
                    iconView.setColorFilter(palette.getDefaultTitleColor() | 0xff000000, PorterDuff.Mode.SRC_IN);
                }
            }
        } else {
            if (nameView != null) {
                nameView.setVisibility(View.VISIBLE);
                // An empty product name shows as an empty string.
                nameView.setText(TextUtils.isEmpty(item.getProductName()) ? "" : item.getProductName());
            }

            if (iconView != null) {
                if (!TextUtils.isEmpty(item.getProductIcon())) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageURI(Uri.parse(item.getProductIcon()));
                    iconView.clearColorFilter();
                } else {
                    // Without an icon URI the view is hidden and its image and tint cleared, so a
                    // recycled row does not keep the previous item's icon.
                    iconView.setVisibility(View.GONE);
                    iconView.clearImage();
                    iconView.clearColorFilter();
                }
            }
        }

        // キャプション用のフォント拡大
        ContentViewBinder.scaleView(convertView);
        return convertView;
    }

    /**
     * もっとあり状態をクリア。
     */
    private void resetMore() {
        this.hasMore = false;
    }

    /**
     * ローディング済み状態に。
     */
    private void clearLoading() {
        this.loading = false;
    }

    /**
     * もっとあり状態に。
     */
    private void setMore() {
        this.hasMore = true;
    }

    /**
     * もっとあり状態を返す。
     * @return もっとあり状態
     */
    private boolean hasMore() {
        return hasMore;
    }

    /**
     * ローディング状態を返す。
     * @return ローディング中ならtrue
     */
    private boolean isLoading() {
        return loading;
    }

    /**
     * ローディング状態に。
     */
    private void setLoading() {
        this.loading = true;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever the list is refreshed.
        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        // The adapter forms one section, so every section maps to position 0 and every position to
        // section 0.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[]{this};
    }

    @Override
    public long getHeaderId(int position) {
        // Every row returns the adapter's hash, so all rows share one header.
        return hashCode();
    }

    @Override
    public boolean isEnabledAt(int position) {
        return true;
    }

    @Override
    public ItemKind getItemKind(int position) {
        return ItemKind.CAPTION;
    }
}
