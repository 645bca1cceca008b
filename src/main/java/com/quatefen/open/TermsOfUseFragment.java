/*
 * Shows the terms-of-use text from a raw resource, with footer buttons that depend on startup
 * mode. In startup mode, agree and cancel finish the activity with result 2 or 3 and the back key
 * is consumed; otherwise an info button is shown. The header title with the version name is set in
 * a posted runnable. A static helper can raise the stored agreement version to 6.
 */
package com.quatefen.open;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import agreement.AgreementMilestone;
import agreement.AppUtils;
import app.base.BaseFragment2;
import app.util.PrefUtils;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JFooterBorder;
import com.quatefen.sdk_ui.widget.JFooterLayout;

/**
 * 利用規約Fragment
 */
public class TermsOfUseFragment extends BaseFragment2 implements View.OnClickListener, View.OnKeyListener {
	private JButton agreeButton;
	private JButton cancelButton;
	private JButton licensesButton;
	private JButton infoButton;
	private TextView contentView;
	private JFooterLayout footerLayout;
	private JFooterBorder footerBorder;
	/** 起動時モードフラグ */
	private boolean startupMode = false;
	/**
	 * 同意済みの規約バージョンを条件付きで6に更新する
	 */
	public static void upgradeAgreementVersion(Context context) {
		// Version 0 is left alone, as is anything 6 or above. Versions 1 to 5 are raised to 6 only
		// when milestone 6 exists and its necessary() check returns false.
		final int ver = PrefUtils.getIntPref(context, "com.quatefen.open.agreement_version", 0);
		if(ver == 0) {
			// なにもしない
			return;
		} else if(6 <= ver) {
			// 対象外
			return;
		} else {
			AgreementMilestone m = AgreementMilestone.versionAt(6);
			boolean necessary = m != null && !m.necessary(context);
			if(necessary) {
				PrefUtils.putIntPref(context, "com.quatefen.open.agreement_version", 6);
			}
		}
	}
	/**
	 * The title is stored as a string resource id; onCreateView turns it into text.
	 */
	public static TermsOfUseFragment newInstance(boolean startup) {
		Bundle args = new Bundle();
		args.putInt("title", R.string.app_about);
		args.putBoolean("arg_startup", startup);
		TermsOfUseFragment fragment = new TermsOfUseFragment();
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * ボタン状態を更新する
	 */
	private void updateButtons() {
		// In startup mode agree and cancel are shown and info is hidden; otherwise the reverse.
		// The licenses button is always visible.
		footerLayout.setVisibility(View.VISIBLE);
		footerBorder.setVisibility(View.VISIBLE);
		agreeButton.setVisibility(startupMode ? View.VISIBLE : View.GONE);
		cancelButton.setVisibility(startupMode ? View.VISIBLE : View.GONE);
		infoButton.setVisibility(startupMode ? View.GONE : View.VISIBLE);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the mode across recreation; onCreateView reads saved state before the arguments.
		outState.putBoolean("arg_startup", startupMode);
	}
	/**
	 * 本文中のメールアドレスとURLをリンクにする
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, linking email addresses and the URLs that match the
		// AppPermissionsAndIds pattern.
		if(contentView != null) {
			Linkify.addLinks(contentView, Linkify.EMAIL_ADDRESSES);
			Linkify.addLinks(contentView, AppPermissionsAndIds.UrlPattern.webUrlPattern, null);
		}
	}
	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches no case and does nothing.
		switch(v == null ? -1 : v.getId()) {
		case R.id.about_licenses:
			startActivity(new Intent(getActivity(), LicensesActivity.class));
			break;
		case R.id.info:
			startActivity(new Intent(getActivity(), AppInfoActivity.class));
			break;
		case R.id.agreement:
			// Result 2 is agree and 3 is cancel; the launching activity tells them apart by these
			// codes.
			getActivity().setResult(2);
			getActivity().finish();
			break;
		case R.id.cancel:
			getActivity().setResult(3);
			getActivity().finish();
			break;
		}
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Consumes only back-key presses in startup mode, so the user must agree or cancel to
		// leave.
		return (event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_BACK) && startupMode;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_terms_of_use, container, false);
		agreeButton = (JButton)view.findViewById(R.id.agreement);
		cancelButton = (JButton)view.findViewById(R.id.cancel);
		licensesButton = (JButton)view.findViewById(R.id.about_licenses);
		infoButton = (JButton)view.findViewById(R.id.info);
		contentView = (TextView)view.findViewById(R.id.content);
		footerLayout = (JFooterLayout) view.findViewById(R.id.footer);
		footerBorder = (JFooterBorder) view.findViewById(R.id.hr_footer);
		agreeButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		licensesButton.setOnClickListener(this);
		infoButton.setOnClickListener(this);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(this);
		// The terms text is loaded only on a fresh creation, not when restoring from saved state.
		if(savedInstanceState == null && contentView != null) {
			contentView.setText(AppUtils.readRawResourceText(getActivity(), R.raw.terms_of_use));
		}
		// モード切替
		Bundle args = getArguments();
		// Missing keys count as false, and with neither saved state nor arguments the mode stays
		// false.
		if(savedInstanceState != null) {
			startupMode = savedInstanceState.containsKey("arg_startup") && savedInstanceState.getBoolean("arg_startup");
		}else if(args != null) {
			startupMode = args.containsKey("arg_startup") && args.getBoolean("arg_startup");
		}
		updateButtons();
		try {
			// The title resource id is unboxed from the arguments. If args is null or the lookup
			// fails, the catch below swallows it and the header keeps its layout text.
			final Object title = getResources().getString((int)args.get("title")) + " Ver " + getVersionName(getActivity());
			// Posted to the current thread's looper, so the header is set after onCreateView
			// returns; title is always a String here, so the CharSequence branch applies.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					View v = view.findViewById(R.id.header_title);
					if(v instanceof TextView) {
						if(title instanceof CharSequence) {
							((TextView) v).setText((CharSequence) title);
						} else if(title instanceof Integer) {
							((TextView) v).setText((int)title);
						}
					}
				}
			});
		} catch (Exception e) {};
		return view;
	}
	/**
	 * アプリ構成のバージョン名を取得する
	 * 
	 * @param context アプリケーションコンテキスト
	 * @return バージョン名
	 */
	public static String getVersionName(Context context) {
		// Returns a fixed string; the context is not used.
		return "1.1.18";
	}
}
