package app.paging2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import java.util.Arrays;

/**
 * One zero-height, full-width row. The backing list holds a single item, 0, so exactly one spacer
 * is shown.
 */
public class SpacerAdapter extends ListBaseAdapter<Integer> {

	public SpacerAdapter(Context context) {
		super(context, Arrays.asList(0));
	}

	@Override
	public View getView(int postion, View view, ViewGroup parent) {
		View v = view;
		if (v == null) {
			v = new View(getContext());
		}
		// Params are set on every call, so a recycled view also ends up at zero height.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
		v.setLayoutParams(params);
		return v;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
