/*
 * Registers the app's two notification channels on Android 8.0 and later and returns their ids on
 * every version, so callers can pass the id to a NotificationCompat builder either way. Creating a
 * channel whose id already exists adds no duplicate; Android at most updates its name and
 * description. Notifier and its NotificationManagerWrapper let callers post or cancel
 * notifications through an interface, while NotificationData and NotificationHolder carry the
 * content and the built Notification between them.
 */
package com.quatefen.open;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quatefen.agenda.R;

/**
 * 通知用チャンネルをOreo以後に登録する。
 */
public class NotificationChannels {

    /**
     * Only cancelAll and notify, so callers can swap in another implementation.
     */
    public interface Notifier {
        void cancelAll();
        void notify(int id, NotificationHolder holder);
    }

    /**
     * Passes each call to the NotificationManagerCompat given at construction.
     */
    public static class NotificationManagerWrapper implements Notifier {
        private NotificationManagerCompat manager;
        public NotificationManagerWrapper(NotificationManagerCompat manager) {
            this.manager = manager;
        }
        @Override
        public void cancelAll() {
            this.manager.cancelAll();
        }

        @Override
        public void notify(int id, NotificationHolder holder) {
            // Posts the Notification carried by the holder under the given id; posting again with
            // the same id replaces the earlier one.
            this.manager.notify(id, holder.notification);
        }
    }

    /**
     * Below Android 8.0 no channel is created, but the id is still returned; NotificationCompat
     * ignores channel ids there.
     */
    public static String ensureReminderChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.notification_channel_calendar_reminder_name);
            // Default importance lets reminder notifications make sound.
            NotificationChannel channel = new NotificationChannel("calendar.reminders", name, NotificationManager
                    .IMPORTANCE_DEFAULT);
            createChannel(context, channel);
        }
        return "calendar.reminders";
    }

    public static String ensureSyncChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.notification_channel_calendar_sync_name);
            // Low importance keeps sync notifications silent.
            NotificationChannel channel = new NotificationChannel("calendar.sync", name, NotificationManager
                    .IMPORTANCE_LOW);
            createChannel(context, channel);
        }
        return "calendar.sync";
    }

    private static void createChannel(Context context, NotificationChannel channel) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Start and end times are boxed Longs that may be null, while the duration is a primitive with
     * no null value.
     */
    public static class NotificationData {
        public String channelId;
        public String title;
        public String text;
        public String subText;
        public Long startMillis;
        public String location;
        public Long endMillis;
        public long durationMillis;
        public boolean reminder;
        public boolean allDay;

        /**
         * allDay comes before reminder in the argument list, the reverse of the field order, so
         * callers must pass them in argument order.
         */
        public NotificationData(String channelId, String title, String text, String subText, Long startMillis,
                                String location,
                                Long endMillis, long durationMillis, boolean allDay,
                                boolean reminder) {
            this.channelId = channelId;
            this.title = title;
            this.text = text;
            this.subText = subText;
            this.startMillis = startMillis;
            this.location = location;
            this.endMillis = endMillis;
            this.durationMillis = durationMillis;
            this.reminder = reminder;
            this.allDay = allDay;
        }
    }

    /**
     * Wraps a built Notification so it can be handed to Notifier.notify.
     */
    public static class NotificationHolder {
        public Notification notification;

        public NotificationHolder(Notification notification) {
            this.notification = notification;
        }

        /**
         * Returns the subclass typed as the plain NotificationCompat.Builder, so callers see only
         * the standard builder methods.
         */
        public static NotificationCompat.Builder createBuilder(Context context, String channelId) {
            return new NotificationBuilder(context, channelId);
        }

        /**
         * Adds no behaviour beyond forwarding the context and channel id to
         * NotificationCompat.Builder.
         */
        public static class NotificationBuilder extends NotificationCompat.Builder {
            public NotificationBuilder(Context context, String channelId) {
                super(context, channelId);
            }
        }
    }
}
