/*
 * Shows the market home list: banners, a centered "recommend" header and recommended items, joined
 * into one CompositeAdapter. onCreate restores the last loaded result, onCreateView builds the
 * list, and onViewCreated starts a background load that reuses that result when present. On
 * completion the result is stored in recommendResult and bound to both adapters, and
 * onSaveInstanceState keeps it across recreation. Button and row clicks either open the product
 * detail screen with request code 13 or pass the choice to the host activity, which must implement
 * MarketCallback or an IllegalStateException is thrown.
 */
package com.quatefen.open.market;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.market.ui.BannerAdapter;
import app.market.ui.MarketRecommendAdapter;
import api.client.SearchClient;
import app.files.TokenStoreContext;
import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_common.http.data.market.detail.BannerValue;
import com.quatefen.sdk_common.http.data.market.detail.RecommendValue;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;
import app.util.BuildConfigReader;
import app.market.data.ContentCounts;
import http.HttpTransportFactory;
import json.JsonConverter;
import app.event.model.EventItemInfo;
import app.prefs.GeneralPreferences;
import types2.ItemKind;
import types2.MarketCategory;
import types2.MarketListType;
import types2.SettingScope;
import types2.TargetGender;
import agreement.ContentViewBinder;
import agreement.DialogAsyncTask;
import app.listing.CompositeAdapter;

import java.io.IOException;

/**
 * マーケットホーム画面
 */
public class MarketHomeFragment extends MarketFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /** ログ用タグ */
    private static final String TAG = MarketHomeFragment.class.getSimpleName();
    /** バナーと商品 */
    private BannerAdapter   bannerAdapter;
    /**
     * Both adapters are created in createAdapter and refilled by bindRecommend; they stay null
     * until onCreateView has run.
     */
    private MarketRecommendAdapter recommendAdapter;
    /** 各ボタン */
    private JButton calendarButton;
    private JButton designButton;
    private JButton purchaseHistoriesButton;
    /** リストビュー */
    private ListView listView;
    /** 情報の取得結果 */
    private ContentCounts recommendResult;

    /**
     * アダプタを構築する
     */
    private BaseAdapter createAdapter() {
        // セクションアダプタ
        CompositeAdapter compositeAdapter = new CompositeAdapter();
        // バナー
        bannerAdapter = new BannerAdapter(getActivity());
        // The banner adapter is added first, so banner rows come before the section header and the
        // recommended items in list positions.
        compositeAdapter.addAdapter(bannerAdapter);
        // おすすめ
        // セクション
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the composite adapter shows it as a fixed row, not a
        // child of any container here.
        View section = layoutInflater.inflate(R.layout.item_list_section, null, false);
        JTextView textView = (JTextView)section.findViewById(R.id.section_title);
        if (textView != null) {
            textView.setText(R.string.recommend);
            textView.setGravity(Gravity.CENTER);
        }
        ContentViewBinder.scaleView(section);
        compositeAdapter.addView(section);
        // アイテム
        recommendAdapter = new MarketRecommendAdapter(getActivity());
        compositeAdapter.addAdapter(recommendAdapter);
        // 連結して返す
        return compositeAdapter;
    }

    /**
     * 新しいインスタンスを構築する
     */
    public static MarketHomeFragment newInstance() {
        // The screen title is passed as a string resource id under the "title" key.
        Bundle args = new Bundle();
        args.putInt("title", R.string.quatefen_market);
        MarketHomeFragment fragment = new MarketHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * おすすめ一覧を受信する
     */
    private void loadRecommend() {
        final MarketCategory category = MarketCategory.MARKET_TOP;
        // The gender comes from the "recommend_gender" preference; when it is unset, the stored
        // default is BOTH's value.
        final TargetGender gender = TargetGender.valueOfSelf(
                GeneralPreferences.getInstance().getIntDefault("recommend_gender", TargetGender.BOTH.value()));
        // The task builds the result in doInBackground and hands it to onPostExecute, which binds
        // it.
        new DialogAsyncTask<Void, Void, ContentCounts>(getActivity(), this) {
            @Override
            protected ContentCounts doInBackground(Void... params) {
                FragmentActivity activity = getActivity();
                // With no activity there is nothing to build the client from, so null is returned
                // and binding clears both sections.
                if (activity == null) {
                    return null;
                }
                SearchClient client = null;
                try {
                    // A result restored by onCreate or kept from an earlier load is reused, so rotation
                    // or view recreation does not hit the network again.
                    if (recommendResult != null) {
                        return recommendResult;
                    }
                    // トークンストア
                    CooperationCredentialStore credentialStore =
                            new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, credentialStore);
                    client = new SearchClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());

                    // The client is closed in the finally block whether this returns normally or
                    // throws.
                    return client.getRecommendations(category, gender);
                } catch (IOException e) {
                    if (BuildConfigReader.debug) Log.e(TAG, "Failed to query market. (Recommend)", e);
                } finally {
                    if (client != null) {
                        try {
                            client.close();
                        } catch (IOException e) {}
                    }
                }
                // Only reached after an IOException, and recommendResult was null at that point
                // (otherwise it was returned earlier), so null is passed on and both sections end
                // up empty.
                return recommendResult;
            }

            @Override
            protected void onPostExecute(ContentCounts result) {
                super.onPostExecute(result);
                // Stored before binding so a later save or reload reuses it; a null stored after a
                // failure makes the next load query again.
                recommendResult = result;

                bindRecommend(result);
            }
        }.execute();
    }

    /**
     * おすすめ情報をバインドする
     * @param result
     */
    private void bindRecommend(ContentCounts result) {
        // If the list is not set up yet or does not hold the composite adapter, nothing is bound.
        final ListAdapter adapter = listView == null ? null : listView.getAdapter();
        if (!(adapter instanceof CompositeAdapter)) {
            return;
        }
        final ListBaseAdapter banner = bannerAdapter;
        final ListBaseAdapter recommend = recommendAdapter;

        // バナー
        if (banner != null) {
            // バナーは毎回リセットする
            banner.clear();
            // Each section is cleared first, so a null result or null list leaves it empty rather
            // than showing stale rows.
            if (result != null && result.banners != null) {
                banner.addAll2(result.banners);
            }
        }
        // おすすめ
        if (recommend != null) {
            // おすすめは毎回リセットする
            recommend.clear();
            if (result != null && result.recommendations != null) {
                recommend.addAll2(result.recommendations);
            }
        }
        // 完了を通知
        ((CompositeAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when present. onCreate reads the same "arg_api_recommend" key, so both must change
        // together.
        if (recommendResult != null) {
            outState.putSerializable("arg_api_recommend", recommendResult);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // おすすめを取得してバインドさせる
        loadRecommend();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 状態の復元
        if (savedInstanceState != null) {
            // A missing key leaves the field null, which makes loadRecommend perform a fresh
            // query.
            this.recommendResult = !savedInstanceState.containsKey("arg_api_recommend") ? null :
                    (ContentCounts) savedInstanceState.getSerializable("arg_api_recommend");
        }
    }

    @Override
    public void onClick(View view) {
        // A null view maps to -1 and falls through to the default case.
        switch (view == null ? -1 : view.getId()) {
            case R.id.purchase_histories:
                // 購入履歴を表示する
                startActivity(new Intent(getActivity(), MarketHistoryActivity.class));
                break;
            case R.id.calendar:
                // カレンダーを表示する
                {
                    FragmentActivity activity = getActivity();
                    MarketCallback listener = null;
                    // The host activity must implement MarketCallback; otherwise the click throws
                    // IllegalStateException.
                    if (activity instanceof MarketCallback) {
                        listener = (MarketCallback)activity;
                    }
                    if (listener != null) {
                        listener.onCalendarSelected();
                    } else {
                        throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
                    }
                }
                break;
            case R.id.design:
                // デザインを表示する
                {
                    FragmentActivity activity = getActivity();
                    MarketCallback listener = null;
                    if (activity instanceof MarketCallback) {
                        listener = (MarketCallback)activity;
                    }
                    if (listener != null) {
                        listener.onDesignSelected();
                    } else {
                        throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int which, long id) {
        // The position counts across the whole composite list; rows that are neither BannerValue
        // nor EventItemInfo, such as the section header, are ignored.
        Object item = adapter.getItemAtPosition(which);
        if (item instanceof BannerValue) {
            BannerValue banner = (BannerValue)item;
            BannerValue.Action action = banner.action;
            // With no action, both type and value stay null, which leads to the DEFAULT list type
            // with a null id.
            ItemKind type = action == null ? null : ItemKind.valueOfSelf(action.type);
            String value = action == null ? null : action.value;
            // The detail screen is started from the activity, so request code 13 is delivered to
            // the activity rather than to this fragment.
            if (ItemKind.ITEM.equals(type)) {
                // 商品詳細を開く
                Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
                intent.putExtra("product_id", value);
                getActivity().startActivityForResult(intent, 13);
                return;
            }

            // 一覧を表示する
            FragmentActivity activity = getActivity();
            MarketCallback listener = null;
            if (activity instanceof MarketCallback) {
                listener = (MarketCallback)activity;
            }
            if (listener != null) {
                // CP maps to CP, GROUP to GROUP, and anything else, including null, to DEFAULT;
                // for example, type GROUP with value "x" calls onListItemSelected(null, GROUP,
                // "x", null, null).
                listener.onListItemSelected(null,
                        ItemKind.CP.equals(type) ? MarketListType.CP :
                                ItemKind.GROUP.equals(type) ? MarketListType.GROUP : MarketListType.DEFAULT, value, null, null);
            } else {
                throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
            }

        } else if (item instanceof EventItemInfo) {
            EventItemInfo product = (EventItemInfo)item;

            if (product.isItemInfo()) {
                // 商品の場合は詳細画面へ遷移する
                Intent intent = new Intent(getActivity(), MarketProductDetailActivity.class);
                intent.putExtra("product_id", product.getProductId());
                getActivity().startActivityForResult(intent, 13);
                return;
            }

            // リストボタンの場合は一覧へ遷移する
            ItemKind type = null;
            String btnId = null;

            // An EventItemInfo that is not a RecommendValue keeps a null type and id, and so opens
            // the DEFAULT list with no id.
            if (item instanceof RecommendValue) {
                RecommendValue recommendValue = (RecommendValue)item;

                RecommendValue.Action action = recommendValue.action;
                type = action == null ? null : ItemKind.valueOfSelf(action.type);
                btnId = action == null ? null : action.value;
            }

            FragmentActivity activity = getActivity();
            MarketCallback listener = null;
            if (activity instanceof MarketCallback) {
                listener = (MarketCallback)activity;
            }
            if (listener != null) {
                listener.onListItemSelected(null,
                        ItemKind.CP.equals(type) ? MarketListType.CP :
                                ItemKind.GROUP.equals(type) ? MarketListType.GROUP : MarketListType.DEFAULT, btnId, null, null);
            } else {
                throw new IllegalStateException("OnMarketTransitionListener is not implemented in activity.");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment framework.
        View view = inflater.inflate(R.layout.fragment_market_home, container, false);

        getArguments();

        // アイテムの設定
        this.listView = (ListView)view.findViewById(R.id.list);
        this.calendarButton = (JButton)view.findViewById(R.id.calendar);
        this.designButton = (JButton)view.findViewById(R.id.design);
        this.purchaseHistoriesButton = (JButton)view.findViewById(R.id.purchase_histories);
        // All three buttons share onClick, which tells them apart by view id.
        this.calendarButton.setOnClickListener(this);
        this.designButton.setOnClickListener(this);
        this.purchaseHistoriesButton.setOnClickListener(this);

        // アダプタの設定
        this.listView.setAdapter(createAdapter());
        this.listView.setOnItemClickListener(this);

        return view;
    }

    /**
     * The home page shows both calendars and designs.
     */
    @Override
    public SettingScope getMarketKind() {
        return SettingScope.ALL;
    }
}
