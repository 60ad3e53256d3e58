package br.com.cyrivel.ipontomobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

public class NotificationUtil {

    /**
     * cod_alarme is both the PendingIntent request code and the notification id.
     * FLAG_UPDATE_CURRENT reuses a PendingIntent with the same code and swaps in the new extras;
     * FLAG_IMMUTABLE is required when targeting API 31+.
     * nextIntent needs an explicit component, because addParentStack builds the back stack from
     * that component's declared parent.
     */
    private static PendingIntent getPendingIntent(Context context, Intent nextIntent, int cod_alarme) {
        // Indica à tela aberta que ela foi chamada a partir da notificação
        nextIntent.putExtra("veio_da_notificacao", true);

        //Create TaskStackBuilder
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        //Add the Parent Stacks
        taskStackBuilder.addParentStack(nextIntent.getComponent());
        //Add the next Intent
        taskStackBuilder.addNextIntent(nextIntent);
        //Define the PendingIntent(to be fired when the notification is clicked)
        return taskStackBuilder.getPendingIntent(cod_alarme, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void createHeadsUpNotification(Context context, Intent nextIntent, String title, String text, int cod_alarme){


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) return;
            // A channel is created only once. After that, its importance and vibration cannot be
            // changed from code, so edits here only reach fresh installs.
            if (notificationManager.getNotificationChannel("default") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("default", "Primary Channel", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // On O and later the channel's IMPORTANCE_HIGH decides heads-up display and the
            // channel's vibration pattern applies.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default");
            notificationBuilder
                    .setContentTitle(title)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(getPendingIntent(context, nextIntent, cod_alarme))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // Reusing a cod_alarme replaces the notification already shown with that id.
            notificationManager.notify(cod_alarme, notificationBuilder.build());
        }else{
            // Before O there are no channels, so PRIORITY_HIGH together with the defaults is what
            // allows heads-up display.
            Notification.Builder notificationBuilder = new Notification.Builder(context);
            notificationBuilder
                    .setContentTitle(title)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(getPendingIntent(context, nextIntent, cod_alarme))
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(cod_alarme, notificationBuilder.build());
        }
    }
}
