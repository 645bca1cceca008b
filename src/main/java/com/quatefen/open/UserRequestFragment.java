/*
 * Offers ways to send feedback: a store page link, an email link, and an in-app form opened in a
 * separate activity with mode 1. The store and email buttons launch URIs directly, while the form
 * first requires a network check. The form button is set to GONE right after getting its listener,
 * so by default only the store and email buttons are shown.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import agreement.AppUtils;
import app.base.BaseFragment2;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;

/**
 * ユーザーリクエスト
 */
public class UserRequestFragment extends BaseFragment2 implements View.OnClickListener {
    private static final String TAG = UserRequestFragment.class.getSimpleName();

    private JButton reviewButton;
    private JButton formButton;
    private JButton emailButton;

    /**
     * インスタンス生成
     */
    public static UserRequestFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.settings__user_request);

        UserRequestFragment fragment = new UserRequestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        int id = v == null ? -1 : v.getId();
        // Each button opens its target through AppUtils. Views other than the three, including a
        // null view mapped to -1, do nothing.
        if (id == R.id.review) {
            // ストア
            AppUtils.launchUri(getActivity(), "market://details?id=com.example.app");
        } else if (id == R.id.email) {
            // メール
            AppUtils.launchUri(getActivity(), "mailto:support@mail.example");
        } else if (id == R.id.form) {
            // フォーム
            if (AppUtils.checkNetworkOrShowError(getActivity())) {
                // The form opens only after the network check passes; mode 1 is the value the form
                // fragment's RequestType maps to REQUEST.
                Intent intent = new Intent(getActivity(), UserRequestFormActivity.class);
                intent.putExtra("mode", 1);
                this.startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_request, container, false);

        getArguments();

        // View取得
        this.reviewButton = view.findViewById(R.id.review);
        this.emailButton = view.findViewById(R.id.email);
        this.formButton = view.findViewById(R.id.form);

        // ボタン
        this.reviewButton.setOnClickListener(this);
        this.emailButton.setOnClickListener(this);
        this.formButton.setOnClickListener(this);
        // The form button keeps its listener but starts hidden.
        this.formButton.setVisibility(View.GONE);

        return view;
    }
}
