package com.quatefen.open.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;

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
}
