/*
 * Background task that fills the important section from the query engine's event cache rather than
 * the content provider. loadItems reads the important-count preference and fetches events from
 * today's Julian day to the same date one month ahead. When paging is on, it keeps at most that
 * many events. The counts left behind feed getMoreCount and isNonEmpty, and the completion and
 * cancel hooks forward to the optional ListAdapterListener.
 */
package app.recommend;

import android.content.Context;

import app.calendar.view2.EventItem;
import app.calendar.view2.EventListCache;
import app.astro.DateTimeUtil;
import app.paging2.ListAdapterListener;
import app.paging2.MoreEventListAdapter;
import app.prefs.GeneralPreferences;
import calendar.model.EventKind;
import types.CountLimit;

import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

class ImportantLoader extends MoreEventListAdapter.MoreItemLoadTask {
    final ImportantAdapter adapter;
    final ListAdapterListener listener;
    private boolean hasMore = false;
    private int totalCount = 0;
    private int invisibleCount = 0;
    ImportantLoader(ImportantAdapter adapter, Context context, MoreEventListAdapter a, boolean visible, boolean forceReload, ListAdapterListener l) {
        adapter.super(context, a, visible, forceReload);
        this.adapter = adapter;
        this.listener = l;
    }
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(this.listener != null) {
            listener.onAdapterChanged(getOwner());
        }
    }

    @Override
    protected Object getLock() {
        // The static key shared by every important-section loader.
        return ImportantAdapter.loaderKey;
    }

    @Override
    public EventKind getSettingType() {
        return EventKind.EVENT;
    }

    @Override
    public boolean isSettingRequired() {
        // This section never requires the setting.
        return false;
    }

    @Override
    public int getMoreCount() {
        return this.invisibleCount;
    }

    @Override
    public boolean isNonEmpty() {
        return this.hasMore;
    }

    @Override
    protected Set<EventItem> loadItems(Context context) {
        EventListCache cache = this.adapter.getConfig().getQueryEngine();
        Set<EventItem> items = new LinkedHashSet<>();
        // Reads the preference stored under the important count key.
        CountLimit limit = CountLimit.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_important_count"));
        // A zero count returns an empty set before any cache lookup, so all counts stay zero.
        if(limit.value() == 0) {
            return items;
        }
        Calendar future = Calendar.getInstance();
        // Calendar.add moves to the same day next month and clamps it when that month is shorter;
        // for example, 31 January becomes the last day of February.
        future.add(Calendar.MONTH, 1);

        // 今日から1か月後までのイベントを取得する
        Collection<EventItem> list = cache.getEventsBetween(DateTimeUtil.getTodayJulianDay(), DateTimeUtil.getJulianDayOfCalendar(future));
        // With limit 3 and 5 events, the first 3 are kept; on the fourth, hasMore is set and the
        // loop stops, so invisibleCount becomes 2.
        if(this.isMoreEnabled() && !CountLimit.ALL.equals(limit)) {
            for(EventItem item : list) {
                if(items.size() >= limit.value()) {
                    this.hasMore = true;
                    break;
                }
                items.add(item);
            }
        } else {
            // Paging is off or the limit is ALL, so every event is kept and hasMore stays false.
            items.addAll(list);
        }
        // Counts every event in the window, not only the kept ones.
        this.totalCount = list.size();

        this.invisibleCount = this.totalCount - items.size();
        return items;
    }
    @Override
    protected void onPostExecute(Set<EventItem> items) {
        super.onPostExecute(items);
        if(this.listener != null) {
            listener.onAdapterAttached(getOwner());
        }
    }

}
