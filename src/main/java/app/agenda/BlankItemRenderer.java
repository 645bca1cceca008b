/*
 * Renders a placeholder list cell that shows a half-transparent "+" in the theme's title color.
 * createView inflates the blank layout, lets createHolder and bindHolder build and fill a holder
 * in that order, and stores the holder under a view tag; bindView later reads it back from that
 * tag.
 */
package app.agenda;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.agenda.R;

import app.event.recur.EventData;
import app.theme.CalendarColorSet;
import app.astro.CalendarColors;
import calendar2.CellRenderer;
import range.DateRange;

/**
 * リストアイテムの描画を行います。
 */
public class BlankItemRenderer implements CellRenderer.CellViewFactory {

    /**
     * Caches the label lookup so binding a reused view does not search the view tree again.
     */
    protected class BlankViewHolder {
        TextView label;
    }

    protected BlankViewHolder createHolder() {
        return new BlankViewHolder();
    }

    protected void bindHolder(View convertView, BlankViewHolder viewHolder) {
        viewHolder.label = (TextView) convertView.findViewById(R.id.text);
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        View convertView = inflater.inflate(R.layout.item_list_blank, parent, false);

        BlankViewHolder viewHolder = createHolder();
        bindHolder(convertView, viewHolder);

        // bindView reads the holder back from this same tag key, so the two keys must stay in
        // step.
        convertView.setTag(R.id.vtag_view_holder, viewHolder);
        return convertView;
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle attributes, EventData event, View convertView, CalendarColorSet colorSet, DateRange focusTimeRange) {
        // A null range is allowed; only a range whose first value is after its second is rejected.
        if (focusTimeRange != null && focusTimeRange.first.longValue() > focusTimeRange.second.longValue()) {
            throw new IllegalArgumentException("Invalid focus time range.");
        }

        BlankViewHolder viewHolder = null;
        // The instanceof check lets a view without this holder pass through unchanged instead of
        // failing on a cast.
        if (convertView.getTag(R.id.vtag_view_holder) instanceof BlankViewHolder) {
            viewHolder = (BlankViewHolder) convertView.getTag(R.id.vtag_view_holder);
        }
        if (viewHolder != null && viewHolder.label != null) {
            viewHolder.label.setText("+");
            // An alpha of 128 out of 255 draws the "+" at about half opacity.
            viewHolder.label.setTextColor(CalendarColors.withAlpha(colorSet.title_color, 128));
        }
    }

    /**
     * Nothing is cached per renderer here, so there is nothing to reset.
     */
    @Override
    public void recycle() {

    }
}
