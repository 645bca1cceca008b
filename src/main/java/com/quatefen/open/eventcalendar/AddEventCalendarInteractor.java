/*
 * Loads the event calendar catalogue for the add-calendar screen and reports each result to the
 * output port returned by getValue(). Loads run on an AsyncTask built from createLoader, which
 * filters by search words and sets each kept item's downloaded flag. The fields progressVisible,
 * addType, addedIds and loadTask carry state between calls. loadCalendarsByType sets addType
 * before any search, and searchCalendars reads that field. Each new load cancels the previous task
 * first, so only the latest request reaches showItems.
 */
package com.quatefen.open.eventcalendar;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.ResultHolder;
import com.quatefen.open.eventcalendar.AddEventCalendarUseCase.AddEventCalendarInputPort;
import com.quatefen.open.eventcalendar.AddEventCalendarUseCase.AddEventCalendarOutputPort;
import com.quatefen.sdk_db.QuatefenContract;

import agreement.AppUtils;
import agreement.Consumer;
import agreement.Supplier;
import agreement.Transform;

import app.analytics.FirebaseTracker;

import app.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class AddEventCalendarInteractor extends ResultHolder<AddEventCalendarInputPort, AddEventCalendarOutputPort> implements AddEventCalendarInputPort {
    private boolean progressVisible = false;
    /**
     * Collects the syncId of every calendar registered through this instance; each completion
     * passes a fresh copy, so later additions never change a list the output already holds.
     */
    private final List<String> addedIds = new ArrayList<>();
    /**
     * Read by searchCalendars through createLoader, so a search runs with the type last set by
     * loadCalendarsByType.
     */
    private int addType = AddEventCalendarUseCase.ADD_TYPE_CALENDAR;

    /**
     * コンストラクタ
     */
    public AddEventCalendarInteractor(AddEventCalendarOutputPort value) {
        super(value);
    }

    /**
     * The most recent load; kept so cancelTask can stop it before a replacement starts. Only
     * searchCalendars clears it on completion, and a finished task already makes cancelTask return
     * false.
     */
    private AsyncTask loadTask;

    /**
     * Returns true only when a task exists, has not finished and has not yet been cancelled;
     * cancel(true) also interrupts its background thread.
     */
    private boolean cancelTask() {
        AsyncTask task = this.loadTask;
        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
            task.cancel(true);
            return true;
        }
        return false;
    }

    @Override
    public void addCalendar(EventCalendarItem calendarItem) {
        // The downloaded flag was set by createLoader when the list was built, so it chooses which
        // dialog the output shows.
        if(calendarItem.downloaded) {
            getValue().showDownloaded(calendarItem);
        } else {
            getValue().showNotDownloaded(calendarItem);
        }
    }

    @Override
    public void registerCalendar(EventCalendarItem calendarItem) {
        // 追加ログの送信
        FirebaseTracker.getInstance().sendLogEventWithParam("event_calendar", "pfpubcalendar_add", "calendar_id", calendarItem.id);

        EventCalendarUtil.getInstance().registerCalendarAsync(calendarItem, new EventCalendarUtil.RegisterEventCalendarListener() {
            @Override
            public void onRegisterComplete(QuatefenContract.Calendar calendar) {
                // Runs once per completed registration, so the list grows by one syncId each time
                // and the whole list is reported again.
                addedIds.add(calendar.syncId);
                getValue().onCalendarsAdded(new ArrayList<>(addedIds));
            }

            @Override
            public void onRegisterStart(EventCalendarItem calendarItem) {
                getValue().onCalendarRegistered(calendarItem);
            }

            @Override
            public void onRegisterProgress(Integer totalSuccessCount) {
                getValue().showRegisterError(totalSuccessCount);
            }

        });
    }

    @Override
    public void refreshView() {
        if(this.progressVisible) {
            getValue().showProgress();
        } else {
            getValue().showList();
        }
    }

    @Override
    public void loadCalendarsByType(int type) {
        this.addType = type;
        final int titleResId;
        final String searchWord;
        // Only the title depends on this switch; an unknown type gets the recommend title but is
        // still stored in addType as given.
        switch (type) {
            case AddEventCalendarUseCase.ADD_TYPE_QR:
                titleResId = R.string.qr_code;
                break;
            case AddEventCalendarUseCase.ADD_TYPE_MAIN:
                titleResId = R.string.recommend;
                break;
            case AddEventCalendarUseCase.ADD_TYPE_MODE:
                titleResId = R.string.mode;
                break;
            case AddEventCalendarUseCase.ADD_TYPE_CALENDAR:
                titleResId = R.string.calendar;
                break;
            case AddEventCalendarUseCase.ADD_TYPE_SEARCH:
                titleResId = R.string.search;
                break;
            default:
                titleResId = R.string.recommend;
        }
        // Only the search type restores the last word saved by searchCalendars; other types load
        // with a null word, which makes the loader return the whole catalogue.
        if(type == AddEventCalendarUseCase.ADD_TYPE_SEARCH) {
            searchWord = PrefUtils.getStringPrefOrDefault(QuatefenApplication.getInstance(), "com.quatefen.open.daylist_search_word", null);
        } else {
            searchWord = null;
        }
        // 表示切替
        AddEventCalendarOutputPort output = getValue();
        // Search mode pushes the restored word into the view; other modes show progress only if
        // setProgressVisible(true) was called earlier.
        if(type == AddEventCalendarUseCase.ADD_TYPE_SEARCH) {
            output.setSearchWord(searchWord);
        } else {
            if(this.progressVisible) {
                output.showProgress();
            }
        }
        output.setAddType(type);
        output.setTitle(QuatefenApplication.getInstance().getString(titleResId));
        // 読み込み
        cancelTask();
        final String word = searchWord;
        this.loadTask = new AsyncTask<Void, Void, List<EventCalendarItem>>() {
            @Override
            protected List<EventCalendarItem> doInBackground(Void... params) {
                return createLoader(addType, word).get();
            }

            @Override
            protected void onPostExecute(List<EventCalendarItem> eventCalendarItems) {
                super.onPostExecute(eventCalendarItems);
                getValue().showItems(eventCalendarItems);
            }
        }.execute();
    }

    @Override
    public void searchCalendars(final String word) {
        cancelTask();
        this.loadTask = new AsyncTask<Void, Void, List<EventCalendarItem>>() {
            @Override
            protected List<EventCalendarItem> doInBackground(Void... params) {
                // Saving the word here lets loadCalendarsByType(ADD_TYPE_SEARCH) restore it the
                // next time search is opened.
                PrefUtils.putStringPref(QuatefenApplication.getInstance(), "com.quatefen.open.daylist_search_word", word);
                return createLoader(addType, word).get();
            }

            @Override
            protected void onPostExecute(List<EventCalendarItem> eventCalendarItems) {
                super.onPostExecute(eventCalendarItems);
                getValue().showItems(eventCalendarItems);
                // Clears the reference once results are delivered, so a later cancelTask finds
                // nothing to cancel.
                AddEventCalendarInteractor.this.loadTask = null;
            }
        }.execute();
    }

    /**
     * Both branches set downloaded from the same filter, so every returned item carries a current
     * flag.
     */
    private Supplier<List<EventCalendarItem>> createLoader(final int type, final String word) {
        return new Supplier<List<EventCalendarItem>>() {
            @Override
            public List<EventCalendarItem> get() {
                EventCalendarUtil util = EventCalendarUtil.getInstance();
                List<EventCalendarItem> source = util.getEventCalendarItems();
                final Transform<EventCalendarItem, Boolean> downloadedFilter = util.createDownloadedFilter();
                // With a null or empty word, no filtering is done; the consumer only marks each
                // item it receives as downloaded or not.
                if(TextUtils.isEmpty(word)) {
                    return AppUtils.consumeInto(source, new ArrayList<EventCalendarItem>(), new Consumer<EventCalendarItem>() {
                        @Override
                        public void accept(EventCalendarItem item) {
                            item.downloaded = downloadedFilter.apply(item);
                        }
                    });
                }
                // Splits on runs of whitespace, so "music  live" becomes ["music", "live"]; a
                // leading space yields an empty first element, which the loop below skips.
                final String[] words = word.split("[\\s]+");
                return AppUtils.filterInto(source, new ArrayList<EventCalendarItem>(), new Transform<EventCalendarItem, Boolean>() {
                    @Override
                    public Boolean apply(EventCalendarItem item) {
                        // カテゴリとタイトルのどちらにも含まれない語があれば除外する
                        for(String w : words) {
                            // An item is kept only if every non-empty word occurs in its category
                            // or its title, case-sensitively. With words ["music", "live"] and
                            // category "sports", title "baseball live", "live" matches the title
                            // but "music" matches neither, so the item is dropped.
                            if(!TextUtils.isEmpty(w) && (item.category == null || !item.category.contains(w)) && (item.title == null || !item.title.contains(w))) {
                                return false;
                            }
                        }
                        // Only kept items get the flag set; dropped items are never evaluated.
                        item.downloaded = downloadedFilter.apply(item);
                        return true;
                    }
                });

            }
        };
    }

    @Override
    public void openSearch() {
        loadCalendarsByType(AddEventCalendarUseCase.ADD_TYPE_SEARCH);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Only stores the flag; the view changes on the next refreshView or loadCalendarsByType.
        this.progressVisible = visible;
    }

    @Override
    public void openMode() {
        loadCalendarsByType(AddEventCalendarUseCase.ADD_TYPE_MODE);
    }

    @Override
    public void closeView() {
        getValue().close();
    }

    @Override
    public void openCalendarList() {
        loadCalendarsByType(AddEventCalendarUseCase.ADD_TYPE_CALENDAR);
    }

    @Override
    public void openMain() {
        loadCalendarsByType(AddEventCalendarUseCase.ADD_TYPE_MAIN);
    }

}
