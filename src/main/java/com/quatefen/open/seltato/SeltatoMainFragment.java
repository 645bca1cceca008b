/*
 * Builds the spot-stamp main page: a themed header image, a list seeded with three sections, and
 * two toolbar buttons. inflateView creates a SeltatoListAdapter, then starts three list loads, the
 * RSS information feed, the event cache and the spot list, and each one fills or clears its own
 * part of the adapter when it returns. Item taps are dispatched by item type, and screens that
 * need the tapped item receive it through StampUtils.setStampResult rather than the Intent. The
 * spot result is also kept in StampUtils, where clearSelection reads it back to refresh the
 * stamped count and the spot details.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.EventManager;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.MainFragment;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.dialog.ThemedAlertDialog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.analytics.FlurryTracker;
import app.astro.ChangeListener;
import app.astro.DateTimeUtil;
import app.astro.ViewScaler;
import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarItem;
import app.prefs.GeneralPreferences;
import app.settings.ToolbarAction;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import app.util.TzDateTime;
import agenda.refill.FillableController;
import agenda.refill.RefillListenerB;
import agreement.AppUtils;
import agreement.ContentViewBinder;
import app.action.ActionRequest;
import db.ViewType;

public class SeltatoMainFragment extends SeltatoPageBase implements ChangeListener, RefillListenerB, FillableController {

	private LinearLayout mainContainer;
	private SeltatoListAdapter listAdapter;

	/**
	 * Static and shared by all instances; inflateView sets it before fitting the header image to
	 * that height.
	 */
	private static int imageMaxHeight;

	@Override
	public View inflateView(final Context context, final Bundle bundle) {
		FlurryTracker.getInstance().sendEvent("seltato_main_screen");

		View view = LayoutInflater.from(context).inflate(R.layout.refill_sakachomain, null, false);

		mainContainer = (LinearLayout) view.findViewById(R.id.main_container);

		imageMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.seltato_detail_image_maxheight);

		StampUtils.setResourceFit(context, (ImageView) view.findViewById(R.id.imageview_seltato_header), R.drawable.seltato_head, imageMaxHeight, true);

		ListView listView = (ListView) view.findViewById(R.id.listview_sakachomain);

		ThemeController controller = ThemeManager.getInstance().getController();
		ColorSet theme = controller.getTheme();
		SeltatoListAdapter.ColorTheme colorTheme = new SeltatoListAdapter.ColorTheme();
		colorTheme.textColor = theme.title_color;
		colorTheme.containerColor = theme.back_color;
		colorTheme.headerTextColor = theme.header_text_color;
		colorTheme.headerBackground = theme.header_back_color;
		colorTheme.typeface = controller.getFontSet() != null ? controller.getFontSet().getTextTypeface(context) : null;
		listAdapter = new SeltatoListAdapter(context, listView, new ArrayList<SeltatoListAdapter.ListItem>(100), colorTheme, true, new SeltatoListAdapter.ItemActionListener() {
			// The switch uses the tapped item's own type, while the type argument matters only for
			// 12288, where 0 starts the stamp flow and any other value does nothing. 4098, 8194
			// and 12290 each ask the adapter to mark its loading item of that same type.
			@Override
			public void onItemAction(SeltatoListAdapter.ListItem item, int type) {
				// item types: 4096.. information, 8192.. events, 12288.. stamps
				switch (item.type) {
				case 4097:
				case 8193:
					String itemLink = item.avatarUrl;
					// Items with no link are ignored; otherwise the link opens in whatever app
					// handles ACTION_VIEW for that URI.
					if (itemLink != null && !itemLink.isEmpty()) {
						Uri uri = Uri.parse(item.avatarUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);
					}
					break;
				case 4098:
					listAdapter.markLoadingItem(4098);
					break;
				case 8194:
					listAdapter.markLoadingItem(8194);
					break;
				case 12290:
					listAdapter.markLoadingItem(12290);
					break;
				case 12288:
					if (type == 0) {
						Fragment fragment = getCurrentFragment();
						if (fragment != null) {
							// The stamp flow needs both a network connection and an account:
							// without a network the helper shows its error and the tap ends, and
							// without an account a dialog offers the cloud settings screen
							// instead.
							if (!AppUtils.checkNetworkOrShowError(fragment.getActivity())) {
								break;
							}
							if (!QuatefenApplication.getInstance().hasAccount()) {
								new ThemedAlertDialog.ThemedBuilder(context)
										.setTitle(R.string.quatefen_cloud)
										.setMessage(R.string.stamp__error_cloud_sync_require)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent =
														new Intent(context, CloudSettingActivity.class);
												context.startActivity(intent);
											}
										}).create().show();
								break;
							}
							Intent intent = new Intent(context, SeltatoStumpActivity.class);
							// Stored before the activity starts so the new screen can read the
							// item back through StampUtils.
							StampUtils.setStampResult(item);
							context.startActivity(intent);
						}
						break;
					}
					break;
				case 12289:
					Intent intent = new Intent(context, SeltatoSpotDetailActivity.class);
					StampUtils.setStampResult(item);
					context.startActivity(intent);
					break;
				}
			}
		});
		listView.setAdapter(listAdapter);


		List<SeltatoListAdapter.ListItem> items = new ArrayList<>();
		// getContainerView returns mainContainer, so these lines rely on it being assigned above.
		// Each section gets a header item with its title (4096, 8192, 12288) followed by one item
		// whose type is the header's type plus 3.
		items.add(new SeltatoListAdapter.ListItem(4096, getContainerView().getContext().getString(R.string.seltato_main_information), null, null, null, -1, false));
		items.add(new SeltatoListAdapter.ListItem(4099, null, null, null, null, -1, false));
		items.add(new SeltatoListAdapter.ListItem(8192, getContainerView().getContext().getString(R.string.seltato_main_event), null, null, null, -1, false));
		items.add(new SeltatoListAdapter.ListItem(8195, null, null, null, null, -1, false));
		items.add(new SeltatoListAdapter.ListItem(12288, getContainerView().getContext().getString(R.string.seltato_main_stamp), null, null, null, -1, false));
		items.add(new SeltatoListAdapter.ListItem(12291, null, null, null, null, -1, false));
		listAdapter.addItems(items);

		// キャッシュ更新
		SeltatoRssRepository.getInstance().requestFeed(mainContainer.getContext(), new SeltatoRssRepository.RssCallback() {
			// Success gives the feed to the adapter and failure clears the information section;
			// the repository may answer from its stored copy without any network request.
			@Override
			public void onSuccess(Context context, SeltatoRssRepository.RssFeed feed) {
				listAdapter.setInformation(feed);
			}

			@Override
			public void onError(Context context, int errcode, String errmsg) {
				listAdapter.clearInformation();
			}
		});
		// Same pattern for the event section: set on success, cleared on error.
		EventCache.getInstance().load(mainContainer.getContext(), new EventCache.LoadCallback() {
			@Override
			public void onSuccess(Context context, EventCache.EventResult cache) {
				listAdapter.setEvents(cache);
			}

			@Override
			public void onError(Context context, int errcode, String errmsg) {
				listAdapter.clearEvents();
			}
		});
		// The location found is kept by StampUtils: it orders the spots by distance and lets the detail
		// screen offer the stamp near a spot.
		StampUtils.requestLocation(context, new StampUtils.NearbyCallback() {
			@Override
			public void onResult(boolean isInRange, Location location) {
			}
		});
		// Starts the spot fetch last; its result is also stored in StampUtils, which
		// clearSelection later reads.
		loadEvents();

		ViewScaler scaler = new ContentViewBinder();

		final int menuId = R.id.menu_back;
		JToolbarButton menuBack = (JToolbarButton) view.findViewById(menuId);
		menuBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = getCurrentFragment();
				if (fragment instanceof MainFragment) {
					// Goes back to the last page kind saved apart from this one; SELTATO_MAIN is
					// mapped to TIMEVIEW so the button never lands here again. The bottom banner
					// is set up after the switch.
					final String lastKindStr = GeneralPreferences.getInstance().getLegacyString("last_used_refill_kind_without_seltato");
					ViewType lastKind = ViewType.valueOfSelf(lastKindStr);
					if (lastKind == ViewType.SELTATO_MAIN) {
						lastKind = ViewType.TIMEVIEW;
					}
					((MainFragment)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SWITCH_REFILL, lastKind));
					// バナー設定
					((MainFragment)fragment).onActionEvent(new ActionRequest(ActionRequest.RefillAction.SETUP_APP_BOTTOM_BANNER));
				}
			}
		});
		menuBack.setButtonBackground(true);
		menuBack.setToolbarInfo(new ToolbarItem(ToolbarAction.SELTATO, R.string.toolbar_back, R.drawable.ic_toolbar_menu).setVisible(true));
		// The label size is 11.5 scaled by ContentViewBinder, and onChanged2 applies the current
		// theme to the button.
		menuBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
		menuBack.onChanged2(controller);

		JToolbarButton addCalendar = (JToolbarButton) view.findViewById(R.id.menu_select_seltato_calendar);
		addCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SeltatoSelectCalendarActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		addCalendar.setButtonBackground(true);
		addCalendar.setToolbarInfo(new ToolbarItem(ToolbarAction.SELTATO,
				R.string.seltato_add_calendar,
				R.drawable.ic_toolbar_month).setVisible(true));
		addCalendar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
		addCalendar.onChanged2(controller);

		// Moves the page to today, built from today's Julian day number.
		handlePageChange(new CalendarDate(new TzDateTime(DateTimeUtil.getTodayJulianDay())));

		// A pending stamp request opens the spot detail screen at once, with a list item built
		// from that request stored in StampUtils first.
		if (StampUtils.getStampRequest() != null) {
			Intent intent = new Intent(context, SeltatoSpotDetailActivity.class);
			StampUtils.setStampResult(new SeltatoListAdapter.ListItem(StampUtils.getStampRequest(), true));
			context.startActivity(intent);
		}
		return view;
	}

	/**
	 * Cancels any running RSS fetch and releases the event cache, using the container's context.
	 */
	@Override
	public void reset() {
		SeltatoRssRepository.getInstance().stop(mainContainer.getContext());
		EventCache.getInstance().release(mainContainer.getContext());
		SeltatoRssRepository.getInstance().stop(mainContainer.getContext());
	}

	/**
	 * Clears the StampUtils flag before the base class clears its selection. Without an adapter,
	 * before inflateView has run, nothing else happens; otherwise the header count becomes the
	 * number of stamped events, for example 3 for three, or -1 when the filter gives null or an
	 * empty list.
	 */
	@Override
	public void clearSelection() {
		StampUtils.setFlag(false);
		super.clearSelection();
		if (listAdapter == null)
			return;
		EventLoader.FetchResult result = StampUtils.filterStamped();
		if (result == null || result.events == null || result.events.isEmpty()) {
			listAdapter.setHeaderCount(-1);
		} else {
			listAdapter.setHeaderCount(result.events.size());
		}
		listAdapter.updateSpotDetails(StampUtils.getCache());
	}

	/**
	 * The theme's raw bytes are kept as a tag on the view; when they equal the stored tag the
	 * theme is unchanged and rescaling is skipped, otherwise the tag is replaced and the view
	 * rescaled. A missing view gets neither step.
	 */
	@Override
	public void onChanged2(ThemeController theme) {
		View v = getView();
		if (v != null) {
			Object tag = v.getTag(R.id.vtag_design_hash);
			byte[] newtag = theme.getRawData();
			if (tag instanceof byte[] && MessageDigest.isEqual((byte[])tag, newtag)) {
				return;
			}
			v.setTag(R.id.vtag_design_hash, newtag);
		}
		if (v != null) {
			ContentViewBinder.scaleView(v);
		}
	}

	@Override
	public void refresh(Object... objects) {

	}

	/**
	 * Each call flips the show-detail-on-calendar flag, whatever the arguments.
	 */
	@Override
	public void fill(Object... objects) {
		setShowDetailOnCalendar(!isShowDetailOnCalendar());
	}

	/**
	 * onStart and onResume both reapply the theme; the tag check in onChanged2 makes a repeat with
	 * the same theme return early.
	 */
	@Override
	public void onStart(Context context) {
		onChanged2(ThemeManager.getInstance().getController());
	}

	@Override
	public void onResume(Context context) {
		onChanged2(ThemeManager.getInstance().getController());
	}

	@Override
	public boolean isReady() {
		return false;
	}

	public SeltatoMainFragment(ExecutorService executor, EventManager eventManager) {
		super(executor, eventManager);
	}

	/**
	 * Fetches all spots. Both callbacks post their adapter updates to MAIN_HANDLER so the list
	 * changes only on the main thread; a failure clears the spots and sets the header count to -1,
	 * the same value clearSelection uses when nothing is stamped.
	 */
	private void loadEvents() {
		EventLoader.getInstance().fetchAll(mainContainer.getContext(), new EventLoader.FetchCallback() {
			@Override
			public void onSuccess(Context context, final EventLoader.FetchResult result) {
				Log.e("SeltatoMainRefill", "SeltatoEventReaderSingleton success.");
				// Kept so that later StampUtils.getCache calls, as in clearSelection, return this
				// result.
				StampUtils.setCache(result);
				// The spots are loaded: the time view shows its spot button from now on.
				StampUtils.setLoaded(true);
				MAIN_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						listAdapter.setSpots(result);
						listAdapter.setHeaderCount(result.stampedCount);
					}
				});
			}

			@Override
			public void onError(Context context, final int errcode, final String errmsg) {
				Log.e("SeltatoMainRefill", "SeltatoEventReaderSingleton failed. errcode:" + errcode + " msg:" + errmsg);
				MAIN_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						listAdapter.clearSpots();
						listAdapter.setHeaderCount(-1);
					}
				});
			}
		});
	}

	@Override
	protected void onPageChanged(CalendarItem item, boolean primary) {
	}

	@Override
	protected String getLogTag() {
		return "SeltatoMainRefill";
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Valid only after inflateView has assigned mainContainer; before that it returns null.
	 */
	protected View getContainerView() {
		return mainContainer;
	}
}
