package com.quatefen.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The receiver the main process registers while it runs: a change of date, clock, time zone or
 * locale makes every agenda screen reload (FULL_REFRESH).
 */
public final class AgendaReceivers {

    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            QuatefenApplication app = QuatefenApplication.getInstance();
            if (app != null) {
                app.broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
            }
        }
    };

    private AgendaReceivers() {
    }

    public static BroadcastReceiver receiver() {
        return RECEIVER;
    }

    public static IntentFilter intentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        return filter;
    }
}
