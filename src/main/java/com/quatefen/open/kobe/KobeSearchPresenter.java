/*
 * Drives a search screen by building a KobeSearchCondition from the constructor settings, copying
 * each user edit into that condition, pushing it to the view and running the query off the main
 * thread. Most user callbacks change the shared condition field, call applyCondition on the view,
 * then cancel any running SearchTask before starting a new one, so a superseded task does not
 * deliver its results. SearchTask reads the selected items from the condition, sends analytics
 * events, asks the EventSearchSource for matching events and hands the wrapped results to the view
 * on the main thread. onSearchRequested rebuilds the condition but starts no search itself.
 */
package com.quatefen.open.kobe;

import android.os.AsyncTask;
import android.util.Pair;

import app.analytics.FirebaseTracker;
import app.util.CompareUtils;
import app.calendar.view2.EventItem;
import app.event.recur.EventData;
import search.EventSearchSource;
import search.KobeSearchContract;
import search.KobeSearchView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

class KobeSearchPresenter implements KobeSearchContract {

    private KobeSearchView view;
    private EventSearchSource repository;
    private final String tag;
    private final String area;
    private final String[] genres;
    private final String[] tags;
    private final String[] keywords;
    private final boolean filterEnabled;
    /**
     * Latest search task. startSearch replaces it and cancelSearch checks it, which is why callers
     * cancel before starting a new one.
     */
    private SearchTask task;
    /**
     * Each SearchTask shares this object by reference, so the background query reads whatever it
     * holds when it runs. onConditionChanged swaps in a new instance.
     */
    private KobeSearchCondition condition;


    /**
     * The arrays are stored as given and iterated later, so a null tags or keywords array makes
     * onSearchRequested throw. The initial condition stays empty until onSearchRequested fills it.
     */
    public KobeSearchPresenter(KobeSearchView view, EventSearchSource repository, String tag, String area, String[] genres, String[] tags, String[] keywords, boolean filterEnabled) {
        this.view = view;
        this.repository = repository;
        this.tag = tag;
        this.area = area;
        this.genres = genres;
        this.tags = tags;
        this.keywords = keywords;
        this.filterEnabled = filterEnabled;
        this.condition = new KobeSearchCondition();
    }

    /**
     * Adds each entry of the tags array to the condition as a subject tag, in array order.
     */
    private void addGenres(KobeSearchCondition condition) {
        for (String tag : tags) {
            condition.addSubjectTag(tag);
        }
    }

    /**
     * Adds three fixed date items and then selects the one containing today.
     */
    private void setDateRange(KobeSearchCondition condition) {
        // A new GregorianCalendar starts at the current time. Each set call rewrites the date and
        // time down to the second, but the milliseconds are left as they were.
        Calendar calendar = new GregorianCalendar();
        calendar.set(2019, Calendar.APRIL, 27, 0, 0, 0);
        // Without this clear, the stored instants would carry the milliseconds of the moment the
        // calendar was created.
        calendar.set(Calendar.MILLISECOND, 0);
        condition.addDateItem(calendar, area);
        calendar.set(2019, Calendar.APRIL, 28, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        condition.addDateItem(calendar, area);
        calendar.set(2019, Calendar.APRIL, 29, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        condition.addDateItem(calendar, area);
        // Rebuilds today's midnight in the device time zone, so selectDateContaining receives the
        // start instant of the current day.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        condition.selectDateContaining(calendar.getTimeInMillis());


    }

    /**
     * Each keyword becomes a person tag, in array order.
     */
    private void addKeywords(KobeSearchCondition condition) {
        for (String keyword : keywords) {
            condition.addPersonTag(keyword);
        }
    }

    @Override
    public void onConditionChanged(KobeSearchCondition condition) {
        // Replaces the shared condition without starting a search. The next search uses this
        // instance.
        this.condition = condition;
        view.restoreCondition(condition);
    }

    @Override
    public void cancelSearch() {
        // Only a task that has not finished is cancelled. cancel(true) may interrupt the
        // background thread, and a cancelled AsyncTask calls onCancelled instead of onPostExecute,
        // so its results never reach the view.
        if (this.task != null && this.task.getStatus() != AsyncTask.Status.FINISHED) {
            this.task.cancel(true);
        }
    }

    @Override
    public void onKeywordChanged(int type, String keyword) {
        boolean changed = false;
        // Sets the same keyword on every item of the group. The cast requires the group to hold
        // only keyword items; any other item throws ClassCastException.
        for (KobeSearchConditionItem item : condition.getItemsArray(type)) {
            KeywordKobeSearchConditionItem keywordItem = (KeywordKobeSearchConditionItem) item;
            changed = !CompareUtils.equalsOrBothEmpty(keywordItem.getKeyword(), keyword);
            keywordItem.setKeyword(keyword);
        }

        // Requerying happens only when the comparison reports a change, so entering the same text
        // again does not restart the search.
        if (changed) {
            this.view.applyCondition(this.condition);
            cancelSearch();
            startSearch(this.condition);
        }
    }

    @Override
    public void onSearchRequested() {
        // Cancels first so that a running search cannot deliver results while the condition is
        // being rebuilt. The calls that follow fix the order in which items are added: dates,
        // subject tags, person tags, then the default keyword item.
        cancelSearch();
        this.condition.clear();
        setDateRange(this.condition);
        addGenres(this.condition);
        addKeywords(this.condition);
        applyDefaults(this.condition);
        // Match-all is reset to the constructor flag on each request, which discards any toggle
        // made since.
        this.condition.setMatchAll(filterEnabled);
        this.view.restoreCondition(this.condition);
    }

    @Override
    public void onItemSelected(int type, KobeSearchConditionItem item) {
        // Marks exactly the items equal to item as selected and clears the rest, so choosing
        // another item switches the selection. Every item in the group must be a
        // TabKobeSearchConditionItem.
        for (KobeSearchConditionItem i : condition.getItemsArray(type)) {
            TabKobeSearchConditionItem tabItem = (TabKobeSearchConditionItem) i;
            tabItem.setSelected(tabItem.equals(item));
        }
        this.view.applyCondition(this.condition);
        cancelSearch();
        startSearch(this.condition);
    }

    @Override
    public void onItemRemoved(int type) {
        // For a group that SearchTask reads by selection, its lookup then returns null and the
        // query runs without that filter.
        this.condition.deselectAll(type);
        this.view.applyCondition(this.condition);
        cancelSearch();
        startSearch(this.condition);
    }

    @Override
    public void startSearch(KobeSearchCondition condition) {
        // Does not cancel the previous task. The callers in this class call cancelSearch first;
        // otherwise the older task would still post its results.
        this.task = new SearchTask(this.view, this.repository, this.genres, condition);
        this.task.execute();
    }

    @Override
    public void onFilterToggled(boolean filterEnabled) {
        // Compared before setMatchAll, because afterwards the two values would always match. Only
        // the search is rerun here; the view is not re-applied.
        boolean changed = this.condition.isMatchAll() != filterEnabled;
        this.condition.setMatchAll(filterEnabled);

        if (changed) {
            cancelSearch();
            startSearch(condition);
        }
    }

    private void applyDefaults(KobeSearchCondition condition) {
        condition.addDefaultKeywordItem();
    }

    @Override
    public void onStop() {
        cancelSearch();
    }

    @Override
    public void onOpenSettings() {
        this.view.onBackPressed();
    }

    @Override
    public void onResultSelected(int position, EventItem item) {
        this.view.openEventDetail(position, item);
    }

    @Override
    public void onTagClicked() {
        this.view.showMessage(this.tag);
    }

    /**
     * Static, so it holds no reference to the presenter, only the view, source, genres and
     * condition it was given.
     */
    private static class SearchTask extends AsyncTask<Void, Void, List<EventItem>> {

        private final KobeSearchView view;
        private final EventSearchSource repository;
        private final String[] genres;
        private final KobeSearchCondition condition;

        public SearchTask(KobeSearchView view, EventSearchSource repository, String[] genres, KobeSearchCondition condition) {
            this.view = view;
            this.repository = repository;
            this.genres = genres;
            this.condition = condition;
        }

        private TagKobeSearchConditionItem findTagItem() {
            // Returns the first selected item of group 2, cast to a tag item, or null when nothing
            // in that group is selected. Any further selected items are ignored.
            List<KobeSearchConditionItem> items = condition.getSelectedItems(2);
            return items.size() == 0 ? null : (TagKobeSearchConditionItem) items.get(0);
        }

        private DateKobeSearchConditionItem findDateItem() {
            List<KobeSearchConditionItem> items = condition.getSelectedItems(1);
            return items.size() == 0 ? null : (DateKobeSearchConditionItem) items.get(0);
        }

        private TagKobeSearchConditionItem findGenreItem() {
            List<KobeSearchConditionItem> items = condition.getSelectedItems(3);
            return items.size() == 0 ? null : (TagKobeSearchConditionItem) items.get(0);
        }

        private KeywordKobeSearchConditionItem findKeywordItem() {
            // Unlike the other lookups, this takes the first item whether or not it is selected.
            // It returns null only when the group is empty.
            KobeSearchConditionItem[] items = condition.getItemsArray(4);
            return items.length == 0 ? null : (KeywordKobeSearchConditionItem) items[0];
        }

        @Override
        protected List<EventItem> doInBackground(Void... voids) {
            // Results start as an empty list. An exception below is printed and the list, possibly
            // partial, is still returned to onPostExecute.
            List<EventItem> results = new ArrayList<>();
            try {
                DateKobeSearchConditionItem dateItem = findDateItem();
                TagKobeSearchConditionItem tagItem = findTagItem();
                TagKobeSearchConditionItem genreItem = findGenreItem();
                KeywordKobeSearchConditionItem keywordItem = findKeywordItem();
                // A null date item leaves dateRange null. The analytics event records that as ALL,
                // and the null is passed on to the search unchanged.
                Pair<Long, Long> dateRange = dateItem == null ? null : Pair.create(dateItem.getStartMillis(), dateItem.getEndMillis());
                String tag = tagItem == null ? null : tagItem.getTag();
                String genre = genreItem == null ? null : genreItem.getTag();
                String keyword = keywordItem == null ? null : keywordItem.getKeyword();
                // The pattern formats the start millis as a four-digit year, two-digit month and
                // two-digit day with no separators, giving eight digits. Locale.US keeps the
                // digits ASCII.
                FirebaseTracker.newEvent("kobe078_search_date").putParam("date", dateRange == null ? "ALL" : String.format(Locale.US, "%1$tY%1$tm%1$td", dateRange.first)).send();
                FirebaseTracker.newEvent("kobe078_search_area").putParam("area", tag == null ? "ALL" : tag).send();
                FirebaseTracker.newEvent("kobe078_search_genre").putParam("genre", genre == null ? "ALL" : genre).send();
                // Unlike the three events above, no ALL is substituted here, so keyword may be
                // sent as null.
                FirebaseTracker.newEvent("kobe078_search_title").putParam("title", keyword).send();
                // isMatchAll is read when the task runs, not when the task was created, because
                // the presenter shares this condition object.
                for (EventData event : this.repository.search(dateRange, tag, genre, keyword, condition.isMatchAll(), this.genres)) {
                    results.add(new EventItem(event));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<EventItem> eventItems) {
            super.onPostExecute(eventItems);
            // Runs on the main thread, and only for tasks that were not cancelled, so the view
            // sees only the results of the latest search.
            this.view.showSearchResults(eventItems);
        }
    }
}
