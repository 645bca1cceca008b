/*
 * Fills the platform's two-line list rows with reminder events, writing each event's title and
 * then its abbreviated start date and time.
 */
package adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.calendar.view2.EventItem;

/**
 * Rows of the reminder screen: the event title, then its start time.
 */
public class AlertAdapter extends ArrayAdapter<EventItem> {

    public AlertAdapter(Context context) {
        // The superclass fills text1 from the item's own text, but getView then replaces it with
        // the event title.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        EventItem item = getItem(position);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView time = (TextView) view.findViewById(android.R.id.text2);
        // An item with no event leaves both lines blank instead of throwing, and a null begin time
        // likewise leaves the second line empty.
        title.setText(item.event == null ? null : item.event.title);
        Long begin = item.event == null ? null : item.event.beginMillis;
        time.setText(begin == null ? null : DateUtils.formatDateTime(getContext(), begin,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
        return view;
    }
}
