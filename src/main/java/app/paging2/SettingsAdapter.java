/*
 * Builds the settings menu as CommandEvent rows under one section header. buildItems starts from
 * the base entries and drops the four premium-only ones unless PremiumManager reports premium
 * status; in extended mode it inserts the recommend and location entries and appends further
 * settings, and debug builds add diagnostic entries at the end. The adapter starts in non-extended
 * mode; setShowExtended only records the flag, and refresh2 rebuilds the list with it. getView
 * binds each row's text and icon, preferring a theme-supplied icon file found by the item's key.
 */
package app.paging2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_ui.view.UniversalImageView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import app.astro.CalendarColors;
import app.listing.SectionAdapter;
import app.prefs.GeneralPreferences;
import app.settings.ColorMode;
import app.settings.ToolbarAction;
import app.theme.CalendarSource;
import app.theme.FileEntry;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import agreement.ContentViewBinder;
import agreement.SectionViews;
import billing.BillingDispatcher;
import billing.CallbackFactory;
import billing.PremiumManager;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.LocaleUtils;
import command.CommandEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends ListBaseAdapter<CommandEvent>
		implements Refreshable, SectionAdapter, SectionIndexer {
	/**
	 * Read only by refresh2; the constructor always builds the non-extended list.
	 */
	private boolean showExtended = false;

	public SettingsAdapter(Context context) {
		super(context, buildItems(context, false));
	}

	/**
	 * Extra settings appended at the end of the extended list; the two purchase-test entries
	 * appear only in debug builds with billing enabled and a listener returned by CallbackFactory
	 * for the application.
	 */
	private static List<CommandEvent> buildSettingItems() {
		List<CommandEvent> additionalItems = new ArrayList<>();
		additionalItems.add(new CommandEvent(ToolbarAction.PREF_DEFAULT_CALENDAR, R.string.default_calendar_select__option_prompt, R.drawable.ic_calendar_2));
		additionalItems.add(new CommandEvent(ToolbarAction.PREF_WEATHER, R.string.settings__weather, R.drawable.ic_toolbar_weather));
		additionalItems.add(new CommandEvent(ToolbarAction.PREF_NOTIFICATION, R.string.settings__notification_setting, R.drawable.ic_toolbar_notice));
		additionalItems.add(new CommandEvent(ToolbarAction.PREF_ABOUT, R.string.settings__about_quatefen, R.drawable.ic_toolbar_diary));
		if(BuildConfigReader.debug && BillingDispatcher.enabled) {
			if(CallbackFactory.getListener(QuatefenApplication.getInstance()) != null) {
				additionalItems.add(new CommandEvent("@@private/debug/purchase_test_product@@", "テスト商品（プレミアム）の購入", R.drawable.ic_exclamation));
				additionalItems.add(new CommandEvent("@@private/debug/cancel_test_product@@", "テスト商品（プレミアム）の解約", R.drawable.ic_exclamation));
			}
		}
		return additionalItems;
	}

	private static List<CommandEvent> buildItems(Context context, boolean isShowExtended) {
		List<CommandEvent> items = new ArrayList<>();
		// A null context counts as not premium, which drops all four premium-only entries.
		boolean isPremium = context != null && PremiumManager.getInstance().isPremium(context);
		for(CommandEvent item : buildBaseItems()) {
			// The base placeholder has no title or icon; for premium users it becomes an ad toggle
			// chosen by the hide_premium_ad preference, offering show_ad with the no-ad icon when
			// ads are hidden and hide_ad with the ad icon otherwise.
			if("@@private/premium_ad@@".equals(item.key)) {
				if(!isPremium) { continue; }
				boolean hideAd = GeneralPreferences.getInstance().getBooleanDefault("hide_premium_ad", false);
				Integer title = hideAd ? R.string.settings__show_ad : R.string.settings__hide_ad;
				Integer icon  = hideAd ? R.drawable.ic_toolbar_noad : R.drawable.ic_toolbar_ad;
				// A new CommandEvent is built instead of changing the base item; when the title
				// already matches, the item is kept as is.
				if(!CompareUtils.objectsEqual(item.titleRes, title)) {
					item = new CommandEvent(item.key, title, icon);
				}
			} else if("@@private/password_lock@@".equals(item.key)) {
				if(!isPremium) { continue; }
			} else if(ToolbarAction.PROVISIONAL_MARKET.value().equals(item.key)) {
				if(!isPremium) { continue; }
			} else if("@@private/how_to_premium_cancellation_process@@".equals(item.key)) {
				// The cancellation guide needs both premium status and a Japanese-language
				// context.
				if(!isPremium || !LocaleUtils.isJapaneseLanguage(context)) { continue; }
			}
			items.add(item);
		}
		// Always present, right after the filtered base entries.
		items.add(new CommandEvent("@@private/user_request@@", R.string.settings__user_request, R.drawable.ic_right));
		// Non-extended mode ends with the PREF_ETC entry, which is left out once extended.
		if(!isShowExtended) {
			items.add(new CommandEvent(ToolbarAction.PREF_ETC, R.string.settings__etc, R.drawable.ic_toolbar_etc));
		}
		if(isShowExtended) {
			// Recommend goes in at index 1, right after the display entry, shifting everything
			// behind it; it is placed before the location index is searched, so that search sees
			// the shifted positions.
			if(CompareUtils.containsValue("std", new String[]{"std"}) && LocaleUtils.isJapan(QuatefenApplication.getInstance())) {
				items.add(1, new CommandEvent(ToolbarAction.PREF_RECOMMEND, R.string.settings__recommend, R.drawable.ic_toolbar_recommend_setting));
			}
			if(CompareUtils.containsValue("std", new String[]{"std"})) {
				// Place the location setting right after the ad setting when it is present
				int insertIndex = -1;
				// With premium status and recommend inserted, the order is display, recommend,
				// cloud, start week, holiday, then the ad toggle at 5, so location lands at 6; for
				// a non-premium user the ad entry was dropped, insertIndex stays -1 and location
				// is appended after the user-request entry.
				for(int i=0; i<items.size(); i++) {
					if("@@private/premium_ad@@".equals(items.get(i).key)) {
						insertIndex = i+1;
						break;
					}
				}
				CommandEvent item = new CommandEvent(ToolbarAction.PREF_LOCATION, R.string.settings__location, R.drawable.ic_toolbar_location);
				if(insertIndex >= 0) {
					items.add(insertIndex, item);
				} else {
					items.add(item);
				}
			}
			for(CommandEvent item : buildSettingItems()) {
				items.add(item);
			}
		}
		// Debug builds end the list with diagnostic entries that use literal titles instead of
		// string resources.
		if(BuildConfigReader.debug) {
			items.add(new CommandEvent("@@private/debug/dbdump@@", "DBファイルダンプ", R.drawable.ic_exclamation));
		}
		if(BuildConfigReader.debug) {
			items.add(new CommandEvent("@@private/decrement_agreement_version", "同意バージョン下げ", R.drawable.ic_exclamation));
			items.add(new CommandEvent("@@private/decrement_agreement_version_gdpr", "GDPRバージョン下げ", R.drawable.ic_exclamation));
			items.add(new CommandEvent("@@private/set_app_version", "アプリバージョン設定", R.drawable.ic_exclamation));
			items.add(new CommandEvent("@@private/firebase_crashlytics@@", "Crashlyticsの動作確認", R.drawable.ic_exclamation));
			items.add(new CommandEvent("@@private/clear_enabled_mode_id", "モードIDをクリア", R.drawable.ic_exclamation));
			items.add(new CommandEvent("@@private/kobe__close_remove@@", "078Kobe 開く", R.drawable.ic_exclamation));
		}
		return items;
	}

	private static List<CommandEvent> buildBaseItems() {
		List<CommandEvent> items = new ArrayList<>();
		items.add(new CommandEvent(ToolbarAction.PREF_DISPLAY, R.string.settings__display, R.drawable.ic_toolbar_display_setting));
		items.add(new CommandEvent(ToolbarAction.PREF_CLOUD, R.string.settings__cloud_setting, R.drawable.ic_toolbar_cloud));
		items.add(new CommandEvent(ToolbarAction.PREF_STARTWEEK, R.string.settings__start_week, R.drawable.ic_calendar_week));
		items.add(new CommandEvent(ToolbarAction.PREF_HOLIDAY, R.string.settings__holiday_setting, R.drawable.ic_toolbar_holiday));
		items.add(new CommandEvent("@@private/premium_ad@@", null, null));
		items.add(new CommandEvent("@@private/password_lock@@", R.string.settings__password_lock, R.drawable.ic_lock));
		items.add(new CommandEvent(ToolbarAction.PROVISIONAL_MARKET, R.string.toolbar_market, R.drawable.ic_toolbar_market));
		items.add(new CommandEvent("@@private/how_to_premium_cancellation_process@@", R.string.settings__how_to_premium_cancellation_process, R.drawable.ic_right));
		return items;
	}

	@Override
	public void refresh2() {
		// Rebuilding picks up changes in premium status, the ad preference and the extended flag;
		// notifyDataSetChanged then redraws the list.
		clear();
		addAll2(buildItems(getContext(), showExtended));
		notifyDataSetChanged();
	}

	@Override
	public View getHeaderView(int idx, View convertView, ViewGroup viewGroup) {
		if(convertView == null) {
			convertView = getInflater().inflate(SectionViews.getLayoutResId(), null, false);
		}
		TextView headerView = SectionViews.findTextView(convertView);
		if(headerView != null) {
			headerView.setText(R.string.various_settings);
		}
		// Unlike CooperationAdapter, scaling runs on every header bind, recycled or not; the
		// header text is the same for any index.
		ContentViewBinder.scaleView(convertView);
		return convertView;
	}

	@Override
	public View getView(int idx, View convertView, ViewGroup viewGroup) {
		if(convertView == null) {
			convertView = getInflater().inflate(R.layout.item_list_multi_choice, null, false);
		}
		CommandEvent item = getItem(idx);
		TextView name = (TextView)convertView.findViewById(R.id.name);
		if(name != null) {
			name.setVisibility(View.VISIBLE);
			// titleRes takes precedence here; with no resource, a null or empty title sets an
			// empty string so a recycled view drops its old text.
			if (item.titleRes != null) {
				name.setText(item.titleRes);
			} else {
				name.setText(!TextUtils.isEmpty(item.title) ? item.title : "");
			}
		}
		UniversalImageView icon = (UniversalImageView)convertView.findViewById(R.id.icon);
		if(icon != null) {
			ThemeController controller = ThemeManager.getInstance().getController();
			CalendarSource source = controller.getActiveSource();
			CalendarColors colorSet = controller.getPalette();
			// The theme resource is looked up by the item's key, and a file that exists wins over
			// iconRes.
			FileEntry entry = source==null ? null : source.findResource(item.key);
			File file = entry==null ? null : entry.getFile();
			ColorMode style = entry==null ? null : entry.getStyle();
			if(file != null && file.exists()) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageFile(file);
				if(ColorMode.FOLLOW_COLORSET.equals(style)) {
					icon.setColorFilter(colorSet.getDefaultTitleColor() | 0xFF000000, PorterDuff.Mode.SRC_IN);
				} else {
					icon.clearColorFilter();
				}
			} else if(item.iconRes != null) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(item.iconRes);
				// Tinting is per item: only when isIconTinted is true is the palette's title
				// color, made opaque by ORing 0xFF000000, applied with SRC_IN.
				if(item.isIconTinted()) {
					icon.setColorFilter(colorSet.getDefaultTitleColor() | 0xFF000000, PorterDuff.Mode.SRC_IN);
				} else {
					icon.clearColorFilter();
				}
			} else {
				// Without any icon the view stays visible but empty, unlike CooperationAdapter
				// which hides it; image and filter are cleared so a recycled view drops the old
				// icon.
				icon.setVisibility(View.VISIBLE);
				icon.clearImage();
				icon.clearColorFilter();
			}
		}
		ContentViewBinder.scaleView(convertView);
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever refresh2 inserts or drops entries.
		return position;
	}

	public void setShowExtended(boolean showExtended) {
		this.showExtended = showExtended;
	}

	/**
	 * The adapter forms a single section: getSections returns the adapter itself, and every
	 * section and position maps to 0.
	 */
	@Override
	public int getPositionForSection(int section) {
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
		// Every position returns the same hash, so all rows share one header.
		return this.hashCode();
	}

	@Override
	public boolean isEnabledAt(int position) {
		// Every row is enabled and of kind CAPTION.
		return true;
	}

	@Override
	public ItemKind getItemKind(int position) {
		return ItemKind.CAPTION;
	}

}
