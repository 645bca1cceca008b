/*
 * View pager that consumes no touch events, so it does not swipe and pages change only from code.
 * Its background follows the theme's back color. Before an adapter is attached, the offscreen
 * limit is set to that adapter's page count.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;

import app.theme.ThemeController;

import com.quatefen.sdk_ui.widget.JViewPager;

public class ToolmenuViewPager extends JViewPager {
	public interface PageListener {
		int getPageWidth(int position);
		void bindPage(int position, int pageWidth, Object extra, int mode);
	}

	public ToolmenuViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// NOP
		return false;
	}

	@Override
	public void onChanged2(ThemeController controller) {
		super.onChanged2(controller);
		setBackgroundColor(controller.getTheme().back_color);
	}

    @Override
    public void setAdapter(PagerAdapter adapter) {
			// Setting the limit to the page count before super.setAdapter lets the pager keep
			// every page of this adapter alive instead of only its neighbours.
			setOffscreenPageLimit(adapter.getCount());

        super.setAdapter(adapter);
    }
}
