/*
 * Chooses a row layout and a binder for each event. Tasks get their own binder, schedules from the
 * weather source get a weather layout, and rows with rowId -2 are blank. resolveViewType is the
 * single decision used by getItemViewType, createView and bindView. Each EventViewType constant
 * holds one shared CellViewFactory, and clear recycles every one of them.
 */
package app.eventview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.agenda.R;

import app.agenda.BlankItemRenderer;
import app.agenda.EventItemRenderer;
import app.agenda.TaskItemRenderer;
import app.agenda.TopicItemRenderer;
import app.agenda.WeatherItemRenderer;
import app.event.recur.EventData;
import app.theme.CalendarColorSet;

import calendar.model.EventKind;
import calendar.model.EventSource;
import calendar2.CellRenderer;
import range.DateRange;

/**
 * 予定表示Adapter.
 */
public class WeatherAwareEventAdapter implements CellRenderer {
    /**
     * 予定表示種別
     */
    private enum EventViewType {
        NORMAL(
                R.layout.item_list_item,
                new EventItemRenderer()),
        /**
         * TASK uses the same list layout as NORMAL but its own binder, while WEATHER has a layout
         * of its own.
         */
        TASK(
                R.layout.item_list_item,
                new TaskItemRenderer()),
        TOPIC(
                R.layout.item_list_item,
                new TopicItemRenderer()),
        WEATHER(
                R.layout.item_list_weather,
                new WeatherItemRenderer()),
        BLANK(
                R.layout.item_list_blank,
                new BlankItemRenderer());

        EventViewType(int layoutId, CellViewFactory eventHelper) {
            this.layoutId = layoutId;
            this.eventHelper = eventHelper;
        }

        public final int layoutId;
        public final CellViewFactory eventHelper;
    }

    /**
     * Order matters: a kind that EventKind.valueOfSelf leaves null is treated as EVENT, and then
     * the rowId check wins over any kind, so a -2 row is blank even for a task.
     */
    private EventViewType resolveViewType(EventData item) {
        EventKind eventKind = EventKind.valueOfSelf(item.kind);
        if (eventKind == null) {
            eventKind = EventKind.EVENT;
        }
        // rowIdが-2の場合は空行
        if (item.rowId != null && item.rowId == -2L) {
            return EventViewType.BLANK;
        }
        switch(eventKind) {
            case SCHEDULE:
                // For schedules, the title is looked up as an event source; only QUATEFEN_WEATHER
                // rows get the weather layout.
                EventSource eventSource = EventSource.valueOfSelf(item.type);
                // Any other source, including an unresolved null one, gives NORMAL.
                if (! EventSource.QUATEFEN_WEATHER.equals(eventSource)) {
                    return EventViewType.NORMAL;
                }
                return EventViewType.WEATHER;
            case TASK:
                return EventViewType.TASK;
            case EVENT:
                return EventViewType.NORMAL;
            case TOPIC:
                return EventViewType.TOPIC;
            case DIARY:
                return EventViewType.NORMAL;
            default:
                // Kinds without a case above throw here, which fails the type lookup, the view
                // creation or the bind for that row.
                throw new IllegalArgumentException(String.format("Unknow event. (kind=%s, type=%s)", item.kind, item.type));
        }
    }

    @Override
    public void clear() {
        // Each constant is visited once, so every factory is recycled exactly once per clear.
        for (EventViewType eventType : EventViewType.values()) {
            eventType.eventHelper.recycle();
        }
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle arguments, EventData item, View cell, CalendarColorSet theme, DateRange dateRange) {
        resolveViewType(item).eventHelper.bindView(context, inflater, arguments, item, cell, theme, dateRange);
    }

    @Override
    public int getItemViewType(EventData item) {
        // The ordinal ranges over five types, 0 to 4, matching getViewTypeCount.
        return resolveViewType(item).ordinal();
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, EventData item, ViewGroup parent) {
        return resolveViewType(item).eventHelper.createView(context, inflater, parent);
    }

    @Override
    public int getViewTypeCount() {
        return EventViewType.values().length;
    }
}
