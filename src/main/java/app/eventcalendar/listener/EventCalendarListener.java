package app.eventcalendar.listener;

import com.quatefen.open.eventcalendar.EventCalendarItem;

/**
 * EventCalendar用のUIコールバック.
 */
public interface EventCalendarListener {
    /**
     * アイテム選択時コールバック.
     * @param item 選択アイテム
     */
    void onItemSelected(EventCalendarItem item);

    /**
     * アイテム変化時コールバック.
     * @param item 変化対象
     */
    void onItemChanged(EventCalendarItem item);

    /**
     * リフレッシュ.
     */
    void onRefresh();
}
