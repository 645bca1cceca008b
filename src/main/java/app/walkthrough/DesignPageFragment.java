/*
 * Lets the user pick a color set and a text font during the walkthrough and reports those choices
 * to analytics. onCreateView binds two JListViews to a ColorListAdapter and a FontListAdapter,
 * with this fragment as the click listener for both. onItemClick applies the chosen entry through
 * the application object, broadcasts a change intent and sets colorChanged or fontChanged. Those
 * two flags survive recreation through onSaveInstanceState and are restored in onCreateView.
 * onNextConfirmed and onNextSkipped put them into the tutorial_design_next event. refreshColors
 * repaints the lists and headers from the current palette, both when the view is created and on
 * each onRefresh.
 */
package app.walkthrough;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JTextView;

import app.astro.CalendarColors;
import app.astro.DimensionConverter;
import app.base.BaseFragment2;
import app.analytics.AnalyticsHelper;
import app.analytics.FlurryTracker;
import app.analytics.ToggleState;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.paging2.ColorListAdapter;
import app.paging2.FontListAdapter;
import app.prefs.ThemePreferences;
import app.theme.ColorSetEntry;
import app.theme.FontInfo;
import app.theme.ThemeController;
import app.theme.ThemeManager;

/**
 * Each navigation query answers with a constant or a chain of them: canSkip, isAnswered and
 * isNextEnabled all come out true, while isLastPage and canGoBack come out false.
 */
public class DesignPageFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, NavigationControl, StepListener, StepValidator {

	/**
	 * Attaches an empty argument Bundle, and nothing is read back from it.
	 */
	public static DesignPageFragment newInstance() {
		Bundle args = new Bundle();
		DesignPageFragment fragment = new DesignPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private JListView colorListView;

	private LinearLayout colorListHeaderBorder;

	private LinearLayout colorListHeader;

	private JListView fontListView;

	private LinearLayout fontListHeaderBorder;

	private LinearLayout fontListHeader;

	private JTextView colorListTitle;

	private JTextView fontListTitle;

	/**
	 * Set only by onItemClick when a ColorSetEntry is picked and never reset, so it stays true
	 * after the first pick even if the user goes back to the starting set; it is restored from
	 * arg_color_changed.
	 */
	private boolean colorChanged = false;

	/**
	 * Same rule as colorChanged, for FontInfo picks, restored from arg_font_changed.
	 */
	private boolean fontChanged = false;

	/**
	 * Sends the same events as onNextConfirmed and differs only in the skip value. A missing color set or
	 * font is sent as a null value.
	 */
	@Override
	public void onNextSkipped() {
		// The selection is read from ThemePreferences, not from the last clicked row, so the event
		// reports whatever is stored when the page is left.
		ColorSetEntry colorSetEntry = ThemePreferences.getInstance().getColorSet();
		FontInfo fontInfo = ThemePreferences.getInstance().getTextFont();
		FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_design_next", new String[]{"color", colorSetEntry==null? null : colorSetEntry.id}, new String[]{"color_changed", ToggleState.valueOfSelf(colorChanged).value()}, new String[]{"font", fontInfo==null? null : fontInfo.name}, new String[]{"font_changed", ToggleState.valueOfSelf(fontChanged).value()}, new String[]{"skip", ToggleState.TRUE.value()});
		// Besides the keyed event, two labeled events go out, one per choice, and neither of them
		// carries the changed flags or the skip value.
		AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_design_next", "color", colorSetEntry==null? null : colorSetEntry.id);
		AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_design_next", "font", fontInfo==null? null : fontInfo.name);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreateView, or the flags fall back to false
		// after recreation.
		outState.putBoolean("arg_color_changed", colorChanged);
		outState.putBoolean("arg_font_changed", fontChanged);
	}

	@Override
	public void onNextConfirmed() {
		ColorSetEntry colorSetEntry = ThemePreferences.getInstance().getColorSet();
		FontInfo fontInfo = ThemePreferences.getInstance().getTextFont();
		// Skip is sent as false here so this path can be told apart from onNextSkipped.
		FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_design_next", new String[]{"color", colorSetEntry==null? null : colorSetEntry.id}, new String[]{"color_changed", ToggleState.valueOfSelf(colorChanged).value()}, new String[]{"font", fontInfo==null? null : fontInfo.name}, new String[]{"font_changed", ToggleState.valueOfSelf(fontChanged).value()}, new String[]{"skip", ToggleState.FALSE.value()});
		AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_design_next", "color", colorSetEntry==null? null : colorSetEntry.id);
		AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_design_next", "font", fontInfo==null? null : fontInfo.name);
	}

	@Override
	public void onPreviousPage() {
	}

	@Override
	public boolean canSkip() {
		return isAnswered();
	}

	@Override
	public boolean isLastPage() {
		// This page is never the last one, so canGoBack is false too.
		return false;
	}

	@Override
	public boolean canGoBack() {
		return isLastPage();
	}

	@Override
	public boolean isBackAllowed() {
		return true;
	}

	@Override
	public boolean isAnswered() {
		return true;
	}

	@Override
	public boolean isNextEnabled() {
		// isBackAllowed always returns true, so Next is enabled as well.
		return isBackAllowed();
	}

	/**
	 * Must run only after onCreateView has bound the views, because every field used here is null
	 * before that. Each list's parent is painted with the border color while the list itself takes
	 * the data list color, and the casts assume that parent is a LinearLayout.
	 */
	public void refreshColors() {
		CalendarColors c = ThemeManager.getInstance().getController().getPalette();
		colorListView.setBackgroundColor(c.getDatalistBackColor());
		fontListView.setBackgroundColor(c.getDatalistBackColor());
		((LinearLayout)colorListView.getParent()).setBackgroundColor(c.getSectionBorderColor());
		((LinearLayout)fontListView.getParent()).setBackgroundColor(c.getSectionBorderColor());
		colorListHeader.setBackgroundColor(c.getSectionBackColor());
		colorListHeaderBorder.setBackgroundColor(c.getSectionBorderColor());
		colorListTitle.setTextColor(c.getSectionTextColor());
		fontListHeader.setBackgroundColor(c.getSectionBackColor());
		fontListHeaderBorder.setBackgroundColor(c.getSectionBorderColor());
		fontListTitle.setTextColor(c.getSectionTextColor());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both lists share this listener, so the type of the entry, not the parent view, decides
		// which setting changes; any other item type is ignored.
		Object entry = parent.getItemAtPosition(position);
		if(entry instanceof ColorSetEntry) {
			ColorSetEntry colorSetEntry = (ColorSetEntry) entry;
			// The set is stored first and only then is COLORSET_CHANGED broadcast, so receivers
			// see the new set when they react.
			QuatefenApplication.getInstance().setColorSet(colorSetEntry);
			QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.COLORSET_CHANGED"));
			colorChanged = true;
			FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_design_color", new String[][]{{"color", colorSetEntry.id}});
		} else if(entry instanceof FontInfo) {
			FontInfo fontInfo = (FontInfo)entry;
			QuatefenApplication.getInstance().setFontSet(fontInfo);
			QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FONT_CHANGED"));
			fontChanged = true;
			FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_design_font", new String[][]{{"font", fontInfo.name}});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_walkthrough_design, container, false);
		getArguments();

		// On recreation the flags come from the saved state, and a missing key yields false, the
		// same as a first launch.
		if(savedInstanceState!=null) {
			colorChanged = savedInstanceState.containsKey("arg_color_changed") && savedInstanceState.getBoolean("arg_color_changed");
			fontChanged = savedInstanceState.containsKey("arg_font_changed") && savedInstanceState.getBoolean("arg_font_changed");
		}

		colorListView = (JListView)view.findViewById(R.id.color_list);
		fontListView = (JListView)view.findViewById(R.id.font_list);
		colorListHeader = (LinearLayout)view.findViewById(R.id.color_list_header);
		colorListHeaderBorder = (LinearLayout)view.findViewById(R.id.color_list_header_border);
		colorListTitle = (JTextView)view.findViewById(R.id.color_list_header_title);
		fontListHeader = (LinearLayout)view.findViewById(R.id.font_list_header);
		fontListHeaderBorder = (LinearLayout)view.findViewById(R.id.font_list_header_border);
		fontListTitle = (JTextView)view.findViewById(R.id.font_list_header_title);

		// Any cached bitmap for this image is removed before the resource is set, so the image is
		// loaded again from the drawable.
		FileBitmapCache.getInstance().removeCache(getActivity(), ImageSource.QUATEFEN_RES, new ImageSource.ResourceImageKey(R.drawable.walkthrough_design));
		((FitImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.walkthrough_design);

		DimensionConverter dpiux = new DimensionConverter(getActivity());
		ColorListAdapter colorListAdapter = new ColorListAdapter(getActivity());
		// Rows are at least 32 dp high; for example, where dpToPx scales by 2 this becomes 64 px,
		// and the cast to int drops any fraction.
		colorListAdapter.setMinItemHeight((int) dpiux.dpToPx(32.0F));
		colorListAdapter.setShowIconMode(true);
		colorListAdapter.hideEtc();
		colorListView.setAdapter(colorListAdapter);
		colorListView.setOnItemClickListener(this);
		FontListAdapter fontListAdapter = new FontListAdapter(getActivity(), false);
		fontListAdapter.setMinItemHeight((int)dpiux.dpToPx(32.0F));
		fontListView.setAdapter(fontListAdapter);
		fontListView.setOnItemClickListener(this);

		// Colors are applied once here, and later theme changes arrive through onRefresh.
		refreshColors();
		return view;
	}

	@Override
	public void onRefresh(RefreshInfo refreshInfo, ThemeController controller) {
		// After super runs, the views are repainted, and refreshColors takes its palette from
		// ThemeManager rather than from the controller passed in.
		super.onRefresh(refreshInfo, controller);
		refreshColors();
	}

}
