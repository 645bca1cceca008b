/*
 * Adapts a list of EventCalendarItem rows, each showing the item title and an optional category
 * mark, under one section header that shows the caption. The section and indexer methods report
 * exactly one section: every position maps to section 0, and getHeaderId returns the adapter's
 * hash code, so all rows share one header. bindCategoryMark is static so other views with a
 * mark_container can reuse it.
 */
package com.quatefen.open.eventcalendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import agreement.ContentViewBinder;
import agreement.SectionViews;

import app.listing.SectionAdapter;

import app.theme.ThemeManager;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.view.content.ButtonContentView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

/**
 * イベントカレンダー拡張カレンダーリストを構築する
 */
public class AddEventCalendarAdapter extends ListBaseAdapter<EventCalendarItem>
		implements SectionAdapter, SectionIndexer {

	/**
	 * リストタイプ 全件
	 */
	public static final int 	LIST_TYPE_ALL = 1;
	/**
	 * リストタイプ このカレンダーの中
	 */
	public static final int 	LIST_TYPE_CALENDAR = 2;
	/**
	 * リストタイプ モード別ビュー
	 */
	public static final int 	LIST_TYPE_MODE = 3;

	/**
	 * Header text for the single section; it stays null until setCaption is called.
	 */
	private String 				caption;
	private Integer 			listType = LIST_TYPE_ALL;
	private String 				category = null;

	public AddEventCalendarAdapter(Context context) {
		super(context);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids change whenever the list contents shift.
		return position;
	}

	/**
	 * Rebuilds the mark area of a row: if the category is non-empty it adds one ButtonContentView
	 * showing it, coloured with the theme title color, and shows the container; otherwise it hides
	 * the container, and it does nothing if the view has no mark_container.
	 */
	public static void bindCategoryMark(Context context, View convertView, String category) {
		LinearLayout container = (LinearLayout)convertView.findViewById(R.id.mark_container);
		if (container != null) {
			// Clears marks from a recycled view first, so reused rows never accumulate more than
			// one mark.
			container.removeAllViews();
		}
		if (container != null) {
			if (!TextUtils.isEmpty(category)) {
				Integer amb = ThemeManager.getInstance().getTheme().title_color;
				ButtonContentView cv = ButtonContentView.create(context, false, null, category, amb, amb, false, false);
				ButtonContentView.appendContentView(context, container, cv);
				cv.setTag(R.id.vtag_content_data, category);
				container.setVisibility(View.VISIBLE);
			} else {
				container.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View getHeaderView(int sectionIndex, View convertView, ViewGroup parent) {
		// section header
		if (convertView == null) {
			// A recycled header view is reused as is; only the caption text is rebound.
			convertView = this.getInflater().inflate(SectionViews.getLayoutResId(), null, false);
		}
		// bind view
		TextView cv = SectionViews.findTextView(convertView);
		if (cv != null) {
			cv.setText(this.caption);
		}
		// スケーリング
		ContentViewBinder.scaleView(convertView);

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// item
		if (convertView == null) {
			convertView = this.getInflater().inflate(R.layout.item_list_add_calendar, null, false);
		}
		// 要素
		EventCalendarItem item = getItem(position);

		// カレンダー名
		TextView cv = (TextView)convertView.findViewById(R.id.name);
		if (cv != null) {
			cv.setVisibility(View.VISIBLE);
			// A null or empty title becomes an empty string, so a recycled row never keeps the
			// previous item's name.
			cv.setText(TextUtils.isEmpty(item.title) ? "" : item.title);
		}
		// スケーリング
		ContentViewBinder.scaleView(convertView);

		// カテゴリーマーク
		bindCategoryMark(getContext(), convertView, item.category);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The hash code is fixed for this adapter instance, so every position reports the same
		// header id and one header covers the whole list.
		return this.hashCode();
	}

	@Override
	public Object[] getSections() {
		// The single section object is the adapter itself, matching the 0 returned by both index
		// lookups below.
		return new Object[] { this };
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public boolean isEnabledAt(int position) {
		return true;
	}

	@Override
	public ItemKind getItemKind(int position) {
		// Every position reports CAPTION, so no row is treated as a different kind of item.
		return ItemKind.CAPTION;
	}

	/**
	 * キャプションを設定する
	 *
	 * @param caption キャプション
	 */
	public void setCaption(String caption) {
		// The new caption is shown the next time getHeaderView binds the header.
		this.caption = caption;
	}
}
