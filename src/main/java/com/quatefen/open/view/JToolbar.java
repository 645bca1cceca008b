/*
 * Lays out a row or column of JToolbarButton children, one per ToolbarItem, and reports every
 * button click to a single ItemClickListener together with that button's ToolbarItem. setItems
 * rebuilds the children from scratch, while the find methods and getToolbarButtons scan whatever
 * children are present. Theme changes fix the bar's cross-axis size and take the background color
 * from the palette. All buttons share one click listener that reads the listener field at click
 * time, so setOnItemClickListener may be called before or after setItems.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.astro.CalendarColors;
import app.astro.ViewScaler;
import app.settings.ToolbarAction;
import app.theme.ThemeController;
import app.theme.ThemeStyleSource;

import com.quatefen.agenda.R;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_ui.widget.JToolbarLayout;

import java.util.ArrayList;
import java.util.List;

public class JToolbar extends JToolbarLayout {


	private ItemClickListener itemClickListener;
	/**
	 * Shared by every button setItems creates. Copying the field into a local makes the null check
	 * and the call see the same listener. Clicks on views that are not JToolbarButton, or on
	 * buttons without a ToolbarItem, are ignored.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ItemClickListener listener = itemClickListener;
			if(listener!=null && v instanceof JToolbarButton) {
				ToolbarItem item = ((JToolbarButton) v).getToolbarInfo();
				if(item!=null) {
					listener.onItemClick(JToolbar.this, item);
				}
			}
		}
	};

	public JToolbar(Context context) {
		super(context);
		init();
	}

	public JToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public JToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

	}

	@Override
	protected int getBackColor(final ThemeController controller) {
		// A null controller falls back to the view's own design controller, so passing null yields
		// the current theme's toolbar color.
		ThemeController controller_ = controller == null ? getDesign() : controller;
		CalendarColors colors = controller_.getPalette();
		colors.getColorSet();
		return colors.getToolbarBackColor();
	}




	/**
	 * Returns the first child button, in child order, whose item key equals any of the given keys;
	 * empty keys never match, and null or zero keys return null. With children A (key "a") and B
	 * (key "b") and keys ("b", "a"), A is returned because children form the outer loop.
	 */
	public JToolbarButton findButton(String... itemkeys) {
		if(itemkeys!=null && itemkeys.length>0) {
			int count = getChildCount();
			for(int i=0; i<count; i++) {
				View v = getChildAt(i);
				if(v instanceof JToolbarButton) {
					JToolbarButton button = (JToolbarButton) v;
					ToolbarItem item = button.getToolbarInfo();
					for(String itemkey : itemkeys) {
						if(!TextUtils.isEmpty(itemkey) && itemkey.equals(item.itemKey)) {
							return button;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Converts each action to its string value and delegates to findButton, so the same
	 * first-child-wins order applies.
	 */
	public JToolbarButton findButtonByKeys(ToolbarAction... itemkeys) {
		if(itemkeys!=null && itemkeys.length>0) {
			List<String> keys = new ArrayList<String>();
			for(ToolbarAction itemkey : itemkeys) {
				keys.add(itemkey.value());
			}
			return findButton(keys.toArray(new String[keys.size()]));
		}
		return null;
	}

	/**
	 * Collects only JToolbarButton children, in child order, into a new list on each call; other
	 * child views are skipped.
	 */
	public List<JToolbarButton> getToolbarButtons() {
		List<JToolbarButton> buttons = new ArrayList<JToolbarButton>();
		for(int i=0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if(v instanceof JToolbarButton) {
				buttons.add((JToolbarButton)v);
			}
		}
		return buttons;
	}

	@Override
	public void onChanged2(ThemeController controller) {
		// The fixed toolbar size is applied only when the active source is not a ThemeStyleSource.
		// It is set before super.onChanged2 runs.
		if(!controller.hasActiveSource() || !(controller.getActiveSource() instanceof ThemeStyleSource)) {
			// 下位スタイル時のみ上書き
			ViewGroup.LayoutParams params = getLayoutParams();
			if(params!=null) {
				// A horizontal bar fixes its height and a vertical bar its width to toolbar_size;
				// the other dimension stays as the layout set it.
				if(getOrientation() == LinearLayout.HORIZONTAL) {
					params.height = Math.round(getResources().getDimension(R.dimen.toolbar_size));
				} else {
					params.width = Math.round(getResources().getDimension(R.dimen.toolbar_size));
				}
				// Setting the params back makes the view pick up the changed size.
				this.setLayoutParams(params);
			}
		}
		super.onChanged2(controller);
	}

	/**
	 * Removes all current children and creates one button per item, in list order. Every button
	 * shares one LayoutParams: size 0 along the bar's axis with weight 1 splits the space equally,
	 * so four items each get a quarter, while the cross size is toolbar_size.
	 */
	public void setItems(List<ToolbarItem> items){
		removeAllViews();
		LinearLayout.LayoutParams layoutParams;
		if(getOrientation() == LinearLayout.HORIZONTAL) {
			layoutParams = new LinearLayout.LayoutParams(
					0,
					Math.round(getResources().getDimension(R.dimen.toolbar_size))
			);
		} else {
			layoutParams = new LinearLayout.LayoutParams(
					Math.round(getResources().getDimension(R.dimen.toolbar_size)),
					0
			);
		}
		layoutParams.weight = 1f;
		layoutParams.gravity = Gravity.CENTER;
		final ViewScaler scaler = new ViewScaler();

		for(ToolbarItem item : items) {
			JToolbarButton btn = new JToolbarButton(this.getContext());
			btn.setToolbarInfo(item);
			btn.setLayoutParams(layoutParams);
			// The 11.5 dip text size passes through ViewScaler first, so it follows whatever
			// scaling that class applies.
			btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleSize(11.5f));
			btn.setOnClickListener(buttonClickListener);
			addView(btn);
		}

	}

	public void setOnItemClickListener(ItemClickListener l) {
		itemClickListener = l;
	}

	/**
	 * Receives the toolbar and the clicked button's ToolbarItem; a null listener turns off click
	 * reporting.
	 */
	public static interface ItemClickListener {
		public void onItemClick(JToolbar v, ToolbarItem item);
	}

}
