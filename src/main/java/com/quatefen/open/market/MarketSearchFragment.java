/*
 * Collects a search word and passes it to an OnMarketSearchListener, then dismisses itself. The
 * listener is the target fragment when it implements the interface, otherwise the host activity,
 * and an IllegalStateException is thrown if neither does. A search scope is read from saved state
 * or arguments, defaulting to ALL, and written back on save.
 */
package com.quatefen.open.market;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import types2.SettingScope;

/**
 * マーケット検索ダイアログ
 */
public class MarketSearchFragment extends BaseFragment implements View.OnClickListener {
    /** 検索ワード */
    private JEditText searchWordEdit;
    /** 検索ボタン */
    private JButton searchButton;
    /** キャンセルボタン */
    private JButton cancelButton;
    /** 検索種別 */
    private SettingScope searchType;

    /**
     * マーケット検索リスナー
     */
    public interface OnMarketSearchListener {
        /**
         * マーケット検索リクエスト
         * @param text 検索文字列
         */
        public void onSearch(String text);
    }

    /**
     * 新しいインスタンスを構築する
     */
    public static MarketSearchFragment newInstance(Fragment target, SettingScope searchType) {
        // The target fragment is set so onClick can offer it the search word before the activity.
        Bundle args = new Bundle();
        args.putInt("title", R.string.markets__search_text);
        // searchType must not be null, because value() is called on it.
        args.putString("search_type", searchType.value());
        MarketSearchFragment fragment = new MarketSearchFragment();
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value is saved only when set; onCreateView treats a missing key as ALL.
        if (searchType != null) {
            outState.putString("search_type", searchType.value());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view == null ? -1 : view.getId()) {
            case R.id.search:
                // 検索文字列を通知する
                {
                    // An empty or null word does nothing and leaves the dialog open.
                    String word = searchWordEdit == null ? null : searchWordEdit.getText().toString();
                    if (!TextUtils.isEmpty(word)) {
                        FragmentActivity activity = getActivity();
                        Fragment target = getTargetFragment();
                        OnMarketSearchListener listener = null;
                        // When both the target fragment and the activity implement the listener,
                        // the target fragment is chosen.
                        if (target instanceof OnMarketSearchListener) {
                            listener = (OnMarketSearchListener)target;
                        } else if (activity instanceof OnMarketSearchListener) {
                            listener = (OnMarketSearchListener)activity;
                        }
                        if (listener != null) {
                            listener.onSearch(word);
                            // Dismissal happens only after the listener has received the word.
                            onDismiss(getDialog());
                        } else {
                            throw new IllegalStateException("OnMarketSearchListener is not implemented in fragment or activity.");
                        }
                    }
                }
                break;
            case R.id.cancel:
                // ダイアログを閉じる
                onDismiss(getDialog());
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_search, container, false);
        Bundle args = getArguments();
        // Saved state takes precedence over the arguments, so a recreated fragment keeps the scope
        // it saved instead of the one it was created with.
        if (savedInstanceState != null) {
            this.searchType = !savedInstanceState.containsKey("search_type") ? SettingScope.ALL :
                    SettingScope.valueOfSelf(savedInstanceState.getString("search_type"));
        } else if (args != null) {
            this.searchType = !args.containsKey("search_type") ? SettingScope.ALL :
                    SettingScope.valueOfSelf(args.getString("search_type"));
        }

        this.searchButton = (JButton)view.findViewById(R.id.search);
        this.cancelButton = (JButton)view.findViewById(R.id.cancel);
        this.searchWordEdit = (JEditText)view.findViewById(R.id.search_word);

        // Only the two buttons get a click listener; the text field is read when search is
        // pressed.
        this.searchButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        return view;
    }
}
