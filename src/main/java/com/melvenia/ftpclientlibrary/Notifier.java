package com.melvenia.ftpclientlibrary;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts the app's status notifications (transfer progress, results). The small icon id doubles as
 * the notification id, so each caller replaces its own notification; tapping one opens the given
 * intent (MainActivity). On API 26+ they go to one low-importance channel.
 */
public final class Notifier {
    private static final String CHANNEL_ID = "transfers";
    private static final int PROGRESS_MAX = 10000;

    private final Context context;

    Notifier(Context context) {
        this.context = context;
    }

    /**
     * progress is a fraction from 0 to 1, a negative value for an unknown fraction (indeterminate
     * bar), or null for no bar. A temporary notification can be swiped away and goes away when
     * tapped; otherwise it is ongoing. allowResize lets a long text expand.
     */
    public Notification show(int smallIcon, Intent content, NotificationCompat.Action[] actions, String title,
                             String text, Float progress, boolean temporary, long when, boolean allowResize) {
        createChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT))
                .setWhen(when)
                .setShowWhen(true)
                .setOnlyAlertOnce(true)
                .setOngoing(!temporary)
                .setAutoCancel(temporary);
        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }
        if (progress != null) {
            builder.setProgress(PROGRESS_MAX, Math.max(0, Math.min(PROGRESS_MAX, Math.round(progress * PROGRESS_MAX))),
                    progress < 0);
        }
        if (allowResize && text != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }
        Notification notification = builder.build();
        getManager().notify(smallIcon, notification);
        return notification;
    }

    /**
     * Removes the notification posted with this small icon, if any.
     */
    public void cancel(int smallIcon) {
        getManager().cancel(smallIcon);
    }

    private NotificationManager getManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @TargetApi(26)
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= 26 && getManager().getNotificationChannel(CHANNEL_ID) == null) {
            getManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.transfers), NotificationManager.IMPORTANCE_LOW));
        }
    }
}
