/*
 * Lets the user pick a text font, previews it, and then either saves the choice or restores the
 * font that was in use, following the same pattern as the color set step. Font type and id pairs
 * are kept for the starting font, which cancel and back restore, and for the selected font, which
 * the setting button saves. When the theme supplies fonts (useThemeFont), taps only change the
 * selection; otherwise each tap applies the font at once. State is read in onCreateView from the
 * saved bundle or from preferences and written back in onSaveInstanceState. Every apply, restore
 * or save sends FONT_CHANGED to the agenda side.
 */
package com.quatefen.open.init;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.sdk_ui.widget.JButton;

import db.IconSetType;

import app.theme.FontInfo;
import app.theme.FontManager;
import app.theme.PresetTheme;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.prefs.ThemePreferences;

import java.lang.ref.WeakReference;

import app.paging2.FontListAdapter;

/**
 * フォント選択
 * 
 */
public class FontSelectFragment extends SettingFragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {
	/** ロガー */
	private static final String TAG = FontSelectFragment.class.getSimpleName();

	/** テーマフォント適用フラグ */
	private boolean useThemeFont;

	/** デフォルトフォント種別 */
	private IconSetType fontType;
	/** デフォルトフォントID */
	private String fontId;

	/** プレビュー用フォント種別 */
	private IconSetType selectedFontType;
	/** プレビュー用フォントID */
	private String selectedFontId;

	/** リスト */
	private ListView listView;

	/** 設定ボタン */
	private JButton settingButton;

	/** キャンセルボタン */
	private JButton cancelButton;

	/**
	 * フォントソース生成
	 * 
	 * @param context {@link Context}
	 * @return フォントソース
	 */
	private ThemeController buildFontSource(Context context) {
		// A selection that matches no font gives a null FontInfo, which is passed to PresetTheme
		// as it is.
		FontInfo font = FontManager.getInstance().findFont(selectedFontType, selectedFontId);
		return new PresetTheme(context, font);
	}

	/**
	 * インスタンス生成
	 * 
	 * @return インスタンス
	 */
	public static FontSelectFragment newInstance() {
		Bundle args = new Bundle();
		args.putInt("title", R.string.text_font_select);

		FontSelectFragment fragment = new FontSelectFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * リスト更新
	 */
	private void refreshList() {
		ThemeController source = buildFontSource(getActivity());
		RefreshInfo i = new RefreshInfo()
				.setApplyDesign(true);
		refreshDesign(i, source);
	}

	/**
	 * 元のフォントに戻す
	 */
	private void applyFontAndClose() {
		// In theme-font mode nothing was applied, so only the fallback font is cleared; otherwise
		// the font found from fontType/fontId is applied again.
		if(useThemeFont) {
			ThemeManager.getInstance().clearFallbackFont();
		} else {
			FontInfo font = FontManager.getInstance().findFont(fontType, fontId);
			QuatefenApplication.getInstance().setFontSet(font);
		}

		QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
	}

	/**
	 * フォント選択結果保存
	 */
	private void saveFontSelection() {
		FontInfo font = FontManager.getInstance().findFont(selectedFontType, selectedFontId);
		// An unknown selection clears the stored text font instead of saving a partial value.
		if(font == null) {
			ThemePreferences.getInstance().clearTextFont(true);
		} else {
			ThemePreferences.getInstance().setTextFont(font, true);
		}

		if(useThemeFont) {
			ThemeManager.getInstance().clearFallbackFont();
		} else {
			// フォールバックフォント更新
			FontInfo cse = ThemePreferences.getInstance().getTextFont();
			// The fallback is taken from the value just stored, so it follows the save above and
			// may be null.
			ThemeManager.getInstance().setFallbackFont(cse);
		}

		QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
	}

	@Override
	public void onSaveInstanceState(Bundle onSavedState) {
		super.onSaveInstanceState(onSavedState);
		// Null types and empty ids are not written, and onCreateView reads missing keys back as
		// false or null.
		onSavedState.putBoolean("arg_use_theme_font", useThemeFont);
		if(fontType != null) {
			onSavedState.putString("arg_font_type", fontType.value());
		}
		if(!TextUtils.isEmpty(fontId)) {
			onSavedState.putString("arg_font_id", fontId);
		}
		if(selectedFontType != null) {
			onSavedState.putString("arg_selected_font_type", selectedFontType.value());
		}
		if(!TextUtils.isEmpty(selectedFontId)) {
			onSavedState.putString("arg_selected_font_id", selectedFontId);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = (v == null ? -1 : v.getId());
		// The original font is restored before the listener's onCancel runs.
		if(id == R.id.cancel) {
			// 【キャンセル】ボタン
			applyFontAndClose();

			FragmentActivity activity = getActivity();
			if(activity instanceof SettingListener) {
				((SettingListener)activity).onCancel();
			} else {
				throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
			}
		} else if(id == R.id.setting){
			// 【設定】ボタン
			saveFontSelection();

			FragmentActivity activity = getActivity();
			if(activity instanceof SettingListener) {
				((SettingListener)activity).onComplete();
			} else {
				throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object selected = parent.getItemAtPosition(position);
		if(selected instanceof FontInfo) {
			FontInfo entry = (FontInfo)selected;
			// The preset entry with the download marker name is a placeholder row, and tapping it
			// changes nothing.
			if(entry.isPreset() && "@@@@@font_id_download@@@@@".equals(entry.name)) {
				// ダウンロード
				//---何もしない
			} else {
				// In theme-font mode the tap only records the selection; the font is applied only
				// when the setting button is pressed.
				if(useThemeFont) {
					// テーマフォント適用中。反映は設定ボタン押下時のみ。選択フォントのみ保持
				} else {
					// フォントを即時適用
					// フォント適用とIntent送信
					QuatefenApplication.getInstance().setFontSet(entry);
					QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
				}
				// 選択フォント反映
				selectedFontId = entry.name;
				selectedFontType = entry.type;
				// リスト再構築
				refreshList();
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-down of Back restores the font, and returning false lets normal back
		// handling continue.
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			applyFontAndClose();
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_font_select, container, false);
		listView = (ListView) v.findViewById(R.id.list);
		settingButton = (JButton) v.findViewById(R.id.setting);
		cancelButton = (JButton) v.findViewById(R.id.cancel);
		settingButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		// Focus on the root view is what lets onKey receive the Back key.
		v.setFocusableInTouchMode(true);
		v.setOnKeyListener(this);
		v.requestFocus();
		// A weak reference lets rows fall back to the current controller once the fragment has
		// been collected.
		final WeakReference<FontSelectFragment> weakSelf = new WeakReference<FontSelectFragment>(this);
		listView.setAdapter(new FontListAdapter(getActivity()){
			@Override
			protected ThemeController getDisplaySettings() {
				final FontSelectFragment self = weakSelf.get();
				return (self == null ? ThemeManager.getInstance().getController() :
						self.buildFontSource(getContext()));
			}
		});

		if(savedInstanceState != null) {
			// Keys that are absent become false or null, mirroring what onSaveInstanceState leaves
			// out.
			useThemeFont = (savedInstanceState.containsKey("arg_use_theme_font") ? savedInstanceState.getBoolean("arg_use_theme_font") : false);
			fontType = (!savedInstanceState.containsKey("arg_font_type") ? null :
					IconSetType.valueOfSelf(savedInstanceState.getString("arg_font_type")));
			fontId = (!savedInstanceState.containsKey("arg_font_id") ? null :
					savedInstanceState.getString("arg_font_id"));
			selectedFontType = (!savedInstanceState.containsKey("arg_selected_font_type") ? null :
					IconSetType.valueOfSelf(savedInstanceState.getString("arg_selected_font_type")));
			selectedFontId = (savedInstanceState.containsKey("arg_selected_font_id") ? savedInstanceState.getString("arg_selected_font_id") : null);
		} else {
			final ThemeManager manager = ThemeManager.getInstance();
			final ThemeController controller = manager.getController();
			// Theme-font mode is on when the controller has an active source or an overridden
			// font.
			useThemeFont = (controller.hasActiveSource() || controller.isFontOverridden());
			// The starting pair comes from getStringDefault and the initial selection from
			// getCommonString with the same keys, so they may differ.
			fontType = IconSetType.valueOfSelf(ThemePreferences.getInstance().getStringDefault("active_text_font_type", null));
			fontId = ThemePreferences.getInstance().getStringDefault("active_text_font_id", null);
			selectedFontType = IconSetType.valueOfSelf(ThemePreferences.getInstance().getCommonString("active_text_font_type", null));
			selectedFontId = ThemePreferences.getInstance().getCommonString("active_text_font_id", null);
		}

		return v;
	}

}
