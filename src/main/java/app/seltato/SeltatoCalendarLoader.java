/*
 * Loads one calendar for each id in StampUtils.spotIds on a background AsyncTask, inside a
 * process-wide singleton. Each fetched calendar goes to onCalendarLoaded at once, on the worker
 * thread, with remaining true unless it came from the last id. When the task ends, onSuccess or
 * onError runs on the main thread. A successful result is cached, so later load calls answer from
 * the cache. While a task is held, further load calls return without any callback.
 */
package app.seltato;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import api.model.Calendar2;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import json.JsonConverter;
import http.HttpTransportFactory;

import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.seltato.StampUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * サカチョーカレンダーのロード
 */
public class SeltatoCalendarLoader {

    /**
     * onCalendarLoaded runs on the worker thread. onError and onSuccess arrive through
     * onPostExecute on the main thread, or directly on the caller's thread when load answers from
     * the cache.
     */
    public static interface LoadListener {
        public void onError(Context context, int errorCode, String errorMessage);
        public void onSuccess(Context context, LoadResult result);
        public void onCalendarLoaded(Context context, Calendar2 calendar, boolean remaining);
    }

    public static class LoadResult {
        public List<Calendar2> calendars;
        /** 0:正常終了 <0:エラー発生 */
        public int code;
        public String message;
    }

    /**
     * context and listener are read on the worker thread but cleared from the main thread by
     * cancelLoad, so clear and the snapshot in loadCalendars both lock the task object.
     */
    private static class CalendarLoadTask extends AsyncTask<Void, Void, LoadResult> {
        private Context context;
        private LoadListener listener;

        public CalendarLoadTask(Context context, LoadListener listener) {
            super();
            this.context = context;
            this.listener = listener;
        }
        private synchronized void clear() {
            this.context = null;
            this.listener = null;
        }

        /**
         * cancel(false) does not interrupt a fetch in progress, and AsyncTask skips onPostExecute
         * for a cancelled task. Clearing the fields stops any further onCalendarLoaded calls in
         * the meantime.
         */
        public void cancelLoad() {
            super.cancel(false);
            clear();
        }

        /**
         * Any exception from getCalendar is printed and turned into null, so a failing id is
         * skipped instead of ending the load.
         */
        private Calendar2 fetchCalendar(CalendarApiClient client, String calendarId) {
            Calendar2 calendar = null;
            try {
                calendar = client.getCalendar(calendarId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return calendar;
        }

        @Override
        protected LoadResult doInBackground(Void... params) {
            // loadCalendars returns null only when the task is cancelled after a calendar was
            // found, which gives code -1. Otherwise it returns a list, possibly empty, with code
            // 0.
            LoadResult res = new LoadResult();
            res.calendars = loadCalendars();
            if (res.calendars != null) {
                res.code = 0;
                res.message = "OK";
            } else {
                res.code = -1;
                res.message = "cannot get calendars.";
            }
            return res;
        }


        private List<Calendar2> loadCalendars() {
            ArrayList<Calendar2> calendars = new ArrayList<>();
            try {
                CooperationCredentialStore cred = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
                TokenStoreContext store = new TokenStoreContext(context, cred);
                String userId = QuatefenApplication.getInstance().getAccountName();
                CalendarApiClient client = new CalendarApiClient(store, userId);
                // Ids are fetched one at a time in array order, and remaining comes from the index
                // rather than from later successes. With three ids where the third fails, the
                // second calendar is reported with remaining true and no call ever carries false.
                for (int i = 0; i < StampUtils.spotIds.length; i++) {
                    String productId = StampUtils.spotIds[i];
                    Calendar2 calendar = fetchCalendar(client, productId);
                    if (calendar != null) {
                        calendars.add(calendar);
                        LoadListener l;
                        Context c;
                        synchronized (this) {
                            l = listener;
                            c = context;
                        }
                        if (l != null) {
                            l.onCalendarLoaded(c, calendar, i < StampUtils.spotIds.length - 1);
                        }
                        // Cancellation is checked only after a successful fetch, so failing ids
                        // keep the loop running even once the task is cancelled.
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failure while building the credential store or client also ends here, returning
            // what was collected so far, possibly an empty list.
            return calendars;
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            // An empty list with code 0 is reported as error -9998, for example when every fetch
            // failed.
            if (listener != null) {
                if (result == null) {
                    listener.onError(context, -9999, "critical error");
                } else if (result.code != 0) {
                    listener.onError(context, result.code, result.message);
                } else if (result.calendars == null || result.calendars.isEmpty()) {
                    listener.onError(context, -9998, "item size is zero");
                } else {
                    listener.onSuccess(context, result);
                }
            }
            clear();
        }
    }


    /** インスタンス */
    private static SeltatoCalendarLoader instance = null;
    private CalendarLoadTask task = null;
    private LoadResult cachedResult = null;
    private SeltatoCalendarLoader() {

    }

    /**
     * Dropping task lets the next load start a new task even while the cancelled worker is still
     * finishing its current fetch.
     */
    private void cancelTask(Context context) {
        if (task != null) {
            task.cancelLoad();
            task = null;
        }
    }

    public static SeltatoCalendarLoader getInstance() {
        if (instance == null) {
            instance = new SeltatoCalendarLoader();
        }
        return instance;
    }

    /**
     * A cached result is delivered synchronously. A call made while a task runs is ignored and its
     * listener hears nothing. The wrapper below resets task on either outcome, so an error allows
     * a later retry, and it caches only a successful result.
     */
    public void load(Context context, final LoadListener listener) {
        if (cachedResult != null) {
            listener.onSuccess(context, cachedResult);
            return;
        }
        if (task != null) {
            Log.e("SeltatoAllCal", "start() already start. skip");
            return;
        }
        task = new CalendarLoadTask(context, new LoadListener() {
            @Override
            public void onError(Context context, int errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onError(context, errorCode, errorMessage);
                }
                task = null;
            }

            @Override
            public void onSuccess(Context context, LoadResult result) {
                if (listener != null) {
                    listener.onSuccess(context, result);
                }
                cachedResult = result;
                task = null;
            }

            @Override
            public void onCalendarLoaded(Context context, Calendar2 calendar, boolean remaining) {
                if (listener != null) {
                    listener.onCalendarLoaded(context, calendar, remaining);
                }
            }

        });
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting behind them on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * クローズ処理 {@link SeltatoCalendarLoader}の処理を終了する
     * @param context コンテキスト
     */
    public void cancel(Context context) {
        cancelTask(context);
    }
}
