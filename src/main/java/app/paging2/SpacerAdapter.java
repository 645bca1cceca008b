/*
 * Supplies a one-item list whose only row is a full-width view of zero height, so it takes a place
 * among list sections without showing anything. The same empty view serves as the header, and the
 * row is disabled. The section and callback methods return fixed values or do nothing.
 */
package app.paging2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import app.recommend.ContentView;

import java.util.Arrays;

public class SpacerAdapter extends ListBaseAdapter<Integer> implements ContentView {

	public SpacerAdapter(Context context) {
		// The single element 0 only makes the count one; getView never reads it.
		super(context, Arrays.asList(0));
	}

	@Override
	public View getView(int postion, View view, ViewGroup parent) {
		View v = view;
		if (v == null) {
			v = new View(getContext());
		}
		// The layout params are set on every call, so a recycled view also ends up at zero height.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
		v.setLayoutParams(params);
		return v;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// A spacer stands alone in its list (the refill sub list): one section, an empty header, no
	// clicks to pass on.

	@Override
	public void onViewReady(View contentView) {
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	@Override
	public long getHeaderId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabledAt(int position) {
		// The spacer row cannot be clicked or selected.
		return false;
	}

	@Override
	public ItemKind getItemKind(int position) {
		return ItemKind.CUSTOM;
	}

	@Override
	public void onSectionScrolled(int section) {
	}

	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
}
