/*
 * Picks a row layout and a binder for each event by its kind string. EventKindMapping maps the
 * kind to a ViewKind, and each ViewKind holds a layout id and one shared CellViewFactory.
 * getItemViewType, createView and bindView all resolve through the same lookup, so a row's type,
 * its created view and its binding agree. Kinds that match no constant fall back to EVENT, which
 * is shown as NORMAL.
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
import app.agenda.TopicItemRenderer;
import app.event.recur.EventData;
import app.theme.CalendarColorSet;

import calendar.model.EventKind;
import calendar2.CellRenderer;
import range.DateRange;

/**
 * 予定表示Adapter.
 */
public class EventAdapter implements CellRenderer {
    /**
     * イベント種別
     */
    private enum EventKindMapping {
        SCHEDULE(
                EventKind.SCHEDULE.value(),
                ViewKind.NORMAL
        ),
        TASK(
                EventKind.TASK.value(),
                ViewKind.NORMAL
        ),
        DIARY(
                EventKind.DIARY.value(),
                ViewKind.NORMAL
        ),
        TOPIC(
                EventKind.TOPIC.value(),
                ViewKind.TOPIC
        ),
        EVENT(
                EventKind.EVENT.value(),
                ViewKind.NORMAL
        ),
        BLANK(
                "",
                ViewKind.BLANK
        ),
        ;

        EventKindMapping(String kind, ViewKind viewType) {
            this.kind = kind;
            this.viewType = viewType;
        }

        /**
         * 種別キー
         */
        public final String kind;

        /**
         * 表示種別
         */
        public final ViewKind viewType;

        /**
         * A null kind, or one whose value matches no constant, maps to EVENT.
         */
        public static EventKindMapping valueOfKind(EventKind kind) {
            if(kind == null) {
                return EVENT;
            }
            for(EventKindMapping item : values()) {
                if(item.kind.equals(kind.value())) {
                    return item;
                }
            }
            return EVENT;
        }

        /**
         * Compares each constant's key with equals, so a null or unmatched string returns EVENT
         * rather than throwing.
         */
        public static EventKindMapping valueOfKind(String kind) {
            for(EventKindMapping item : values()) {
                if(item.kind.equals(kind)) {
                    return item;
                }
            }
            return EVENT;
        }
    }

    /**
     * Each constant holds one renderer instance created with the enum, so the same factory serves
     * every row of that type in every instance of this adapter.
     */
    private enum ViewKind {
        NORMAL(
                R.layout.item_list_item,
                new EventItemRenderer()),
        TOPIC(
                R.layout.item_list_item,
                new TopicItemRenderer()),
        BLANK(
                R.layout.item_list_blank,
                new BlankItemRenderer());

        ViewKind(int layoutId, CellViewFactory eventHelper) {
            this.layoutId = layoutId;
            this.eventHelper = eventHelper;
        }

        public final int layoutId;
        public final CellViewFactory eventHelper;
    }

    @Override
    public void clear() {
        // Four mappings share NORMAL, so its factory's recycle runs four times per clear, while
        // TOPIC and BLANK run once each.
        for (EventKindMapping eventType : EventKindMapping.values()) {
            eventType.viewType.eventHelper.recycle();
        }
    }

    @Override
    public void bindView(Context context, LayoutInflater inflater, Bundle arguments, EventData item, View cell, CalendarColorSet theme, DateRange dateRange) {
        EventKindMapping.valueOfKind(item.kind).viewType.eventHelper.bindView(context, inflater, arguments, item, cell, theme, dateRange);
    }

    @Override
    public int getItemViewType(EventData item) {
        // The ViewKind ordinal is the type id, so it falls in 0..getViewTypeCount()-1.
        return EventKindMapping.valueOfKind(item.kind).viewType.ordinal();
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, EventData item, ViewGroup parent) {
        return EventKindMapping.valueOfKind(item.kind).viewType.eventHelper.createView(context, inflater, parent);
    }

    @Override
    public int getViewTypeCount() {
        return ViewKind.values().length;
    }
}
