/*
 * Drives a market screen that shows either a recommendation list or a paged ranking list, each
 * headed by banners, plus a slide-out drawer holding a ten-page tool menu. Button clicks and the
 * initial list type go through selectListType, which picks a loader. The loaders fetch on a
 * background task through a SearchClient, merge the response into the cached recommendResult or
 * rankingResult, and hand flattened copies to updateListData, which refills the banner and item
 * adapters inside one composite list adapter. The caches, the list type, the tool menu selections
 * and the open drawer page are saved with the instance state and restored in onCreate, so a
 * rebuilt view redraws from the cache instead of fetching again. Taps on banners or items either
 * open the product detail activity or ask the hosting activity, which must implement
 * MarketCallback, to open another list, while subclasses supply the category to query and the tool
 * menu content.
 */
package com.quatefen.open.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.view.ToolmenuViewPager;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.RankingValue;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import com.quatefen.sdk_ui.widget.JButton;

import app.theme.ThemeManager;
import app.astro.CalendarColors;
import app.astro.DialogHelper;
import app.icon.EventDrawables;
import app.files.TokenStoreContext;
import app.prefs.GeneralPreferences;
import app.event.model.EventItemInfo;
import app.market.data.ContentCounts;
import app.market.data.RankingPage;
import app.market.ui.BannerAdapter;
import app.market.ui.MarketRecommendAdapter;
import app.market.ui.ReloadListener;
import agreement.ContentViewBinder;
import agreement.DialogAsyncTask;
import api.client.SearchClient;
import app.util.BuildConfigReader;
import http.HttpTransportFactory;
import json.JsonConverter;
import app.listing.CompositeAdapter;
import types2.ItemKind;
import types2.MarketCategory;
import types2.MarketListType;
import types2.TargetGender;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply getListRequest, getToolmenuItems and applyPageAdapter. The fragment
 * registers itself as the listener for its buttons, list, drawer, pager, tool menu rows and search
 * dialog, so the callbacks below all act on the same shared fields.
 */
public abstract class MarketListFragment
        extends MarketFragment
        implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
        DrawerLayout.DrawerListener, ViewPager.OnPageChangeListener, ToolmenuViewPager.PageListener,
        ReloadListener, MarketSearchFragment.OnMarketSearchListener {

    /**
     * Logger tag.
     */
    private static final String LOG_TAG = MarketListFragment.class.getSimpleName();

    /** List */
    private ListView listView;
    /** おすすのボタン */
    private JButton recommendButton;
    /** ランキングボタン */
    private JButton rankingButton;
    /** メニューボタン */
    private JButton menuButton;
    /** 検索アイコン */
    private ImageView searchIcon;

    /**
     * Holds the tool menu drawer; it is null until onCreateView runs, which is why the drawer
     * helpers check it first.
     */
    private DrawerLayout drawerLayout;

    /**
     * Drawer child passed to the open, close and isDrawerOpen calls on drawerLayout.
     */
    private FrameLayout toolmenuContainer;
    /**
     * Pager of tool menu pages; getPageListAdapter searches its attached children for a given
     * page's list.
     */
    private ViewPager toolmenuPager;

    /**
     * Current list type; null or any value other than RANKING is treated as the recommendation
     * list.
     */
    private MarketListType listType;

    /**
     * Both adapters are created by createListAdapter and kept so updateListData can refill them
     * without walking the composite adapter.
     */
    private BannerAdapter bannerAdapter;
    private MarketRecommendAdapter recommendAdapter;

    /** おすすのAPI結果 */
    private ContentCounts recommendResult;
    /** ランキングAPI結果 */
    private RankingPage rankingResult;

    /**
     * Index of the tool menu page shown while the drawer is open, or null while it is closed;
     * onCreateView passes it to the pager adapter so only that page is filled with items when
     * pages are built.
     */
    private Integer menuPageNo;
    /**
     * Maps a tool menu page index to the row position tapped on that page. bindPage writes it and
     * goToPreviousPage drops a page's entry, while getPageWidth reads the entry for the page
     * before the one asked about.
     */
    private final Map<Integer, Integer> toolmenuSelections = new HashMap<Integer, Integer>();

    @Override
    public void onSearch(final String keyword) {
        // Only a weak reference is kept, so a post that runs after the activity is gone does
        // nothing instead of holding the activity alive.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        // Posting defers the transition to a later pass of the current thread's message loop
        // rather than running it inside the search callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    // The hosting activity must implement MarketCallback; any other activity fails
                    // fast here.
                    if (!(activity instanceof MarketCallback)) {
                        throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
                    }
                    ((MarketCallback) activity).onListItemSelected(getString(com.quatefen.agenda.R.string.markets__search_text), MarketListType.DEFAULT, null, keyword, getMarketKind());
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // TOOLMENUの選択状態
        outState.putIntegerArrayList("arg_toolmenu_selection_key", new ArrayList<Integer>(toolmenuSelections.keySet()));
        // Keys and values are written as two parallel lists taken from the same map; onCreate
        // pairs them back by index.
        outState.putIntegerArrayList("arg_toolmenu_selection_value", new ArrayList<Integer>(toolmenuSelections.values()));
        // 表示リストの種別
        MarketListType listType = this.listType;
        if (listType != null) {
            outState.putString("arg_list_type", listType.value());
        }
        // おすすのAPI結果
        ContentCounts recommendResult = this.recommendResult;
        if (recommendResult != null) {
            outState.putSerializable("arg_api_recommend", recommendResult);
        }
        // ランキングAPI結果
        RankingPage rankingResult = this.rankingResult;
        if (rankingResult != null) {
            outState.putSerializable("arg_api_ranking", rankingResult);
        }

        // TOOLMENUの状態
        Integer menuPageNo = this.menuPageNo;
        if (menuPageNo != null) {
            // Stored as a primitive int; onCreate rebuilds the null case from the key being
            // absent.
            outState.putInt("arg_api_menu_page_no", menuPageNo);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is restored on a first creation; the fields then keep their defaults until
        // onCreateView reads the arguments.
        if (savedInstanceState != null) {
            // TOOLMENUの選択状態
            if (savedInstanceState.containsKey("arg_toolmenu_selection_key") && savedInstanceState.containsKey("arg_toolmenu_selection_value")) {
                ArrayList<Integer> keys = savedInstanceState.getIntegerArrayList("arg_toolmenu_selection_key");
                ArrayList<Integer> values = savedInstanceState.getIntegerArrayList("arg_toolmenu_selection_value");
                // Lists of unequal length are ignored entirely rather than partly paired, leaving
                // no selections.
                if (keys.size() == values.size()) {
                    for (int i = 0; i < keys.size(); i++) {
                        this.toolmenuSelections.put(keys.get(i), values.get(i));
                    }
                }
            }
            this.recommendResult = !savedInstanceState.containsKey("arg_api_recommend") ? null : (ContentCounts) savedInstanceState.getSerializable("arg_api_recommend");
            this.rankingResult = !savedInstanceState.containsKey("arg_api_ranking") ? null : (RankingPage) savedInstanceState.getSerializable("arg_api_ranking");
            // The list type is stored as its string value and mapped back through valueOfSelf.
            this.listType = !savedInstanceState.containsKey("arg_list_type") ? null : MarketListType.valueOfSelf(savedInstanceState.getString("arg_list_type"));
            this.menuPageNo = savedInstanceState.containsKey("arg_api_menu_page_no") ? Integer.valueOf(savedInstanceState.getInt("arg_api_menu_page_no")) : null;
        }
    }

    @Override
    public int getPageWidth(int page) {
        // Reads the row chosen on the previous page. For example, after bindPage stored page 0 ->
        // row 3, getPageWidth(1) returns 3; with no entry it returns MATCH_PARENT, which is -1,
        // the same mode onDrawerOpened uses for page 0.
        Integer value = this.toolmenuSelections.get(page - 1);
        return value != null ? value : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_list, container, false);
        final Bundle args = getArguments();

        this.listView = (ListView) view.findViewById(R.id.list);
        this.recommendButton = (JButton) view.findViewById(R.id.recommend);
        this.rankingButton = (JButton) view.findViewById(R.id.ranking);
        this.menuButton = (JButton) view.findViewById(R.id.menu);
        this.searchIcon = (ImageView) view.findViewById(R.id.search);
        this.drawerLayout = (DrawerLayout) view.findViewById(R.id.toolmenu);
        this.toolmenuContainer = (FrameLayout) view.findViewById(R.id.toolmenu_container);
        this.toolmenuPager = (ViewPager) view.findViewById(R.id.toolmenu_pager);

        this.recommendButton.setOnClickListener(this);
        this.rankingButton.setOnClickListener(this);
        this.menuButton.setOnClickListener(this);

        this.drawerLayout.setDrawerListener(this);

        // The search icon is optional in the layout, so its theming and click handling are skipped
        // when it is absent.
        if (this.searchIcon != null) {
            CalendarColors palette = ThemeManager.getInstance().getPalette();
            Integer color = palette.getColorSet().button_text_color;
            // Falls back to the palette's default title color when the color set leaves the button
            // text color unset.
            if (color == null) {
                color = palette.getDefaultTitleColor();
            }
            // OR-ing with 0xff000000 forces full opacity: a value such as 0x336699 becomes
            // 0xff336699, so a color stored without alpha does not tint the icon transparent.
            this.searchIcon.setColorFilter(color | 0xff000000, PorterDuff.Mode.SRC_IN);
            this.searchIcon.setBackgroundDrawable(EventDrawables.buildSelectedMarkDrawable(getActivity(), null, null));
            this.searchIcon.setOnClickListener(this);
        }

        // The list adapter is rebuilt with each view, which also replaces the bannerAdapter and
        // recommendAdapter fields; their contents come back when selectListType below reloads.
        this.listView.setAdapter(createListAdapter());
        this.listView.setOnItemClickListener(this);

        // The pager adapter gets the current menuPageNo, so on a restore the page that was open in
        // the drawer is filled with items as soon as it is instantiated.
        this.toolmenuPager.setAdapter(createToolmenuPagerAdapter(getActivity(), this.menuPageNo, this));
        this.toolmenuPager.setOnPageChangeListener(this);
        // This runs after onCreate. Selections restored there are kept; otherwise they are emptied
        // whenever a new view is built. menuPageNo, which the pager adapter has already received, still applies.
        if (savedInstanceState == null) {
            this.toolmenuSelections.clear();
        }

        if (savedInstanceState == null && args != null) {
            // 初期表示：表示リスト種別が未設定なら引数で指定された種別を使う
            if (this.listType == null) {
                // Reached only on a fresh view with no saved state and no list type yet; a missing
                // argument leaves it null, which selectListType treats as recommendation.
                this.listType = args.containsKey("arg_list_type") ? MarketListType.valueOfSelf(args.getString("arg_list_type")) : null;
            }
        }
        // Always called, so every new view starts a load; when a cached result exists the loader
        // skips the network and redraws from it.
        selectListType(this.listType);

        return view;
    }

    /**
     * Does nothing until the view has been created, because both the drawer and its container must
     * be present.
     */
    protected void closeDrawer() {
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null) {
            FrameLayout toolmenuContainer = this.toolmenuContainer;
            if (toolmenuContainer != null) {
                drawerLayout.closeDrawer(this.toolmenuContainer);
            }
        }
    }

    /**
     * The banner adapter is added before the item adapter, and both are kept in fields for
     * updateListData; the item adapter also gets this fragment.
     */
    protected BaseAdapter createListAdapter() {
        CompositeAdapter compositeAdapter = new CompositeAdapter();
        bannerAdapter = new BannerAdapter(getActivity());
        compositeAdapter.addAdapter(bannerAdapter);
        recommendAdapter = new MarketRecommendAdapter(getActivity());
        recommendAdapter.setFragment(this);
        compositeAdapter.addAdapter(recommendAdapter);
        return compositeAdapter;
    }

    /**
     * Factory for one tool menu page's row adapter; a subclass may return another adapter, but
     * only an ArrayAdapter receives the initial items in instantiateItem.
     */
    protected ListAdapter createToolmenuAdapter(Context context, int page, ToolmenuViewPager.PageListener listener) {
        return new ToolmenuAdapter(context, page, listener);
    }

    /**
     * Row adapter of plain strings for one tool menu page; it remembers its page index so a tap
     * can be reported as a page and row pair.
     */
    protected class ToolmenuAdapter extends ArrayAdapter<String> {
        private final int pageIndex;
        private final WeakReference<ToolmenuViewPager.PageListener> listenerRef;

        public ToolmenuAdapter(Context context, int page, ToolmenuViewPager.PageListener listener) {
            super(context, com.quatefen.agenda.R.layout.item_market_toolmenu, com.quatefen.agenda.R.id.text);
            this.pageIndex = page;
            // The listener is held weakly, so a page adapter does not keep the fragment alive.
            this.listenerRef = new WeakReference<ToolmenuViewPager.PageListener>(listener);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final int page = this.pageIndex;
            // A new weak reference is made per row from the current listener; if the listener has
            // already been collected it is null and the click does nothing.
            final WeakReference<ToolmenuViewPager.PageListener> listeners = new WeakReference<ToolmenuViewPager.PageListener>(this.listenerRef.get());

            TextView text = (TextView) view.findViewById(com.quatefen.agenda.R.id.text);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToolmenuViewPager.PageListener listener = listeners.get();
                    if (listener != null) {
                        // Reports the page, the tapped row, its text and the listener's width for
                        // the row position; MarketListFragment.bindPage records only the page and
                        // row.
                        listener.bindPage(page, position, ((TextView) v).getText(), listener.getPageWidth(position));
                    }
                }
            });
            ContentViewBinder.scaleView(view);
            return view;
        }
    }

    protected PagerAdapter createToolmenuPagerAdapter(Context context, Integer pageNo, ToolmenuViewPager.PageListener listener) {
        return new ToolmenuPagerAdapter(context, pageNo, listener);
    }

    /**
     * Supplies the fixed set of tool menu pages; each page is a list tagged with its index.
     */
    protected class ToolmenuPagerAdapter extends PagerAdapter {
        private final Integer initialPage;
        private LayoutInflater inflater;
        private final WeakReference<ToolmenuViewPager.PageListener> listenerRef;

        public ToolmenuPagerAdapter(Context context, Integer pageNo, ToolmenuViewPager.PageListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.listenerRef = new WeakReference<ToolmenuViewPager.PageListener>(listener);
            this.initialPage = pageNo;
        }

        @Override
        public boolean isViewFromObject(View v, Object key) {
            // instantiateItem returns the page's list view itself as the key, so a plain equality
            // check matches page to view.
            return v.equals(key);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item = inflater.inflate(R.layout.item_market_toolmenu_page, null, false);
            ListView listView = (ListView) item.findViewById(R.id.list);
            ListAdapter adapter = createToolmenuAdapter(listView.getContext(), position, listenerRef.get());
            // The position tag is what getPageListAdapter matches to find this page's adapter
            // later.
            listView.setTag(R.id.list, Integer.valueOf(position));
            // Only the page that was open when this adapter was built gets items now; the others
            // start empty until applyPageAdapter fills them on drawer open or page change.
            // Comparing the Integer to an int unboxes initialPage, so the null check must come
            // first.
            if (this.initialPage != null && this.initialPage == position && adapter instanceof ArrayAdapter) {
                ((ArrayAdapter) adapter).addAll(getToolmenuItems(position));
            }
            listView.setAdapter(adapter);
            // The list view, not the inflated item, is added and returned, and that same object is
            // the key destroyItem removes.
            container.addView(listView);
            ContentViewBinder.scaleView(item);
            return listView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object key) {
            // Keys in this adapter are the list views from instantiateItem; anything else is left
            // alone.
            if (key instanceof View) {
                container.removeView((View) key);
            }
        }

        @Override
        public int getCount() {
            // The page count is fixed at ten regardless of what getToolmenuItems returns.
            return 10;
        }
    }

    /**
     * Category queried by every loader, including onReload.
     */
    protected abstract MarketCategory getListRequest();

    /**
     * Fills a tool menu page's adapter; mode is MATCH_PARENT for page 0 on drawer open, and
     * otherwise the row picked on the previous page as returned by getPageWidth.
     */
    protected abstract void applyPageAdapter(ListAdapter adapter, int position, int mode);

    /**
     * Items for the tool menu page at the given index, used when that page is first instantiated.
     */
    protected abstract Object[] getToolmenuItems(int position);

    protected void loadListContent(MarketCategory category, MarketListType type) {
        // RANKING selects the ranking loader; every other value, null included, loads
        // recommendations.
        if (MarketListType.RANKING.equals(type)) {
            // ランキングデータをロード
            loadRankingData(category);

        } else {
            // おすすめデータをロード
            loadRecommendData(category);
        }
    }

    protected void loadRankingData(final MarketCategory category) {
        // The gender filter comes from the stored preference, defaulting to BOTH, and is read on
        // the calling thread before the task starts.
        final TargetGender gender = TargetGender.valueOfSelf(
                GeneralPreferences.getInstance().getIntDefault("recommend_gender", TargetGender.BOTH.value()));
        new DialogAsyncTask<Void, Void, RankingPage>(getActivity(), this) {
            @Override
            protected RankingPage doInBackground(Void... params) {
                Activity activity = getActivity();
                // A detached fragment skips the request, and onPostExecute then redraws only what
                // is cached.
                if (activity == null) {
                    return null;
                }
                SearchClient client = null;
                try {
                    // A cached ranking result means no request: null is returned and onPostExecute
                    // redraws from the cache, which is how restored state and re-created views
                    // avoid a refetch. The ranking button clears the cache first to force a fresh
                    // load.
                    if (rankingResult != null) {
                        return null;
                    }
                    // A new credential store, token context and client are built for each request,
                    // and the client's resources are released in the finally block even when the
                    // call fails.
                    CooperationCredentialStore credentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, credentialStore);
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());
                    // No page parameter is passed, so this fetches the first page; onReload passes
                    // the saved one for later pages.
                    return client.getRankings(category, gender, null, null, null);

                } catch (IOException e) {
                    // Network failures are logged only in debug builds and otherwise end as a null
                    // result, which leaves the cache unchanged.
                    if (BuildConfigReader.debug) {
                        Log.e(LOG_TAG, "Failed to query market. (Ranking)", e);
                    }

                } finally {
                    if (client != null) {
                        try {
                            client.releaseResources();
                        } catch (IOException ignore) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(RankingPage result) {
                super.onPostExecute(result);

                // Guarantees a cache object with non-null lists, so the merge and copies below
                // never see null, even when the request returned nothing.
                if (rankingResult == null) {
                    rankingResult = new RankingPage();
                }
                if (rankingResult.banners == null) {
                    rankingResult.banners = new ArrayList<BannerValue>();
                }
                if (rankingResult.rank == null) {
                    rankingResult.rank = new ArrayList<RankingValue>();
                }
                // Returned banners and ranks are appended to the cached lists, not swapped in.
                if (result != null) {
                    if (result.banners != null) {
                        rankingResult.banners.addAll(result.banners);
                    }
                    if (result.rank != null) {
                        rankingResult.rank.addAll(result.rank);
                    }
                    // The next page parameter is kept only when the response sets nextPage true:
                    // nextPage true with parameter p gives nextPageParm p and nextPage true, while
                    // nextPage false or null gives null and false. An empty parameter also yields
                    // nextPage false.
                    rankingResult.nextPageParm = result.nextPage != null && result.nextPage ? result.nextPageParm : null;
                    rankingResult.nextPage = !TextUtils.isEmpty(rankingResult.nextPageParm);
                }

                // Copies into fresh lists typed for the adapters, with ranking entries passed as
                // EventItemInfo, so the cache's own lists are not handed to the adapters.
                List<BannerValue> banners = new ArrayList<BannerValue>();
                List<EventItemInfo> items = new ArrayList<EventItemInfo>();
                String nextPageParm = null;
                if (rankingResult.banners != null) {
                    for (BannerValue b : rankingResult.banners) {
                        banners.add(b);
                    }
                }
                if (rankingResult.rank != null) {
                    for (EventItemInfo e : rankingResult.rank) {
                        items.add(e);
                    }
                    // The next page parameter reaches the item adapter as its label; it is null
                    // when no further page exists.
                    nextPageParm = rankingResult.nextPageParm;
                }
                updateListData(banners, items, nextPageParm);
            }
        }.execute();
    }

    protected void loadRecommendData(final MarketCategory category) {
        final TargetGender gender = TargetGender.valueOfSelf(
                GeneralPreferences.getInstance().getIntDefault("recommend_gender", TargetGender.BOTH.value()));
        new DialogAsyncTask<Void, Void, ContentCounts>(getActivity(), this) {
            @Override
            protected ContentCounts doInBackground(Void... params) {
                Activity activity = getActivity();
                if (activity == null) {
                    return null;
                }
                SearchClient client = null;
                try {
                    // Same cache rule as the ranking loader: a cached result skips the request,
                    // and the recommendation button clears it to force a refetch.
                    if (recommendResult != null) {
                        return null;
                    }
                    CooperationCredentialStore credentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, credentialStore);
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());
                    // Recommendations are requested without any page parameter, so there is no
                    // next page to track.
                    return client.getRecommendations(category, gender);

                } catch (IOException e) {
                    if (BuildConfigReader.debug) {
                        Log.e(LOG_TAG, "Failed to query market. (Recommend)", e);
                    }

                } finally {
                    if (client != null) {
                        try {
                            client.releaseResources();
                        } catch (IOException ignore) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(ContentCounts result) {
                super.onPostExecute(result);

                // Ensures non-null lists as in the ranking loader, then appends any returned
                // banners and recommendations.
                if (recommendResult == null) {
                    recommendResult = new ContentCounts();
                }
                if (recommendResult.banners == null) {
                    recommendResult.banners = new ArrayList<BannerValue>();
                }
                if (recommendResult.recommendations == null) {
                    recommendResult.recommendations = new ArrayList<RecommendValue>();
                }
                if (result != null) {
                    if (result.banners != null) {
                        recommendResult.banners.addAll(result.banners);
                    }
                    if (result.recommendations != null) {
                        recommendResult.recommendations.addAll(result.recommendations);
                    }
                }

                List<BannerValue> banners = new ArrayList<BannerValue>();
                List<EventItemInfo> items = new ArrayList<EventItemInfo>();
                if (recommendResult.banners != null) {
                    for (BannerValue b : recommendResult.banners) {
                        banners.add(b);
                    }
                }
                if (recommendResult.recommendations != null) {
                    for (EventItemInfo e : recommendResult.recommendations) {
                        items.add(e);
                    }
                }
                // Recommendations never page, so no label is passed to the item adapter.
                updateListData(banners, items, null);
            }
        }.execute();
    }

    protected void updateListData(List<BannerValue> banners, List<EventItemInfo> items, String nextPageParm) {
        // Skips the update when there is no list view or the list holds some other adapter.
        ListAdapter adapter = this.listView == null ? null : this.listView.getAdapter();
        if (!(adapter instanceof CompositeAdapter)) {
            return;
        }
        BannerAdapter bannerAdapter = this.bannerAdapter;
        MarketRecommendAdapter recommendAdapter = this.recommendAdapter;

        if (bannerAdapter != null) {
            // Each update clears the adapter and refills it from the full list, so passing the
            // whole cached list each time does not duplicate rows.
            bannerAdapter.clear();
            if (banners != null) {
                bannerAdapter.addAll2(banners);
            }
            bannerAdapter.notifyDataSetChanged();
        }

        if (recommendAdapter != null) {
            recommendAdapter.clear();
            // The label is set on every update, so a null value clears a previous next page
            // parameter.
            recommendAdapter.label = nextPageParm;
            if (items != null) {
                recommendAdapter.addAll2(items);
            }
            recommendAdapter.notifyDataSetChanged();
        }
        ((CompositeAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public void onReload() {
        // Fetches the next ranking page and appends it to the cache. Unlike loadRankingData it
        // does not check the cache and it reads rankingResult.nextPageParm, so a ranking result
        // must already exist.
        final TargetGender gender = TargetGender.valueOfSelf(
                GeneralPreferences.getInstance().getIntDefault("recommend_gender", TargetGender.BOTH.value()));

        // A weak reference lets the background step notice the activity is gone and skip the
        // request.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new DialogAsyncTask<Void, Void, RankingPage>(getActivity(), this) {
            @Override
            protected RankingPage doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                SearchClient client = null;
                try {
                    CooperationCredentialStore credentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, credentialStore);
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());
                    // Requests the page named by the stored parameter for the subclass's category.
                    return client.getRankings(getListRequest(), gender, null, null, rankingResult.nextPageParm);

                } catch (IOException e) {
                    if (BuildConfigReader.debug) {
                        Log.e(LOG_TAG, "Failed to query market. (Ranking onShowMore)", e);
                    }

                } finally {
                    if (client != null) {
                        try {
                            client.releaseResources();
                        } catch (IOException ignore) {
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(RankingPage result) {
                super.onPostExecute(result);

                // Merges exactly as loadRankingData does: new banners and ranks are appended and
                // the next page parameter is replaced, so the list grows by one page per reload.
                if (rankingResult == null) {
                    rankingResult = new RankingPage();
                }
                if (rankingResult.banners == null) {
                    rankingResult.banners = new ArrayList<BannerValue>();
                }
                if (rankingResult.rank == null) {
                    rankingResult.rank = new ArrayList<RankingValue>();
                }
                if (result != null) {
                    if (result.banners != null) {
                        rankingResult.banners.addAll(result.banners);
                    }
                    if (result.rank != null) {
                        rankingResult.rank.addAll(result.rank);
                    }
                    // When the response reports no further page the parameter becomes null, and
                    // updateListData below passes that null label to the item adapter.
                    rankingResult.nextPageParm = result.nextPage != null && result.nextPage ? result.nextPageParm : null;
                    rankingResult.nextPage = !TextUtils.isEmpty(rankingResult.nextPageParm);
                }

                List<BannerValue> banners = new ArrayList<BannerValue>();
                List<EventItemInfo> items = new ArrayList<EventItemInfo>();
                String nextPageParm = null;
                if (rankingResult.banners != null) {
                    for (BannerValue b : rankingResult.banners) {
                        banners.add(b);
                    }
                }
                if (rankingResult.rank != null) {
                    for (EventItemInfo e : rankingResult.rank) {
                        items.add(e);
                    }
                    nextPageParm = rankingResult.nextPageParm;
                }
                updateListData(banners, items, nextPageParm);
            }
        }.execute();
    }

    /**
     * Exactly one of the two buttons ends up selected; null or any non-RANKING type selects the
     * recommendation button.
     */
    protected void selectListType(MarketListType type) {
        this.recommendButton.setSelected(false);
        this.rankingButton.setSelected(false);

        if (MarketListType.RANKING.equals(type)) {
            this.rankingButton.setSelected(true);
        } else {
            this.recommendButton.setSelected(true);
        }
        // The type is stored before loading so onSaveInstanceState records it even if the load has
        // not finished.
        this.listType = type;
        loadListContent(getListRequest(), type);
    }

    // view listener
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case.
        switch (v == null ? -1 : v.getId()) {
            case R.id.menu:
                if (isDrawerOpen()) {
                    closeDrawer();
                } else {
                    openDrawer();
                }
                break;
            case R.id.recommend:
                // 再取得・再描画
                this.recommendResult = null;
                // Clearing the cache before selecting makes the loader fetch again instead of
                // redrawing the cached result.
                selectListType(MarketListType.RECOMMEND);
                break;
            case R.id.ranking:
                // 再取得・再描画
                this.rankingResult = null;
                selectListType(MarketListType.RANKING);
                break;
            case R.id.search:
                // The dialog gets this fragment as its search listener, so a submitted keyword
                // comes back through onSearch.
                MarketSearchFragment dialog = MarketSearchFragment.newInstance(this, getMarketKind());
                DialogHelper.showDialog(getActivity(), dialog);
        }
    }

    @Override
    public void onDrawerOpened(View view) {
        // 「すべて」選択
        ListAdapter adapter = getPageListAdapter(0);
        // Page 0 may not be attached yet, in which case no adapter is applied but menuPageNo is
        // still set.
        if (adapter != null) {
            applyPageAdapter(adapter, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Recording page 0 makes it the page filled first if the view is rebuilt while the drawer
        // is open.
        this.menuPageNo = 0;
    }

    @Override
    public void onDrawerClosed(View view) {
        // 「すべて」選択
        if (this.toolmenuPager != null) {
            // Closing resets the pager to its first page, and menuPageNo becomes null so a saved
            // state no longer names an open page.
            this.toolmenuPager.setCurrentItem(0);
        }
        this.menuPageNo = null;
    }

    @Override
    public void onPageSelected(int position) {
        ListAdapter adapter = getPageListAdapter(position);
        if (adapter != null) {
            // Width mode for the new page is the row chosen on the page before it, or MATCH_PARENT
            // when none was chosen.
            applyPageAdapter(adapter, position, getPageWidth(position));
        }
        this.menuPageNo = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    protected boolean goToPreviousPage() {
        ViewPager pager = this.toolmenuPager;
        if (pager != null) {
            int current = pager.getCurrentItem();
            // On page 0 there is nowhere to go back, so false tells onKey to close the drawer
            // instead.
            if (current > 0) {
                // Forgets the selection stored under the page being left before showing the
                // previous page.
                this.toolmenuSelections.remove(current);
                pager.setCurrentItem(current - 1);
                return true;
            }
        }
        return false;
    }

    protected ListAdapter getPageListAdapter(int pageNo) {
        // Looks up the pager child whose list is tagged with the page number. It returns null when
        // no such page is currently attached or the page holds no list.
        ViewPager pager = this.toolmenuPager;
        if (pager != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // findViewById also matches the child itself, so a page whose root is the list is
                // found.
                View list = pager.getChildAt(i).findViewById(com.quatefen.agenda.R.id.list);
                if (list instanceof ListView && Integer.valueOf(pageNo).equals(list.getTag(com.quatefen.agenda.R.id.list))) {
                    return ((ListView) list).getAdapter();
                }
            }
        }
        return null;
    }

    protected boolean isDrawerOpen() {
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null) {
            FrameLayout toolmenuContainer = this.toolmenuContainer;
            if (toolmenuContainer != null) {
                return drawerLayout.isDrawerOpen(this.toolmenuContainer);
            }
        }
        return false;
    }

    protected void openDrawer() {
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null) {
            FrameLayout toolmenuContainer = this.toolmenuContainer;
            if (toolmenuContainer != null) {
                drawerLayout.openDrawer(this.toolmenuContainer);
            }
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void bindPage(int page, int index, Object selected, int mode) {
        // Only the page and row index are kept; the selected text and mode are ignored here, and a
        // second tap on the same page overwrites the earlier row.
        this.toolmenuSelections.put(page, index);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of BACK is handled, so the matching key-up does not act twice.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // While the drawer is open, back first steps to the previous tool menu page and closes
            // the drawer only from page 0; both paths consume the key. With the drawer closed,
            // false lets normal back handling run.
            if (isDrawerOpen()) {
                if (goToPreviousPage()) {
                    return true;
                } else {
                    closeDrawer();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through the composite adapter, so the item may be a banner or a
        // list entry.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof BannerValue) {
            BannerValue banner = (BannerValue) item;
            // A banner without an action gives a null kind and id, and so falls through to the
            // list transition with DEFAULT.
            ItemKind itemKind = banner.action == null ? null : ItemKind.valueOfSelf(banner.action.type);
            String productId = banner.action == null ? null : banner.action.value;

            if (ItemKind.ITEM.equals(itemKind)) {
                // 商品アイテムの場合、商品詳細へ
                Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
                intent.putExtra("product_id", productId);
                // Request code 13 is used for both product detail launches in this method.
                getActivity().startActivityForResult(intent, 13);

            } else {
                // 商品以外の場合、商品リストへ
                Activity activity = getActivity();
                // Non-item banners require a MarketCallback host; CP and GROUP kinds map to their
                // own list types and every other kind to DEFAULT, with the banner's action value
                // as the id.
                if (!(activity instanceof MarketCallback)) {
                    throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
                }
                ((MarketCallback) activity).onListItemSelected(
                        null, ItemKind.CP.equals(itemKind) ? MarketListType.CP : ItemKind.GROUP.equals(itemKind) ? MarketListType.GROUP : MarketListType.DEFAULT,
                        productId, null, getMarketKind()
                );
            }

        } else if (item instanceof EventItemInfo) {
            EventItemInfo items = (EventItemInfo) item;
            // Entries that report isItemInfo open product detail directly using their own product
            // id.
            if (items.isItemInfo()) {
                // 商品アイテムの場合、商品詳細へ
                Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
                intent.putExtra("product_id", items.getProductId());
                getActivity().startActivityForResult(intent, 13);
            } else {
                // 商品以外の場合、商品リストへ
                ItemKind itemKind = null;
                String productId = null;
                // An entry that is neither a recommendation nor a ranking keeps a null kind and id
                // and also opens a DEFAULT list.
                if (item instanceof RecommendValue) {
                    RecommendValue recommend = (RecommendValue) item;
                    itemKind = recommend.action == null ? null : ItemKind.valueOfSelf(recommend.action.type);
                    productId = recommend.action == null ? null : recommend.action.value;
                } else if (item instanceof RankingValue) {
                    RankingValue ranking = (RankingValue) item;
                    // Ranking entries are given kind ITEM, which is neither CP nor GROUP, so they
                    // open a DEFAULT list with their product id.
                    itemKind = ItemKind.ITEM;
                    productId = ranking.productId;
                }
                Activity activity = getActivity();
                if (!(activity instanceof MarketCallback)) {
                    throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
                }
                ((MarketCallback) activity).onListItemSelected(
                        null, ItemKind.CP.equals(itemKind) ? MarketListType.CP : ItemKind.GROUP.equals(itemKind) ? MarketListType.GROUP : MarketListType.DEFAULT,
                        productId, null, getMarketKind()
                );
            }
        }
    }
}
