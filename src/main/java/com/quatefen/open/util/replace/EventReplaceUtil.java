/*
 * Holds, per calendar id, the title and location rewrite rules for that calendar's type, and
 * applies them to events, including dropping same-day events whose rewritten titles clash. One
 * shared instance builds its option map on construction by joining the calendars from
 * EventCalendarUtil with rules parsed from two raw JSON resources; reloadOptions rebuilds that map
 * and swaps it in whole. applyReplaceRules finds an event's option by calendarSyncId, rewrites
 * title and location, and may set a mark or icon. removeDuplicateEvents walks events in order and
 * asks isNotDuplicate, which itself rewrites the event, whether an earlier event of the same day
 * already has its title.
 */
package com.quatefen.open.util.replace;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.eventcalendar.EventCalendarItem;
import com.quatefen.open.eventcalendar.EventCalendarUtil;

import agreement.AppUtils;

import app.event.recur.EventData;

import calendar.model.MarkerShape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 予定置換ユーティリティクラス。
 */
public class EventReplaceUtil {

    /**
     * オプションカテゴリ毎オプション定義
     */
    private volatile HashMap<String, CalendarOption> optionsByCalendarId;

    /**
     * Shared instance, created lazily by getInstance under the class lock, which is the same lock
     * reloadOptions takes.
     */
    private static EventReplaceUtil instance;
    /**
     * Used only to read the raw rule resources; the shared instance keeps the context passed when
     * it was first created.
     */
    private Context context;
    private EventCalendarUtil calendarUtil;

    /**
     * {@link EventReplaceUtil} を生成しインスタンスを初期化する
     */
    public EventReplaceUtil(Context context) {
        this.context = context;
        this.optionsByCalendarId = new HashMap<String, CalendarOption>();
        this.calendarUtil = EventCalendarUtil.getInstance();
        // Must follow the calendarUtil assignment, since reloadOptions reads calendars through it.
        reloadOptions();
    }

    public static EventReplaceUtil getInstance(Context context) {
        synchronized (EventReplaceUtil.class) {
            // Checked and set inside the lock so concurrent first calls build one instance; later
            // calls ignore their context argument.
            if(instance == null){
                instance = new EventReplaceUtil(context);
            }
        }
        return instance;
    }

    /**
     * 重複っぽい予定を除去する.
     * 以下の条件に一致する場合には除去される
     * ・同じ日に初期表示されるべき予定
     * ・除去前に置換ルールが適用された上で、FIELD_TITLEが一致する。。
     * @see #isNotDuplicate(EventData, List)
     * @param events 対象リスト
     */
    public static void removeDuplicateEvents(Context context, Collection<EventData> events) {
        EventReplaceUtil eventReplaceUtil = EventReplaceUtil.getInstance(context);

        // Copying into an array first lets the loop remove items from events without iterating
        // over the collection it changes.
        int length = events.size();
        EventData[] array = new EventData[length];
        List<EventData> primary = new ArrayList<EventData>();
        events.toArray(array);
        for(int i = 0; i < length; i++) {
            EventData item = array[i];
            // Groups are runs of consecutive items with the same beginDay, so only events adjacent
            // in input order are compared, and a null beginDay on either side starts a new group.
            // Example: beginDays 10, 10, 11 give groups {first, second} and {third}.
            if(
                (primary.size() > 0) && ((item.beginDay == null) ||
                    (primary.get(0).beginDay == null) || (item.beginDay.intValue() != primary.get(0).beginDay.intValue()))
            ) {
                primary.clear();
            }
            // isNotDuplicate also rewrites item's title through the replace rules, so kept events
            // leave here with rewritten titles.
            if(! eventReplaceUtil.isNotDuplicate(item, primary)) {
                events.remove(item);
            }
            // Added even when removed, so later items of the same day are compared against it as
            // well.
            primary.add(item);
        }
    }

    /**
     * アイコン画像設定をイベントに適用する。
     * @param event 対象イベント
     * @param icon アイコン
     */
    public void applyIcon(EventData event, String icon) {
        if(TextUtils.isEmpty(icon)) return;
        event.iconId = icon;
    }

    /**
     * マーク設定をイベントに適用する。
     * @param event 対象イベント
     * @param mark マーク指定(shape|label|color/color/color)
     */
    public void applyMark(EventData event, String mark) {
        // A null or empty mark leaves the event untouched, including iconId.
        if(TextUtils.isEmpty(mark)) return;

        // マーク文字列のパース ////////////
        String repeatKey = null;
        String repeatEnd = null;
        String repeatNote = null;
        String repeatExtra = null;
        String repeatExtraTwo = null;
        try {
            // shape
            String[] markSpl = mark.split("\\|");
            // An empty first part selects ROUND_BOX; otherwise the part is resolved by
            // MarkerShape.valueOfSelf. String.split drops trailing empty parts, so "|" yields no
            // parts and markKind ends up null.
            repeatKey = markSpl.length > 0 ?
                    TextUtils.isEmpty(markSpl[0]) ? MarkerShape.ROUND_BOX.value() : MarkerShape.valueOfSelf(markSpl[0]).value() :
                    null;
            // label
            repeatEnd = markSpl.length > 1 ? markSpl[1] : null;
            // color
            if(markSpl.length > 2) {
                // Up to three slash-separated colors; an empty slot leaves the matching event
                // color field as it was.
                String[] markColorSpl = markSpl[2].split("/");
                if(markColorSpl.length > 0 && !TextUtils.isEmpty(markColorSpl[0])) {
                    // Color.parseColor returns a signed ARGB int, and %08x prints its 32 bits as
                    // eight hex digits, e.g. "#ff0000" becomes "ffff0000".
                    repeatNote = String.format("%08x", Color.parseColor(markColorSpl[0]));
                }
                if(markColorSpl.length > 1 && !TextUtils.isEmpty(markColorSpl[1])) {
                    repeatExtra = String.format("%08x", Color.parseColor(markColorSpl[1]));
                }
                if(markColorSpl.length > 2 && !TextUtils.isEmpty(markColorSpl[2])) {
                    repeatExtraTwo = String.format("%08x", Color.parseColor(markColorSpl[2]));
                }
            }
        }catch(Exception e){
            // A bad shape or color stops parsing there; values parsed before it are still applied
            // below.
            e.printStackTrace();
        }

        // 指定マークをイベントに適用 ////////////
        event.markKind = repeatKey;
        event.markName = repeatEnd;
        if(repeatNote != null) event.markColorRed = repeatNote;
        if(repeatExtra != null) event.markColorGreen = repeatExtra;
        if(repeatExtraTwo != null) event.markColorBlue = repeatExtraTwo;
        // Marking always enables mark colors and then clears iconId, so an icon must be applied
        // after the mark to survive.
        event.markColorEnabled = true;

        // originは削除
        event.iconId = null;
    }

    /*
     * ローカルデータから置換設定をロードします。
     */
    public List<LocationReplaceItem> loadLocationItems(boolean addDefault) {
        // ローカルデータから読み込み
        String data = AppUtils.readRawResourceText(context, R.raw.replace_location);
        // Falls back to an empty list when the resource is empty or parsing fails; a parsed set
        // with no list yields null instead.
        List<LocationReplaceItem> result = new ArrayList<LocationReplaceItem>();
        try {
            if (!TextUtils.isEmpty(data)) {
                LocationReplaceItemSet set = LocationReplaceItemSet.parse(data);
                result = set.list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
     * ローカルデータから置換設定をロードします。
     */
    public List<TitleReplaceItem> loadTitleItems(boolean addDefault) {
        // ローカルデータから読み込み
        String data = AppUtils.readRawResourceText(context, R.raw.replace_title);
        // Same fallback rules as loadLocationItems, applied to the title rule resource.
        List<TitleReplaceItem> result = new ArrayList<TitleReplaceItem>();
        try {
            if (!TextUtils.isEmpty(data)) {
                TitleReplaceItemSet set = TitleReplaceItemSet.parse(data);
                result = set.list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // 指定されたカレンダーIDの置換設定を取得
    public CalendarOption getOption(String calendarId){
        // Returns null for a null or empty id and for ids not in the current option map.
        if(TextUtils.isEmpty(calendarId)) return null;
        if(optionsByCalendarId.containsKey(calendarId))return optionsByCalendarId.get(calendarId);
        return null;
    }

    // イベントのカレンダーのプロバイダを取得
    public String getCalendarProvider(EventData event){
        CalendarOption option = getOption(event.calendarSyncId);
        if(option != null && option.calendar != null &&
                !TextUtils.isEmpty(option.calendar.provider)){
            return option.calendar.provider;
        }
        // Returns an empty string, not null, when the calendar has no option or no provider.
        return "";
    }

    /**
     * オプション一覧を再読み込み
     */
    public void reloadOptions() {
        // Shares the class lock with getInstance, so two reloads never interleave.
        synchronized (EventReplaceUtil.class) {
            HashMap<String, CalendarOption> loadedOptions = new HashMap<String, CalendarOption>();

            // Both rule resources are read and parsed again on every reload.
            List<EventCalendarItem> calendars = calendarUtil.getEventCalendarItems();
            List<TitleReplaceItem> titles = getTitleReplaceItems();
            List<LocationReplaceItem> locations = getLocationReplaceItems();

            if (calendars != null && calendars.size() > 0) {
                for (EventCalendarItem calendarItem : calendars) {
                    // Calendars with an empty id are skipped, and a repeated id keeps the first
                    // calendar seen.
                    if(TextUtils.isEmpty(calendarItem.id) ||
                            loadedOptions.get(calendarItem.id) != null) continue;

                    CalendarOption option = new CalendarOption();
                    option.calendar = calendarItem;
                    // In a built option, type is never null; an absent calendar type becomes an
                    // empty string.
                    option.type = calendarItem.type != null ? calendarItem.type : "";

                    // TITLEとロケーションのリストからタイプの一致するものだけ抜き出し.
                    option.replaceItems = new ArrayList<TitleReplaceItem>();
                    option.replaceLocationItems = new ArrayList<LocationReplaceItem>();
                    // With no calendar type, no rules are attached, so the option exists but
                    // rewrites nothing.
                    if (!TextUtils.isEmpty(calendarItem.type)) {
                        if (titles != null && titles.size() > 0) {
                            for (TitleReplaceItem item : titles) {
                                if (calendarItem.type.equals(item.type)) {
                                    option.replaceItems.add(item);
                                }
                            }
                        }
                        if (locations != null && locations.size() > 0) {
                            for (LocationReplaceItem item : locations) {
                                if (calendarItem.type.equals(item.type)) {
                                    option.replaceLocationItems.add(item);
                                }
                            }
                        }
                    }
                    loadedOptions.put(calendarItem.id, option);
                }
            }
            // The new map is built aside and published with one volatile write, so readers see
            // either the old map or the complete new one.
            this.optionsByCalendarId = loadedOptions;
        }
    }

    /**
     * 置換ルールに基づいて予定項目の値を一部加工する.
     */
    public void applyReplaceRules(EventData event) {
        // Events whose calendarSyncId has no option are left unchanged.
        CalendarOption option = getOption(event.calendarSyncId);
        if(option == null) return;

        try {
            // FIELD NOTE
            // 置換ルールに合致する文字列があれば置換する.
            if(!TextUtils.isEmpty(event.title) &&
                    option.replaceItems != null){
                String text = event.title;
                // Matching runs on the title with the calendar keyword removed, but replacement
                // edits event.title itself, so that keyword stays in the result.
                if(option.calendar != null && !TextUtils.isEmpty(option.calendar.keyword)){
                    text = text.replace(option.calendar.keyword, "");
                }
                for(TitleReplaceItem item : option.replaceItems){
                    if(TextUtils.isEmpty(item.keyword))continue;
                    // text is never updated, so every rule matches against the same stripped title
                    // even after earlier rules changed event.title.
                    if(text.contains(item.keyword)) {
                        // Mark before icon matters: applyMark clears iconId, so an icon from the
                        // same rule survives.
                        if(!TextUtils.isEmpty(item.mark)) {
                            applyMark(event, item.mark);
                        }
                        if(!TextUtils.isEmpty(item.icon)) {
                            applyIcon(event, item.icon);
                        }
                        if(!TextUtils.isEmpty(item.text)) {
                            // Replaces every occurrence, e.g. keyword "vs" with text "-" turns "A
                            // vs B" into "A - B".
                            event.title = event.title.replace(item.keyword, item.text);
                        }
                    }
                }
            }

            // FIELD REMINDERMETHOD
            if(!TextUtils.isEmpty(event.location) &&
                    option.replaceLocationItems != null) {
                for(LocationReplaceItem item : option.replaceLocationItems){
                    if(TextUtils.isEmpty(item.keyword))continue;
                    // Unlike title rules, each location rule sees the result of earlier ones, and
                    // a rule with empty text is skipped rather than deleting its keyword.
                    if(event.location.contains(item.keyword) &&
                            !TextUtils.isEmpty(item.text)) {
                        event.location = event.location.replace(item.keyword, item.text);
                    }
                }
            }
        }
        catch(Exception e){
            // Any failure keeps whatever changes were made before it.
            e.printStackTrace();
        }
    }

    /**
     * checks whether there is same title event in the list
     * or not.
     */
    public boolean isNotDuplicate(EventData check, List<EventData> primary) {

        // オプションが取得できなければ重複除去をしない.
        CalendarOption option = getOption(check.calendarSyncId);
        // Events without an option are always kept.
        if (option == null) return true;

        String title = check.title;
        try {
            //カテゴリ毎の重複除去ロジック.
            if (!TextUtils.isEmpty(title)) {

                // For these two types the title is cut at the first ideographic space (U+3000)
                // unless it is the first character, e.g. A, U+3000, B becomes A.
                if (option.calendar.type != null && option.calendar.type.equals("npb")) {
                    if (title.indexOf("\u3000") > 0) {
                        title = title.substring(0, title.indexOf("\u3000"));
                    }
                } else if (option.calendar.type != null && option.calendar.type.equals("jleague")) {
                    if (title.indexOf("\u3000") > 0) {
                        title = title.substring(0, title.indexOf("\u3000"));
                    }
                }

                // Writes the trimmed title back before rewriting, so both this comparison and the
                // caller see the processed title.
                check.title = title;
                applyReplaceRules(check);

                if ((primary != null) && (primary.size() > 0)) {
                    for (EventData pr : primary) {
                        // Exact, case-sensitive match against titles that were already processed
                        // when those events were checked.
                        if (check.title.equals(pr.title)) return false;
                    }
                }
            }
        }
        catch(Exception e){
            // Failures, such as an option whose calendar is null, fall through to keeping the
            // event.
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Reads and parses the raw resource on each call.
     */
    public List<LocationReplaceItem> getLocationReplaceItems() {
        return loadLocationItems(false);
    }

    public List<TitleReplaceItem> getTitleReplaceItems() {
        return loadTitleItems(false);
    }

    /**
     * Per-calendar bundle built by reloadOptions: the calendar, its type, and the title and
     * location rules whose type equals it.
     */
    public static class CalendarOption {
        public String type;
        public EventCalendarItem calendar;
        public List<TitleReplaceItem> replaceItems;
        public List<LocationReplaceItem> replaceLocationItems;
    }
}
