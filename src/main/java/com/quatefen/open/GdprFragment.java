/*
 * Shows the bundled privacy policy text and lets the user agree to it only after ticking a
 * checkbox. The text is reloaded from a raw UTF-8 resource on each resume, and the agree button is
 * enabled to match the checkbox both on resume and on every checkbox click. Pressing agree reports
 * step 1 to the hosting activity, but only if it implements OnAgreementListener. The builder puts
 * the title and the startup flag into the fragment's arguments.
 */
package com.quatefen.open;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import agreement.ContentViewBinder;
import app.base.BaseFragment2;

import com.quatefen.agenda.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * GDPR対応のためのEULA同意
 *
 */
public class GdprFragment extends BaseFragment2 implements View.OnClickListener {

    /**
     * リスナー
     */
    public interface OnAgreementListener {
        /**
         * ステップ選択時
         */
        void onStepSelected(int step);
    }

    /** プライバシーポリシー */
    private TextView policyView;

    /** 同意チェックボックス */
    private CheckBox agreeCheckBox;

    /** 「同意」ボタン */
    private Button agreeButton;

    /**
     * ビルダー
     */
    public static class GdprFragmentBuilder {
        /**
         * Defaults to false unless setStartup is called, and is stored under arg_startup in build.
         */
        private boolean startup;

        public GdprFragmentBuilder setStartup(boolean startup) {
            this.startup = startup;
            return this;
        }

        public GdprFragment build() {
            Bundle arguments = new Bundle();
            arguments.putInt("title", R.string.terms_of_use);
            arguments.putBoolean("arg_startup", startup);
            GdprFragment fragment = new GdprFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    public static GdprFragmentBuilder builder() {
        return new GdprFragmentBuilder();
    }

    /**
     * プライバシーポリシーの読み込み
     * @return テキスト
     */
    private String readPrivacyPolicy() throws IOException {
        // Reads the resource as UTF-8 in chunks of 250 chars; for example, a 600-char text is read
        // as 250, 250 and 100 chars, and the next read returns -1, which ends the loop.
        InputStream in = getResources().openRawResource(R.raw.privacy_policy);
        Reader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
        char[] buffer = new char[250];
        try {
            StringBuilder content = new StringBuilder();
            int readBytes = 0;
            while ((readBytes = reader.read(buffer)) > 0) {
                content.append(buffer, 0, readBytes);
            }
            return content.toString();
        } catch (IOException e) {
        } finally {
            // The reader is closed on every path. A failure while reading is swallowed, and the
            // method then returns an empty string.
            reader.close();
        }
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();

        // An IOException here can come only from opening the resource or closing the reader; the
        // view then keeps its previous text.
        try {
            String policy = readPrivacyPolicy();
            policyView.setText(policy);
        } catch (IOException e) {
        }
        // Run on every resume so that the button matches a checkbox state restored after
        // recreation.
        this.updateAgreeButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gdpr, container, false);

        policyView = (TextView)view.findViewById(R.id.text);
        agreeCheckBox = (CheckBox)view.findViewById(R.id.check);
        agreeButton = (Button)view.findViewById(R.id.agreement);

        agreeCheckBox.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        // Web and email addresses in the policy text become tappable links.
        policyView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ContentViewBinder.scaleView(view);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither id, so nothing happens.
        int current = (v == null) ? -1 : v.getId();
        if(current == R.id.agreement) {
            FragmentActivity activity = getActivity();
            if (activity instanceof OnAgreementListener) {
                ((OnAgreementListener) activity).onStepSelected(1);
            }
        } else if(current == R.id.check) {
            this.updateAgreeButton();
        }
    }

    /**
     * 同意[OK]ボタン状態更新
     */
    private void updateAgreeButton() {
        agreeButton.setEnabled(agreeCheckBox.isChecked());
    }

}
