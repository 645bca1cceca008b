/*
 * Lets the user pick a color set, previews the choice, and then either saves it or restores what
 * was there before. Two pairs of type/id fields are kept: the starting color set, which cancel and
 * back restore, and the selected one, which the setting button saves. When theme colors are in
 * effect (useThemeColor), taps only change the selection; otherwise each tap applies the color set
 * at once. onCreateView fills these fields from the saved instance state or from preferences,
 * onSaveInstanceState writes them back, and onActivityCreated then draws the preview. Every apply,
 * restore or save ends with a COLORSET_CHANGED broadcast to the agenda side.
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
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JListView;

import db.ColorSetType;

import app.theme.ColorSetEntry;
import app.theme.ColorSetRegistry;
import app.theme.PresetTheme;
import app.theme.ThemeController;
import app.theme.ThemeManager;

import app.prefs.ThemePreferences;

import java.lang.ref.WeakReference;

import app.paging2.ColorListAdapter;

/**
 * カラーセット選択
 * 
 */
public class ColorSetSelectFragment extends SettingFragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {
	/** ロガー */
	private static final String TAG = ColorSetSelectFragment.class.getSimpleName();

	/** テーマカラー適用フラグ */
	private boolean useThemeColor;

	/** デフォルトカラーセット種別 */
	private ColorSetType colorSetType;
	/** デフォルトカラーセットID */
	private String colorSetId;

	/** プレビュー用カラーセット種別 */
	private ColorSetType selectedColorSetType;
	/** プレビュー用カラーセットID */
	private String selectedColorSetId;

	/** リスト */
	private JListView listView;

	/** 設定ボタン */
	private JButton settingButton;

	/** キャンセルボタン */
	private JButton cancelButton;

	/**
	 * カラーセットソース生成
	 * 
	 * @param context {@link Context}
	 * @return カラーセットソース
	 */
	private ThemeController buildColorSetSource(Context context) {
		// If the selected type/id matches no registry entry, the preview falls back to the default
		// theme.
		ColorSetEntry entry = ColorSetRegistry.getInstance().findEntry(selectedColorSetType, selectedColorSetId);
		return new PresetTheme(context,
				entry == null ? ThemeManager.getInstance().getDefaultTheme() : entry.loadTheme(context));
	}

	/**
	 * インスタンス生成
	 * 
	 * @return インスタンス
	 */
	public static ColorSetSelectFragment newInstance() {
		Bundle args = new Bundle();
		args.putInt("title", R.string.color_set_select);

		ColorSetSelectFragment fragment = new ColorSetSelectFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * リスト更新
	 */
	private void refreshList() {
		// The preview source built from the current selection is passed to the inherited
		// refreshDesign with design application turned on.
		ThemeController source = buildColorSetSource(getActivity());
		RefreshInfo i = new RefreshInfo()
				.setApplyDesign(true);
		refreshDesign(i, source);
	}

	/**
	 * 元のカラーセットに戻す
	 */
	private void applyColorSetAndClose() {
		// In theme-color mode taps never applied anything, so restoring only clears the fallback
		// theme; otherwise the starting entry looked up from colorSetType/colorSetId is applied
		// again.
		if(useThemeColor) {
			ThemeManager.getInstance().clearFallbackTheme();
		} else {
			ColorSetEntry entry = ColorSetRegistry.getInstance().findEntry(colorSetType, colorSetId);
			QuatefenApplication.getInstance().setColorSet(entry);
		}

		// The broadcast lets the agenda side pick up the restored colors.
		QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
	}

	/**
	 * カラーセット選択結果保存
	 */
	private void saveColorSetSelection() {
		ColorSetEntry entry = ColorSetRegistry.getInstance().findEntry(selectedColorSetType, selectedColorSetId);
		// A selection that is not found in the registry clears the stored color set instead of
		// saving something stale.
		if(entry == null) {
			ThemePreferences.getInstance().clearColorSet(true);
		} else {
			ThemePreferences.getInstance().setColorSet(entry, true);
		}

		if(useThemeColor) {
			ThemeManager.getInstance().clearFallbackTheme();
		} else {
			// フォールバックテーマ更新
			ColorSetEntry cse = ThemePreferences.getInstance().getColorSet();
			// The fallback theme is loaded from the value just stored in preferences, so it
			// matches what was saved; if nothing is stored, the fallback is set to null.
			ThemeManager.getInstance().setFallbackTheme(cse == null ? null :
					cse.loadTheme(QuatefenApplication.getInstance()));
		}

		QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
	}

	@Override
	public void onSaveInstanceState(Bundle onSavedState) {
		super.onSaveInstanceState(onSavedState);
		// Null types and empty ids are left out of the bundle, and onCreateView turns missing keys
		// back into false or null.
		onSavedState.putBoolean("arg_use_theme_color", useThemeColor);
		if(colorSetType != null) {
			onSavedState.putString("arg_color_set_type", colorSetType.value());
		}
		if(!TextUtils.isEmpty(colorSetId)) {
			onSavedState.putString("arg_color_set_id", colorSetId);
		}
		if(selectedColorSetType != null) {
			onSavedState.putString("arg_selected_color_set_type", selectedColorSetType.value());
		}
		if(!TextUtils.isEmpty(selectedColorSetId)) {
			onSavedState.putString("arg_selected_color_set_id", selectedColorSetId);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has filled the state fields, so the preview reflects the
		// restored or loaded selection.
		refreshList();
	}

	@Override
	public void onClick(View v) {
		final int id = (v == null ? -1 : v.getId());
		// The starting color set is restored before the listener is told, so the host sees the
		// original colors.
		if(id == R.id.cancel) {
			// 【キャンセル】ボタン
			applyColorSetAndClose();

			FragmentActivity activity = getActivity();
			if(activity instanceof SettingListener) {
				((SettingListener)activity).onCancel();
			} else {
				throw new IllegalStateException("OnInitSettingListener is not implemented in activity.");
			}
		} else if(id == R.id.setting){
			// 【設定】ボタン
			saveColorSetSelection();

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
		if(selected instanceof ColorSetEntry) {
			ColorSetEntry entry = (ColorSetEntry)selected;
			// In theme-color mode the tap only updates the selection fields below; nothing is
			// applied until the setting button is pressed.
			if(useThemeColor) {
				// テーマカラー適用中。反映は設定ボタン押下時のみ。選択カラーセットのみ保持
			} else {
				// カラーセットを即時適用
				if (entry.isModified()) {
					// リストを再読み込みする
					Adapter adapter = parent.getAdapter();
					if(adapter instanceof ColorListAdapter) {
						((ColorListAdapter)adapter).refresh2();
					}
					return;
				} else {
					// カラーセット適用とIntent送信
					QuatefenApplication.getInstance().setColorSet(entry);
					QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
				}
			}
			// 選択カラーセット反映
			selectedColorSetId = entry.id;
			selectedColorSetType = entry.type;
			// リスト再構築
			refreshList();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-down of Back restores the original, so one press restores once; returning
		// false leaves the key unconsumed so normal back handling still runs.
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			applyColorSetAndClose();
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_color_select, container, false);
		listView = (JListView) v.findViewById(R.id.list);
		settingButton = (JButton) v.findViewById(R.id.setting);
		cancelButton = (JButton) v.findViewById(R.id.cancel);
		settingButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		// The root view must be focusable in touch mode and hold focus, or it would not receive
		// the Back key events handled in onKey.
		v.setFocusableInTouchMode(true);
		v.setOnKeyListener(this);
		v.requestFocus();
		// The adapter holds the fragment only weakly; once it is gone, rows are drawn with the
		// current theme controller instead of the preview.
		final WeakReference<ColorSetSelectFragment> weakSelf = new WeakReference<ColorSetSelectFragment>(this);
		ColorListAdapter adapter = new ColorListAdapter(getActivity()){
			@Override
			protected ThemeController getDisplaySettings() {
				final ColorSetSelectFragment self = weakSelf.get();
				return (self == null ? ThemeManager.getInstance().getController() :
						self.buildColorSetSource(getContext()));
			}
		};
		// This is the colour step itself, so "Etc" (which opens it) is not listed.
		adapter.hideEtc();
		listView.setAdapter(adapter);

		if(savedInstanceState != null) {
			// Keys that are absent become false or null, matching what onSaveInstanceState leaves
			// out.
			useThemeColor = (savedInstanceState.containsKey("arg_use_theme_color") ? savedInstanceState.getBoolean("arg_use_theme_color") : false);
			colorSetType = (!savedInstanceState.containsKey("arg_color_set_type") ? null :
					ColorSetType.valueOfSelf(savedInstanceState.getString("arg_color_set_type")));
			colorSetId = (!savedInstanceState.containsKey("arg_color_set_id") ? null :
					savedInstanceState.getString("arg_color_set_id"));
			selectedColorSetType = (!savedInstanceState.containsKey("arg_selected_color_set_type") ? null :
					ColorSetType.valueOfSelf(savedInstanceState.getString("arg_selected_color_set_type")));
			selectedColorSetId = (savedInstanceState.containsKey("arg_selected_color_set_id") ? savedInstanceState.getString("arg_selected_color_set_id") : null);
		} else {
			final ThemeManager manager = ThemeManager.getInstance();
			final ThemeController controller = manager.getController();
			// Theme-color mode is on when the controller has an active source or an overridden
			// theme.
			useThemeColor = (controller.hasActiveSource() || controller.isThemeOverridden());
			// The starting pair is read with getStringDefault and the initial selection with
			// getCommonString under the same keys, so the two pairs can start out different.
			colorSetType = ColorSetType.valueOfSelf(ThemePreferences.getInstance().getStringDefault("active_color_set_type", null));
			colorSetId = ThemePreferences.getInstance().getStringDefault("active_color_set_id", null);
			selectedColorSetType = ColorSetType.valueOfSelf(ThemePreferences.getInstance().getCommonString("active_color_set_type", null));
			selectedColorSetId = ThemePreferences.getInstance().getCommonString("active_color_set_id", null);
		}

		return v;
	}

}
