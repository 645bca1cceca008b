package search;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.calendar.view2.EventItem;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

/**
 * Lists the events found by the event search: the title, and below it the date and time span.
 */
public class SearchResultAdapter extends ListBaseAdapter<EventItem> {

	public SearchResultAdapter(Context context) {
		super(context);
	}

	public void clearItems() {
		clear();
	}

	public void addItems(List<EventItem> items) {
		addAll2(items);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: getInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		EventItem item = getItem(position);
		TextView title = (TextView) view.findViewById(android.R.id.text1);
		TextView when = (TextView) view.findViewById(android.R.id.text2);
		title.setText(item.event == null ? null : item.event.title);
		if (item.event != null && item.event.beginMillis != null && item.event.endMillis != null) {
			// An event without a time of its own (no begin minute) begins at midnight: its date only.
			int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
					| (item.event.allDay ? DateUtils.FORMAT_UTC : item.event.beginMinute == null ? 0 : DateUtils.FORMAT_SHOW_TIME);
			when.setText(DateUtils.formatDateRange(parent.getContext(), item.event.beginMillis,
					item.event.endMillis, flags));
		} else {
			when.setText(null);
		}
		return view;
	}
}
