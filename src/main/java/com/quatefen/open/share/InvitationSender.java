package com.quatefen.open.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;

import access.permission.ShareType;
import api.model.CalendarInvitation;
import app.calendar.query.CalendarQuery;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.util.BuildConfigReader;
import http.HttpTransportFactory;
import json.JsonConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a calendar invitation to another app (mail, SMS or LINE) as text naming the inviting
 * user and the calendar, with the invitation's code.
 */
public class InvitationSender {

    public enum InvitationType {
        MAIL,
        SMS,
        LINE
    }

    private static final String LINE_PACKAGE = "jp.naver.line.android";

    /** Whether the LINE app is installed, so that an invitation can be sent through it. */
    public static boolean isLineAvailable(Fragment fragment) {
        Context context = fragment == null ? null : fragment.getActivity();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(LINE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app of the given type with the invitation text. Nothing happens when the fragment
     * is detached or no app can take it.
     */
    public static void send(Fragment fragment, InvitationType type, String subject, String userName,
            String calendarName, String invitationId) {
        Context context = fragment == null ? null : fragment.getActivity();
        if (context == null || type == null) {
            return;
        }
        String text = buildMessage(context, userName, calendarName, invitationId);
        Intent intent;
        switch (type) {
            case MAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
            case SMS:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", text);
                break;
            default:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(LINE_PACKAGE);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
        }
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app takes this kind of invitation.
        }
    }

    /**
     * Whether one of the calendar's access entries already grants access to the given account
     * (an ACCOUNT scope whose value is that account, compared exactly).
     */
    public static boolean containsAccount(List<ViewAcl> acls, String account) {
        if (acls == null || TextUtils.isEmpty(account)) {
            return false;
        }
        for (ViewAcl acl : acls) {
            if (acl != null && acl.scope != null && ShareType.ACCOUNT.value().equals(acl.scope.type)
                    && account.equals(acl.scope.value)) {
                return true;
            }
        }
        return false;
    }

    static String buildMessage(Context context, String userName, String calendarName, String invitationId) {
        List<String> lines = new ArrayList<>();
        if (!TextUtils.isEmpty(userName)) {
            lines.add(context.getString(R.string.invitations__message_host, userName));
        }
        lines.add(context.getString(R.string.invitations__message_solicitation));
        lines.add(context.getString(R.string.invitations__message_object,
                TextUtils.isEmpty(calendarName) ? context.getString(R.string.calendar) : calendarName));
        if (!TextUtils.isEmpty(invitationId)) {
            lines.add(context.getString(R.string.invitations__message_code, invitationId));
        }
        return TextUtils.join("\n", lines);
    }

    /**
     * A calendar reached through an invitation token: its local type and number once it is
     * synced (number stays null until then), and whether its invitation was accepted.
     */
    public static class SharedCalendar {
        public final String token;
        public String type;
        public Long number;
        private boolean accepted;

        public SharedCalendar(String token) {
            this.token = token;
        }

        public boolean isAccepted() {
            return accepted;
        }
    }

    /**
     * Told on the main thread how resolveInvitations ended. onConfirmed gets the calendars after
     * their invitations were accepted; returning false leaves the sync of the new calendars to
     * resolveInvitations. onSkipped is told when nothing could be accepted (no account, or the
     * server could not be reached).
     */
    public interface InvitationCallback {
        boolean onConfirmed(String[] tokens, SharedCalendar[] sharedCalendars);

        void onSkipped(String[] tokens, SharedCalendar[] sharedCalendars);
    }

    /**
     * Accepts the invitations of the given tokens under the app's account, in the background, and
     * downloads each accepted calendar so that its local number is known.
     */
    public static void resolveInvitations(Context context, final String[] tokens, final InvitationCallback callback) {
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, SharedCalendar[]>() {
            private boolean anyAccepted = false;

            @Override
            protected SharedCalendar[] doInBackground(Void... voids) {
                final SharedCalendar[] calendars = new SharedCalendar[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    calendars[i] = new SharedCalendar(tokens[i]);
                }
                final String accountName = QuatefenApplication.getInstance().getAccountName();
                if (TextUtils.isEmpty(accountName)) {
                    return calendars;
                }
                CalendarApiClient client = null;
                try {
                    final TokenStoreContext store = new TokenStoreContext(appContext,
                            new CooperationCredentialStore(appContext, HttpTransportFactory.create(), new JsonConverter()));
                    client = new CalendarApiClient(store, accountName);
                    for (SharedCalendar calendar : calendars) {
                        try {
                            final CalendarInvitation invitation = client.getInvitation(calendar.token);
                            if (invitation == null || invitation.calendar == null) {
                                continue;
                            }
                            client.respondToInvitation(calendar.token, CalendarApiClient.InvitationAction.ACCEPT);
                            calendar.accepted = true;
                            anyAccepted = true;
                            calendar.type = invitation.calendar.type;
                            QuatefenSyncLauncher.downloadCalendar(appContext, invitation.calendar.id, BuildConfigReader.cloudServiceDefaultReadTimeout);
                            final QuatefenContract.Calendar local = CalendarQuery.getCalendarBySyncId(appContext, invitation.calendar.id);
                            if (local != null) {
                                calendar.number = local.rowId;
                            }
                        } catch (Exception e) {
                            if (BuildConfigReader.debug) {
                                Log.d("InvitationSender", "Failed to accept invitation", e);
                            }
                        }
                    }
                } finally {
                    if (client != null) {
                        try {
                            client.clearSession();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return calendars;
            }

            @Override
            protected void onPostExecute(SharedCalendar[] calendars) {
                if (!anyAccepted) {
                    callback.onSkipped(tokens, calendars);
                } else if (!callback.onConfirmed(tokens, calendars)) {
                    QuatefenSyncLauncher.syncAllSoon(appContext);
                }
            }
        }.execute();
    }
}
