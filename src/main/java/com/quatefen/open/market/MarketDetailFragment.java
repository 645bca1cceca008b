/*
 * Shows a market list in one of three modes chosen by listType: provider contents for CP, group
 * contents for GROUP, and a keyword product search for any other type. The fields are filled from
 * the arguments in onCreateView, or from saved state in onCreate. onViewCreated then calls
 * loadContents, which starts one async loader. Each loader skips the API when its cached result
 * field is already set, merges what it gets into that cache and pushes banners and items into the
 * two sub-adapters through updateList. onReload appends further search pages, and onItemClick
 * sends taps to the product detail screen or to the host activity's MarketCallback.
 */
package com.quatefen.open.market;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.GroupValue;
import com.quatefen.sdk_common.http.data.market.detail.ProviderValue;
import com.quatefen.sdk_ui.widget.JHeaderLayout;
import com.quatefen.sdk_ui.widget.JTextView;

import app.market.ui.BannerAdapter;
import app.market.ui.MarketRecommendAdapter;
import app.market.ui.ReloadListener;
import app.market.data.MarketDetail;
import app.market.data.ProductSearch;
import app.market.data.ProviderList;
import app.event.model.EventItemInfo;
import app.files.TokenStoreContext;
import api.client.SearchClient;
import agreement.DialogAsyncTask;
import app.util.BuildConfigReader;
import types2.ItemKind;
import types2.MarketListType;
import types2.ProductType;
import types2.SettingScope;
import http.HttpTransportFactory;
import json.JsonConverter;
import app.listing.CompositeAdapter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * マーケット(サービス詳細)フラグメント
 */
public class MarketDetailFragment extends MarketFragment implements AdapterView.OnItemClickListener, ReloadListener {

    /** タグ */
    private static final String TAG = MarketDetailFragment.class.getSimpleName();

    /** ベースとなる画面タイトル */
    public static final String KEY_ARG_BASE_TITLE = "arg_base_title";
    /** マーケット一覧の種類 */
    public static final String KEY_ARG_LIST_TYPE = "arg_list_type";

    /** 指定するprovider または グループ のID */
    public static final String KEY_ARG_ITEM_ID = "arg_item_id";

    /** ワード検索の検索ワード */
    public static final String KEY_ARG_FILTER_TEXT = "arg_filter_text";

    /** 対象アプリ指定 */
    public static final String KEY_ARG_SEARCH_TYPE = "arg_search_type";

    //result
    /** providerAPI 結果 */
    public static final String KEY_ARG_API_PROVIDER = "arg_api_provider";
    /** groupAPI 結果 */
    public static final String KEY_ARG_API_GROUP = "arg_api_group";
    /** 商品検索API 結果 */
    public static final String KEY_ARG_API_PRODUCT_LIST = "arg_api_product_list";

    /** ベースとなる画面タイトル(Fragment生成時に与えられる画面ヘッダ用タイトル) */
    private String baseTitle;
    /** マーケット一覧の種類 */
    private MarketListType listType;
    /** 指定するprovider または グループ のID */
    private String itemId;
    /** ワード検索の検索ワード */
    private String filterText;
    /** 対象アプリ */
    private SettingScope searchType;

    //view
    /** ヘッダ */
    private JHeaderLayout headerLayout;
    /** ヘッダタイトル */
    private JTextView headerTitle;
    /** リストビュー */
    private ListView listView;
    /** ソート */
    private ProductType sortOrder;

    //list
    /** バナーアダプタ */
    private BannerAdapter bannerAdapter;
    /** プロダクト検索アダプタ */
    private MarketRecommendAdapter searchAdapter;

    //api result
    /** プロバイダーAPI取得結果 */
    private ProviderList providerResult;
    /** グループAPI取得結果 */
    private MarketDetail groupResult;
    /** プロダクト検索(商品検索)APIのレスポンス */
    private ProductSearch productListResult;


    /**
     * リストを表示するフラグメントを生成します。
     *
     * @param action 画面タイトル
     * @return the fragment
     */
    public static MarketDetailFragment newInstance(String action, MarketListType listType, String itemId, String filterText, SettingScope searchtype) {
        // Each optional value is put only when it is non-null or non-empty, so a missing key later
        // reads back as null, or as ALL for the search type.
        Bundle args = new Bundle();

        // The "title" entry adds the filter text to the action only when listType is set and not
        // DEFAULT and both itemId and filterText are non-empty. For example, action "Shop", GROUP,
        // "g1" and "Sale" give "Shop : Sale", while a DEFAULT search keeps "Shop".
        String title = action;
        if(listType != null && !MarketListType.DEFAULT.equals(listType) && !TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(filterText)) {
            title = action + " : " + filterText;
        }
        args.putString("title", title);
        if(!TextUtils.isEmpty(action))     args.putString(KEY_ARG_BASE_TITLE, action);
        // Enums are stored by their value() string and rebuilt with valueOfSelf when onCreateView
        // or onCreate reads them back.
        if(null != listType)               args.putString(KEY_ARG_LIST_TYPE, listType.value());
        if(!TextUtils.isEmpty(itemId))     args.putString(KEY_ARG_ITEM_ID, itemId);
        if(!TextUtils.isEmpty(filterText)) args.putString(KEY_ARG_FILTER_TEXT, filterText);
        if(null != searchtype)             args.putString(KEY_ARG_SEARCH_TYPE, searchtype.value());

        MarketDetailFragment fragment = new MarketDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the same keys as newInstance so onCreate can rebuild the fields; onCreateView then
        // skips the arguments because savedInstanceState is non-null.
        super.onSaveInstanceState(outState);
        if(!TextUtils.isEmpty(baseTitle))   outState.putString(KEY_ARG_BASE_TITLE, baseTitle);
        if(null != listType)        outState.putString(KEY_ARG_LIST_TYPE, listType.value());
        if(!TextUtils.isEmpty(itemId))   outState.putString(KEY_ARG_ITEM_ID, itemId);
        if(!TextUtils.isEmpty(filterText))   outState.putString(KEY_ARG_FILTER_TEXT, filterText);
        if(null != searchType)      outState.putString(KEY_ARG_SEARCH_TYPE, searchType.value());

        // Only the cached API result that matches the current listType is saved: CP keeps
        // providerResult, GROUP keeps groupResult, and every other type, including null and
        // DEFAULT, keeps productListResult. After recreation the loader finds that cache set and
        // redisplays it without calling the API.
        if(MarketListType.CP.equals(listType)) outState.putSerializable(KEY_ARG_API_PROVIDER, providerResult);
        else if(MarketListType.GROUP.equals(listType)) outState.putSerializable(KEY_ARG_API_GROUP, groupResult);
        else outState.putSerializable(KEY_ARG_API_PRODUCT_LIST, productListResult);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has filled the fields and attached the adapter, which updateList
        // needs before any loader result can be shown.
        super.onViewCreated(view, savedInstanceState);

        //取得したデータを画面に表示
        loadContents(listType, itemId, filterText);
    }

    /**
     * リストAdapterの生成
     */
    protected BaseAdapter createAdapter() {
        // The banner adapter is added first, so banners are listed above the items. Both
        // sub-adapters are also kept in fields because updateList refills them directly.
        CompositeAdapter adapter = new CompositeAdapter();

        bannerAdapter = new BannerAdapter(getActivity());
        adapter.addAdapter(bannerAdapter);

        searchAdapter = new MarketRecommendAdapter(getActivity());
        // Registers this fragment so the recommend adapter can trigger onReload to fetch the next
        // search page.
        searchAdapter.setOnReloadListener(this);
        adapter.addAdapter(searchAdapter);

        return adapter;
    }

    /**
     * listTypeを元に画面に表示するマーケットの内容を取得して表示します
     * @param listType
     * @param itemId
     * @param filterText
     */
    protected void loadContents(MarketListType listType, String itemId, String filterText) {
        // A null or DEFAULT listType falls through to the keyword search, so only CP and GROUP use
        // itemId.
        if(MarketListType.CP.equals(listType)) {
            loadProviderContents(itemId);
        } else if(MarketListType.GROUP.equals(listType)) {
            loadGroupContents(itemId);
        } else {
            searchProducts(filterText);
        }
    }

    /**
     * グループコンテンツの表示
     * @param itemId
     */
    protected void loadGroupContents(String itemId) {
        // The task yields the group data from the API, null when the cache is already set or the
        // activity is gone, or the cached value after an IOException. onPostExecute merges that
        // into groupResult and shows it.
        new DialogAsyncTask<Void, Void, MarketDetail>(getActivity(), this) {
            @Override
            protected MarketDetail doInBackground(Void... params) {
                // Without an attached activity no client can be built, so null is returned and
                // onPostExecute shows the cache or an empty list.
                FragmentActivity fragmentActivity = getActivity();
                if(null == fragmentActivity) {
                    return null;
                }

                SearchClient client = null;

                try {
                    JsonConverter jsonConverter = new JsonConverter();
                    CooperationCredentialStore store = new CooperationCredentialStore(fragmentActivity, HttpTransportFactory.create(), jsonConverter);
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(fragmentActivity, store);
                    // A new credential store, token context and client are built for every call,
                    // and the finally block closes the client, ignoring any error from close.
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());

                    //group information
                    if(groupResult == null) {
                        //group information API
                        return client.getGroups(itemId, true);
                    }
                    //既に取得済の場合は何も返さない
                    return null;
                } catch (IOException e) {
                    if(BuildConfigReader.DEBUG) Log.e(TAG, "Failed to query market. (Group Contents)", e);

                } finally {
                    if(null != client) {
                        try {
                            client.close();
                        } catch (IOException e) {}
                    }
                }

                // Reached only after an IOException; returns whatever is cached, which is null on
                // a first load.
                return groupResult;

            }

            @Override
            protected void onPostExecute(MarketDetail result) {
                super.onPostExecute(result);
                // failed is true only when there is no cache and nothing came back, as on a first
                // load that threw. The empty MarketDetail created next still lets updateList clear
                // the list before the cache is reset to null.
                final boolean failed = (null == groupResult && null == result);
                if(null == groupResult) groupResult = new MarketDetail();
                // Both lists are made non-null so the merge and the loops below need no further
                // null checks.
                if(groupResult.banners == null) groupResult.banners = new ArrayList<>();
                if(groupResult.groups == null) groupResult.groups = new ArrayList<>();

                // A new result is appended to the cache; when the API was skipped the result is
                // null and the cache is shown unchanged.
                if(result != null) {
                    if(result.banners != null) groupResult.banners.addAll(result.banners);
                    if(result.groups != null) groupResult.groups.addAll(result.groups);
                }

                // Cached entries are copied into fresh lists typed for updateList; the title
                // passed is null so the header stays as it is, and groups pass no next-page key.
                List<BannerValue> bannerUrls = new ArrayList<>();
                List<EventItemInfo> groupList = new ArrayList<>();

                if(null != groupResult.banners) {
                    for(BannerValue banner : groupResult.banners) {
                        bannerUrls.add(banner);
                    }
                }

                if(null != groupResult.groups) {
                    for(EventItemInfo plan : groupResult.groups) {
                        groupList.add(plan);
                    }
                }

                updateList(null, bannerUrls, groupList, null);
                // A failed first load is not cached, so the next load calls the API again.
                if(failed) groupResult = null;
            }

        }.execute();
    }

    /**
     * プロバイダーコンテンツの表示
     * @param itemId
     */
    protected void loadProviderContents(String itemId) {
        // Follows the same flow as the group loader, but the provider API yields only a provider
        // list, so no banners are shown.
        new DialogAsyncTask<Void, Void, ProviderList>(getActivity(), this) {
            @Override
            protected ProviderList doInBackground(Void... params) {

                FragmentActivity fragmentActivity = getActivity();
                if(null == fragmentActivity) {
                    return null;
                }

                SearchClient client = null;

                try {
                    JsonConverter jsonConverter = new JsonConverter();
                    CooperationCredentialStore store = new CooperationCredentialStore(fragmentActivity, HttpTransportFactory.create(), jsonConverter);
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(fragmentActivity, store);
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());

                    //provider information
                    if(providerResult == null) {
                        //provider information API
                        return client.getProvider(itemId, null, null);
                    }
                    //既に取得済の場合は何も返さない
                    return null;

                } catch (IOException e) {
                    if(BuildConfigReader.DEBUG) Log.e(TAG, "Failed to query market. (Provider Contents)", e);

                } finally {
                    if(null != client) {
                        try {
                            client.close();
                        } catch (IOException e) {}
                    }
                }

                return providerResult;
            }

            @Override
            protected void onPostExecute(ProviderList result) {
                super.onPostExecute(result);
                // Same failure rule as the group loader: an empty ProviderList is shown once, then
                // dropped so the cache stays unset.
                final boolean failed = (null == providerResult && null == result);
                if(null == providerResult) providerResult = new ProviderList();
                if(providerResult.providers == null) providerResult.providers = new ArrayList<>();

                if(result != null && result.providers != null) {
                    providerResult.providers.addAll(result.providers);
                }

                List<EventItemInfo> contentsList = new ArrayList<>();

                if(null != providerResult.providers) {
                    for(EventItemInfo content : providerResult.providers) {
                        contentsList.add(content);
                    }
                }

                // A null banner list makes updateList clear the banner adapter without refilling
                // it.
                updateList(null, null, contentsList, null);
                // A failed first load is not cached, so the next load calls the API again.
                if(failed) providerResult = null;
            }

        }.execute();
    }

    /**
     * ワード検索結果の表示
     * @param filterText
     */
    protected void searchProducts(String filterText) {

        // Unlike the other loaders, the cache check comes before any client is built, so a cached
        // search does no network setup at all.
        new DialogAsyncTask<Void, Void, ProductSearch>(getActivity(), this) {
            @Override
            protected ProductSearch doInBackground(Void... params) {

                FragmentActivity fragmentActivity = getActivity();
                if(null == fragmentActivity) {
                    return null;
                }

                SearchClient client = null;

                try {
                    if(productListResult != null) {
                        //既に取得済の場合はapiを呼ばない
                        return null;
                    }

                    JsonConverter jsonConverter = new JsonConverter();
                    CooperationCredentialStore store = new CooperationCredentialStore(fragmentActivity, HttpTransportFactory.create(), jsonConverter);
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(fragmentActivity, store);
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());

                    List<String> keywords = null;
                    // Inside this anonymous class filterText is the method parameter, which hides
                    // the field. The text is split on runs of whitespace, so "red  shoes" becomes
                    // ["red", "shoes"]; a leading space yields an empty first keyword, and null or
                    // empty text sends null keywords.
                    if(!TextUtils.isEmpty(filterText)) {
                        keywords = Arrays.asList(filterText.split("[\\s]+"));
                    }

                    // The scope comes from getMarketKind, which returns the searchType field.
                    return client.getProducts(getMarketKind(), sortOrder, keywords, null, true, null, null);

                } catch (IOException e) {
                    if(BuildConfigReader.DEBUG) Log.e(TAG, "Failed to query market. (Word Search)", e);

                } finally {
                    if(null != client) {
                        try {
                            client.close();
                        } catch (IOException e) {}
                    }
                }

                return productListResult;
            }

            @Override
            protected void onPostExecute(ProductSearch result) {
                super.onPostExecute(result);

                // Same failure rule as the other loaders: an empty ProductSearch clears the list,
                // then the cache is reset.
                final boolean failed = (null == productListResult && null == result);
                if(null == productListResult) productListResult = new ProductSearch();
                if(productListResult.banners == null) productListResult.banners = new ArrayList<>();
                if(productListResult.search == null) productListResult.search = new ArrayList<>();

                if(result != null) {
                    if(result.banners != null) productListResult.banners.addAll(result.banners);
                    if(result.search != null) productListResult.search.addAll(result.search);

                    // The next-page key is kept only when the response sets nextPage to true, and
                    // nextPage is then derived from that key. For example, nextPage true with key
                    // "p2" stores "p2" and true, while false or null stores null and false.
                    productListResult.nextPageParm = (result.nextPage != null && result.nextPage) ? result.nextPageParm : null;
                    productListResult.nextPage = !TextUtils.isEmpty(productListResult.nextPageParm);
                }

                // Copies the searched text into the field, which onReload and onSaveInstanceState
                // read.
                MarketDetailFragment.this.filterText = filterText;

                List<BannerValue> bannerUrls = new ArrayList<>();
                List<EventItemInfo> producetList = new ArrayList<>();

                if(null != productListResult.banners) {
                    for(BannerValue banner : productListResult.banners) {
                        bannerUrls.add(banner);
                    }
                }

                // The next-page key goes to updateList, which stores it on the recommend adapter.
                String mNextPageParam = null;
                if(null != productListResult.search) {
                    for(EventItemInfo product : productListResult.search) {
                        producetList.add(product);
                    }
                    mNextPageParam = productListResult.nextPageParm;
                }

                updateList(null, bannerUrls, producetList, mNextPageParam);
                // A failed first search is not cached, so the next load calls the API again.
                if(failed) productListResult = null;
            }

        }.execute();
    }

    /**
     * リスト表示を更新します。
     *
     * @param title タイトル
     * @param bannerUrls バナー
     * @param topProducts トッププロダクト
     * @param keyNextPage 次ページ取得用パラメータ
     */
    @SuppressWarnings("deprecation")
    protected void updateList(String title, List<BannerValue> bannerUrls, List<EventItemInfo> topProducts, String keyNextPage) {

        // A title changes the header only when it is non-empty; every caller in this class passes
        // null.
        if(!TextUtils.isEmpty(title)) {
            headerTitle.setText(title);
            headerLayout.setVisibility(View.VISIBLE);
        }

        // Returns without changing anything if the list view is missing or its adapter is not the
        // CompositeAdapter from createAdapter, so a load that completes in that state is dropped.
        ListAdapter listAdapter = (listView == null) ? null : listView.getAdapter();
        if(!(listAdapter instanceof CompositeAdapter)) {
            return;
        }

        BannerAdapter mBannerAdapter = this.bannerAdapter;
        MarketRecommendAdapter recommendAdapter = this.searchAdapter;

        // Each sub-adapter is cleared before it is refilled, so callers must pass the full list to
        // show, not only the new entries.
        if(null != mBannerAdapter) {
            mBannerAdapter.clear();
            if(null != bannerUrls) {
                mBannerAdapter.addAll2(bannerUrls);
            }
            mBannerAdapter.notifyDataSetChanged();
        }
        if(null != recommendAdapter) {
            recommendAdapter.clear();
            // The label is set even when it is null, which replaces any key left from an earlier
            // page.
            recommendAdapter.label = keyNextPage;
            if(null != topProducts) {
                recommendAdapter.addAll2(topProducts);
            }
            recommendAdapter.notifyDataSetChanged();
        }
        ((CompositeAdapter)listAdapter).notifyDataSetChanged();


    }

    /**
     * Fetches the next page of the keyword search using the cached nextPageParm and appends it.
     * The task holds the activity only through a weak reference and returns null once it has been
     * released.
     */
    @Override
    public void onReload() {
        final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
        new AsyncTask<Void, Void, ProductSearch>() {
            @Override
            protected ProductSearch doInBackground(Void... params) {

                Activity activity = activityRef.get();
                if(null == activity) {
                    return null;
                }

                SearchClient client = null;

                try {
                    JsonConverter jsonConverter = new JsonConverter();
                    CooperationCredentialStore store = new CooperationCredentialStore(activity, HttpTransportFactory.create(), jsonConverter);
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, store);
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());

                    List<String> searchValues = null;
                    // Reads the filterText field set by searchProducts, so the next page uses the
                    // same keywords.
                    if(!TextUtils.isEmpty(filterText)) {
                        searchValues = Arrays.asList(filterText.split("[\\s]+"));
                    }

                    // Uses the searchType field and the stored page key; the flag passed here is
                    // false, where searchProducts passes true.
                    ProductSearch result = client.getProducts(searchType, sortOrder, searchValues, null, false, null, productListResult.nextPageParm);

                    return result;

                } catch (IOException e) {
                    if(BuildConfigReader.DEBUG) Log.e(TAG, "Failed to query market. (Word Search onShwoMore)", e);

                } finally {
                    if(null != client) {
                        try {
                            client.close();
                        } catch (IOException e) {}
                    }
                }
                // Any failure returns null, which leaves the cache untouched.
                return null;
            }

            @Override
            protected void onPostExecute(ProductSearch result) {
                super.onPostExecute(result);

                // Unlike the first search, no failed flag is kept and the cache is never reset
                // here.
                if(null == productListResult) productListResult = new ProductSearch();
                if(productListResult.banners == null) productListResult.banners = new ArrayList<>();
                if(productListResult.search == null) productListResult.search = new ArrayList<>();

                // Pages accumulate: with 20 cached items and 20 new ones, 40 are shown. On a null
                // result the stored page key stays, so the same page can be requested again; after
                // the last page the key becomes null.
                if(result != null) {
                    if(result.banners != null) productListResult.banners.addAll(result.banners);
                    if(result.search != null) productListResult.search.addAll(result.search);

                    productListResult.nextPageParm = (result.nextPage != null && result.nextPage) ? result.nextPageParm : null;
                    productListResult.nextPage = !TextUtils.isEmpty(productListResult.nextPageParm);
                }

                List<BannerValue> bannerUrls = new ArrayList<>();
                List<EventItemInfo> producetList = new ArrayList<>();

                if(null != productListResult.banners) {
                    for(BannerValue banner : productListResult.banners) {
                        bannerUrls.add(banner);
                    }
                }

                String mNextPageParam = null;
                if(null != productListResult.search) {
                    for(EventItemInfo product : productListResult.search) {
                        producetList.add(product);
                    }
                    mNextPageParam = productListResult.nextPageParm;
                }

                updateList(null, bannerUrls, producetList, mNextPageParam);
            }

        }.execute();

    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView, so on recreation the fields and caches are restored
        // here and onCreateView then leaves them alone.
        super.onCreate(savedInstanceState);

        if(null != savedInstanceState) {
            baseTitle = (!savedInstanceState.containsKey(KEY_ARG_BASE_TITLE)) ? null : savedInstanceState.getString(KEY_ARG_BASE_TITLE);
            listType = (!savedInstanceState.containsKey(KEY_ARG_LIST_TYPE)) ? null : MarketListType.valueOfSelf(savedInstanceState.getString(KEY_ARG_LIST_TYPE));
            itemId = (!savedInstanceState.containsKey(KEY_ARG_ITEM_ID)) ? null : savedInstanceState.getString(KEY_ARG_ITEM_ID);
            filterText = (!savedInstanceState.containsKey(KEY_ARG_FILTER_TEXT)) ? null : savedInstanceState.getString(KEY_ARG_FILTER_TEXT);

            providerResult = (!savedInstanceState.containsKey(KEY_ARG_API_PROVIDER)) ? null : (ProviderList)savedInstanceState.getSerializable(KEY_ARG_API_PROVIDER);
            groupResult = (!savedInstanceState.containsKey(KEY_ARG_API_GROUP)) ? null : (MarketDetail)savedInstanceState.getSerializable(KEY_ARG_API_GROUP);
            productListResult = (!savedInstanceState.containsKey(KEY_ARG_API_PRODUCT_LIST)) ? null : (ProductSearch)savedInstanceState.getSerializable(KEY_ARG_API_PRODUCT_LIST);
            // searchType falls back to ALL when the key is absent, matching the default in
            // onCreateView.
            searchType = !savedInstanceState.containsKey(KEY_ARG_SEARCH_TYPE) ? SettingScope.ALL : SettingScope.valueOfSelf(savedInstanceState.getString(KEY_ARG_SEARCH_TYPE));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts across the combined list, so the item may come from either
        // sub-adapter.
        final Object item = parent.getItemAtPosition(position);

        if(item instanceof BannerValue) {
            BannerValue banner = (BannerValue) item;
            // A banner without an action has a null kind and value, so it takes the else branch
            // and asks for a DEFAULT list with a null id.
            ItemKind targetItemKind = (banner.action == null) ? null : ItemKind.valueOfSelf(banner.action.type);
            String targetValue = (banner.action == null) ? null : banner.action.value;

            if(ItemKind.ITEM.equals(targetItemKind)) {//商品のバナー選択時
                Intent i = new Intent(getActivity(), MarketProductDetailActivity.class);
                i.putExtra("product_id", targetValue);
                // Started from the activity rather than the fragment, so the result for request
                // code 13 reaches the activity's onActivityResult.
                getActivity().startActivityForResult(i, 13);

            } else{//グループ、Providerのバナー選択時
                FragmentActivity activity = getActivity();
                // The host activity must implement MarketCallback, or the tap throws
                // IllegalStateException. CP and GROUP kinds map to the same list types, any other
                // kind, including null, maps to DEFAULT, and getMarketKind is passed so the next
                // screen keeps the scope.
                if (!(activity instanceof MarketCallback)) {
                    throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
                }
                ((MarketCallback) activity).onListItemSelected(null, (ItemKind.CP.equals(targetItemKind)) ? MarketListType.CP :
                                                                     (ItemKind.GROUP.equals(targetItemKind)) ? MarketListType.GROUP : MarketListType.DEFAULT,
                                                               targetValue, null, getMarketKind());
            }

        } else if(item instanceof ProviderValue) {
            // ProviderValue and GroupValue are tested before the EventItemInfo fallback, so their
            // own handling comes first when an item matches both.
            ProviderValue product = (ProviderValue) item;
            Intent i = new Intent(getActivity(), MarketProductDetailActivity.class);
            i.putExtra("product_id", product.productId);
            getActivity().startActivityForResult(i, 13);

        } else if(item instanceof GroupValue) {
            GroupValue product = (GroupValue) item;
            ItemKind targetItemKind = (product.action == null) ? null : ItemKind.valueOfSelf(product.action.type);
            String targetValue = (product.action == null) ? null : product.action.value;

            if(ItemKind.ITEM.equals(targetItemKind)) {//商品選択時
                Intent i = new Intent(getActivity(), MarketProductDetailActivity.class);
                i.putExtra("product_id", targetValue);
                getActivity().startActivityForResult(i, 13);

            } else {//グループ、Providerのバナー選択時
                FragmentActivity activity = getActivity();
                if (!(activity instanceof MarketCallback)) {
                    throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
                }
                ((MarketCallback) activity).onListItemSelected(null, (ItemKind.CP.equals(targetItemKind)) ? MarketListType.CP :
                                                                        (ItemKind.GROUP.equals(targetItemKind)) ? MarketListType.GROUP : MarketListType.DEFAULT,
                                                           targetValue, null, getMarketKind());
            }

        } else if(item instanceof EventItemInfo) {
            // Any other EventItemInfo opens its product detail; items of none of these types are
            // ignored.
            EventItemInfo product = (EventItemInfo) item;
            Intent i = new Intent(getActivity(), MarketProductDetailActivity.class);
            i.putExtra("product_id", product.getProductId());
            getActivity().startActivityForResult(i, 13);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.fragment_market_detail_list, container, false);

        Bundle args = getArguments();

        // Arguments are read only on first creation, because after recreation onCreate has already
        // restored the fields. With null arguments the fields stay null, including searchType.
        if (savedInstanceState == null && args != null) {
            baseTitle = (!args.containsKey(KEY_ARG_BASE_TITLE)) ? null : args.getString(KEY_ARG_BASE_TITLE);
            listType = (!args.containsKey(KEY_ARG_LIST_TYPE)) ? null : MarketListType.valueOfSelf(args.getString(KEY_ARG_LIST_TYPE));
            itemId = (!args.containsKey(KEY_ARG_ITEM_ID)) ? null : args.getString(KEY_ARG_ITEM_ID);
            filterText = (!args.containsKey(KEY_ARG_FILTER_TEXT)) ? null : args.getString(KEY_ARG_FILTER_TEXT);

            searchType = !args.containsKey(KEY_ARG_SEARCH_TYPE) ? SettingScope.ALL : SettingScope.valueOfSelf(args.getString(KEY_ARG_SEARCH_TYPE));
        }

        headerLayout = (JHeaderLayout)fragmentView.findViewById(R.id.header);
        headerTitle = (JTextView)fragmentView.findViewById(R.id.header_title);
        listView = (ListView)fragmentView.findViewById(R.id.list);

        // The CompositeAdapter set here is what updateList checks before it refreshes anything.
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener(this);

        // The header is shown only when a base title exists; later, updateList can show it only
        // when given a non-empty title.
        headerLayout.setVisibility((TextUtils.isEmpty(baseTitle)) ? View.GONE : View.VISIBLE);

        return fragmentView;
    }

    /**
     * 対象アプリを全てとしてリストを表示するフラグメントを生成します。
     *
     * @param action 画面タイトル
     * @return the fragment
     */
    public static MarketDetailFragment newInstanceWithDefaultSearch(String action, MarketListType listType, String itemId, String filterText) {
        // Same as newInstance, with the search scope fixed to ALL.
        return newInstance(action, listType, itemId, filterText, SettingScope.ALL);
    }

    @Override
    public SettingScope getMarketKind() {
        // Stays null until onCreateView or onCreate sets it, for instance when the fragment was
        // created without arguments.
        return searchType;
    }
}
