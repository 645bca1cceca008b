/*
 * Holds the constants and interfaces shared by the add-calendar screen. The interactor implements
 * the input port and calls the output port. The progress dialog implements the status observer and
 * receives statuses through the observable defined here.
 */
package com.quatefen.open.eventcalendar;

import android.database.Observable;

import com.quatefen.open.Marker;

import java.util.ArrayList;
import java.util.List;

public final class AddEventCalendarUseCase {
    private AddEventCalendarUseCase() {}

    /**
     * Same value as ADD_TYPE_CALENDAR (2).
     */
    public static final int DEFAULT_ADD_TYPE      =  2;
    public static final int ADD_TYPE_QR           = 10;
    public static final int ADD_TYPE_MAIN         =  1;
    public static final int ADD_TYPE_CALENDAR     =  2;
    public static final int ADD_TYPE_MODE         =  3;
    public static final int ADD_TYPE_SEARCH       =  4;
    /**
     * The status values are ordered: the progress dialog treats values up to START as in progress
     * and values from ERROR upward as finished, so new statuses must keep that order.
     */
    public static final int ADD_STATUS_PREPARE    =  0;
    public static final int ADD_STATUS_START      =  1;
    public static final int ADD_STATUS_ERROR      =  2;
    public static final int ADD_STATUS_SUCCESS    =  3;

    public interface AddEventCalendarInputPort {
        void addCalendar(EventCalendarItem calendarItem);
        void registerCalendar(EventCalendarItem calendarItem);
        void refreshView();
        void loadCalendarsByType(int type);
        void searchCalendars(final String word);
        void openSearch();
        void setProgressVisible(boolean visible);
        void openMode();
        void closeView();
        void openCalendarList();
        void openMain();
    }

    public interface AddEventCalendarOutputPort extends Marker {
        void showDownloaded(EventCalendarItem calendarItem);
        void showNotDownloaded(EventCalendarItem calendarItem);
        void setAddType(int addType);
        void onCalendarsAdded(ArrayList<String> addedCalendarIds);
        void onCalendarRegistered(EventCalendarItem calendarItem);
        void showRegisterError(int totalSuccessCount);
        void setTitle(String title);
        void showProgress();
        void showItems(List<EventCalendarItem> items);
        void showList();
        void setSearchWord(String searchWord);
        void close();
    }

    public interface AddEventCalendarStatusObserver {
        void onStatusChanged(int status);
    }

    /**
     * Calls observers from last to first while holding the observer list's lock; walking backwards
     * means an observer that unregisters itself during its callback does not shift an index still
     * to be visited.
     */
    public static class AddEventCalendarStatusObservable extends Observable<AddEventCalendarStatusObserver> {
        public void notifyStatus(int status) {
            synchronized (this.mObservers) {
                for(int i = this.mObservers.size() - 1; i >= 0; i-- ) {
                    this.mObservers.get(i).onStatusChanged(status);
                }
            }
        }
    }
}
