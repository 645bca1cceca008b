/*
 * Routes mode links and invitation links for a UriRouter. handleUri parses the "query" JSON
 * parameter for a mode id and tells the callback whether the mode is unknown, needs a signed-in
 * account or can be opened. handleCode with codes 1 or 2 resolves invitation tokens from the same
 * parameter. Once they are resolved, the shared calendars' numbers are added to the mode named in
 * the JSON. On confirmation, accepted calendars are also made visible under the main calendar in
 * the background. The context is held weakly, and each step stops when it has been released.
 */
package app.mode;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import agreement.UriRouter;

import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.calendar.query.CooperationAccounts;

import com.quatefen.open.define.CalendarId;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.share.InvitationSender;
import com.quatefen.sdk_db.QuatefenContract;

import app.util.CompareUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeUriHandler implements UriRouter.UriHandler {
    private final Reference<Context> contextRef;
    private final ModeManager store;

    public ModeUriHandler(Context context, ModeManager storage) {
        // A weak reference keeps the handler from holding the context alive, so getContext may
        // return null.
        this.contextRef = new WeakReference<Context>(context);
        this.store = storage;
    }

    /**
     * Runs in the background and turns on visibility in the main calendar's set for each accepted
     * shared calendar, checking for cancellation before each one. Any failure is only logged.
     */
    private void acceptSharedCalendars(final InvitationSender.SharedCalendar[] sharedCalendars) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Context context = getContext();
                    if (context == null) {
                        return null;
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    QuatefenContract.Calendar main = CalendarQuery.getMainCalendar(context);
                    CalendarId base = new CalendarId(main.type, main.rowId);
                    for (InvitationSender.SharedCalendar sharedCalendar : sharedCalendars) {
                        if (isCancelled()) {
                            return null;
                        }
                        // 承認済みのカレンダーをマイカレンダーに追加する
                        if (sharedCalendar.isAccepted()) {
                            CalendarSetHelper.updateSubSetVisibility(context, base, new CalendarId(sharedCalendar.type, sharedCalendar.number), null, true);
                        }
                    }
                } catch (Exception e) {
                    Log.d("MODE", "failed to check accepted calendars", e);
                }
                return null;
            }
        }.execute();
    }

    private boolean parseShareQuery(Uri uri, InvitationSender.SharedCalendar[] sharedCalendars, UriRouter.Callback callback) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        String query= uri.getQueryParameter("query");
        try {
            JSONObject parsed = new JSONObject(query);
            // The query JSON is parsed again here because the invitation callback supplies only
            // the tokens and the shared calendars.
            return this.handleShareQuery(uri, parsed, sharedCalendars, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean handleShareQuery(Uri uri, JSONObject parsed, InvitationSender.SharedCalendar[] sharedCalendars, UriRouter.Callback callback) {
        String modeId = parsed.optString("modeId");
        if (TextUtils.isEmpty(modeId)) {
            return false;
        }
        // Every shared calendar that has a number is added to the mode. The mode is enabled only
        // when addEventsToMode returns true, and code 4 is reported either way.
        ModeInfo mode = store.findModeById(modeId);
        List<Long> events = new ArrayList<>();
        for (InvitationSender.SharedCalendar calendar : sharedCalendars) {
            if (calendar.number != null) {
                events.add(calendar.number);
            }
        }
        if (store.addEventsToMode(mode, events)) {
            store.enableMode(mode);
        }

        callback.onHandled(this, uri, 4, null);
        return true;
    }

    private boolean parseInvitationQuery(Uri uri, UriRouter.Callback callback) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        String query= uri.getQueryParameter("query");
        try {
            JSONObject parsed = new JSONObject(query);
            return this.handleInvitationTokens(uri, parsed, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean handleInvitationTokens(final Uri uri, JSONObject parsed, final UriRouter.Callback callback) {
        final Context context = getContext();
        if (context == null) {
            // Without a context the link is passed back to the callback as unhandled.
            return this.fallback(uri, callback);
        }
        JSONArray jsonTokens = parsed.optJSONArray("invitationTokens");
        // If there is no invitationTokens array, there is nothing to resolve and the handler
        // returns false.
        if (jsonTokens != null) {
            List<String> tokens = new ArrayList<>();
            final int size = jsonTokens.length();
            for (int i = 0; i < size; i++) {
                tokens.add(jsonTokens.optString(i));
            }

            // Resolution is asynchronous, so true is returned as soon as it starts. A confirmation
            // first accepts the calendars and then adds them to the mode; a skip only adds them.
            InvitationSender.resolveInvitations(
                    context,
                    tokens.toArray(new String[size]),
                    new InvitationSender.InvitationCallback() {
                        @Override
                        public boolean onConfirmed(String[] tokens, InvitationSender.SharedCalendar[] sharedCalendars) {
                            acceptSharedCalendars(sharedCalendars);
                            parseShareQuery(uri, sharedCalendars, callback);
                            return false;
                        }

                        @Override
                        public void onSkipped(String[] tokens, InvitationSender.SharedCalendar[] sharedCalendars) {
                            parseShareQuery(uri, sharedCalendars, callback);
                        }
                    });

            return true;
        }
        return false;
    }

    private boolean fallback(Uri uri, UriRouter.Callback callback) {
        callback.onUnhandled(uri);
        return false;
    }

    private boolean handleModeLink(Uri uri, UriRouter.Callback callback) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        String query= uri.getQueryParameter("query");
        if (query == null) {
            return false;
        }
        try {
            JSONObject parsed = new JSONObject(query);
            String modeId = parsed.optString("modeId");
            if (TextUtils.isEmpty(modeId)) {
                return false;
            }
            ModeInfo mode = store.findModeById(modeId);
            // An unknown mode id finishes the callback and returns false.
            if (mode == null) {
                callback.onFinished();
                return false;
            }
            // A mode flagged needAuth is passed on only when CooperationAccounts finds an account
            // name. Otherwise code 1 is reported instead of code 2 with the mode.
            if (CompareUtils.objectsEqual(mode.needAuth, Boolean.TRUE)) {
                String account = CooperationAccounts.findAccountName(context);
                if (TextUtils.isEmpty(account)) {
                    callback.onHandled(this, uri, 1, null);
                    return true;
                }
            }

            callback.onHandled(this, uri, 2, mode);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean handleCode(Uri uri, int code, UriRouter.Callback callback) {
        // Codes 1 and 2 both start invitation handling, code 4 reports the link as unhandled, and
        // any other code is declined.
        switch (code) {
            case 1:
                return this.parseInvitationQuery(uri, callback);
            case 2:
                return this.parseInvitationQuery(uri, callback);
            case 4:
                return this.fallback(uri, callback);
            default:
                return false;
        }
    }

    @Override
    public boolean handleUri(Uri uri, UriRouter.Callback callback) {
        return this.handleModeLink(uri, callback);
    }

    public Context getContext() {
        return this.contextRef.get();
    }
}
