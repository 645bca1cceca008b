/*
 * Inflates the weather row once in createView and stores its title TextView as the view's holder
 * tag. bindView reads that tag back to set the event's display title and the theme's title colour.
 */
package app.agenda;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.agenda.R;

import app.astro.EventDisplayUtils;
import app.event.recur.EventData;
import app.theme.CalendarColorSet;
import calendar2.CellRenderer;
import range.DateRange;

/**
 * Draws a weather row (item_list_weather): the event's display title in the theme title colour.
 */
public class WeatherItemRenderer implements CellRenderer.CellViewFactory {

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        View convertView = inflater.inflate(R.layout.item_list_weather, parent, false);
        convertView.setTag(R.id.vtag_view_holder, convertView.findViewById(R.id.title));
        return convertView;
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle attributes, EventData event, View convertView, CalendarColorSet colorSet, DateRange focusTimeRange) {
        // A focus range whose first bound is after its second is rejected, though the range is not
        // otherwise used here. A null range is accepted.
        if (focusTimeRange != null && focusTimeRange.first.longValue() > focusTimeRange.second.longValue()) {
            throw new IllegalArgumentException("Invalid focus time range.");
        }
        // The instanceof check skips binding for a view not made by createView, avoiding a
        // ClassCastException.
        if (convertView.getTag(R.id.vtag_view_holder) instanceof TextView) {
            TextView title = (TextView) convertView.getTag(R.id.vtag_view_holder);
            title.setText(EventDisplayUtils.getDisplayTitle(event, ""));
            title.setTextColor(colorSet.title_color);
        }
    }

    /**
     * No resources are held, so there is nothing to release.
     */
    @Override
    public void recycle() {
    }
}
