/*
 * Shows current market notices through the MarketNoticeAdapter load cycle, but fills them with
 * EmptyNotificationLoader, which drops the status filter. The rows appear as one section-less
 * block of disabled caption rows.
 */
package app.datalist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.agenda.R;

import agreement.ContentViewBinder;
import agreement.SectionViews;

import app.listing.SectionAdapter;

public class EmptyNoticeAdapter extends MarketNoticeAdapter {

	public EmptyNoticeAdapter(Context context) {
		super(context);
	}

	@Override
	public void reload() {
		// Same coalescing as the base class: a call during a load only sets the pending flag, and
		// the finishing task starts one more reload.
		if(isLoading()) {
			markPendingRefresh();
			return;
		}
		markLoading();
		new EmptyNotificationLoader(this, getContext(), this).execute();
	}

	/**
	 * ヘッダービューを作成する.
	 *
	 * @param position ポジション
	 * @param convertView 既存View
	 * @param parent 親View
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getInflater().inflate(
					SectionViews.getLayoutResId(), null, false);
		}
		TextView view = SectionViews.findTextView(convertView);
		if(view != null) {
			view.setText(R.string.notice);
		}
		ContentViewBinder.scaleView(convertView);
		return convertView;
	}

	@Override
	public int getPositionForSection(int s) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int p) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		// Reports no section objects, unlike the base class, which reports itself as its single
		// section.
		return new Object[]{ /* none */ };
	}

	@Override
	public long getHeaderId(int position) {
		return this.hashCode();
	}

	@Override
	public boolean isEnabledAt(int position) {
		// Every row is disabled, whatever its position.
		return false;
	}

	@Override
	public SectionAdapter.ItemKind getItemKind(int position) {
		return SectionAdapter.ItemKind.CAPTION;
	}

}
