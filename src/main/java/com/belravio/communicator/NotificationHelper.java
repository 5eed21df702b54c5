/*
 * Builds and posts the app's status notifications: SOS send results, a location-off warning, OTA
 * results, and progress, finish and failure for each download. Construction registers both
 * notification channels on Android O and later, then prepares one builder with the app icons, a
 * vibration pattern, a tap intent that reopens the main activity and a delete intent sent as a
 * broadcast. Each show method fills title, big-text style and content text on that builder and
 * hands it to postNotification, which posts it under a fixed id or the caller's key. Instances
 * come only from create, which wraps the application object.
 */
package com.belravio.communicator;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belravio.Blink;
import com.belravio.Logger;
import com.belravio.MainActivity;
import com.timexblink.R;

/**
 * All notifications go through one shared builder. Each show method overwrites only the fields it
 * sets, so anything an earlier call left on the builder, such as the download channel, carries over
 * to later notifications from the same instance. A download's progress bar and ongoing flag are
 * cleared once it is posted.
 */
public class NotificationHelper extends ContextWrapper {


    /**
     * Starts on the find-my-phone channel id; the three download methods switch it to the download
     * channel, and nothing here switches it back.
     */
    private final NotificationCompat.Builder builder;
    /**
     * Looked up once in the constructor for postNotification; the static methods look the manager
     * up again because they have no instance.
     */
    private NotificationManager notificationManager;


    private NotificationHelper(Context context) {
        super(context);
        // Channels are registered before anything can be posted, so on Android O and later the ids
        // the builder names already exist when notify runs.
        createFindMyPhoneChannel();
        createDownloadChannel();
        notificationManager = getNotificationManager();

        Intent intentCancel = new Intent("com.myntra.belravio.ACTION_MAIN");
        Intent intentMain = new Intent(context, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing main activity to the front when the
        // notification is tapped, rather than stacking a new copy.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request codes 235 and 234 keep the two PendingIntents apart; with flags 0, an equal
        // intent and request code returns the PendingIntent the system already holds.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 235, intentMain, 0);
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, 234, intentCancel, 0);

        builder = new NotificationCompat.Builder(context, getString(R.string.find_my_name_channel_id))
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setContentIntent(pendingIntentMain)
                .setDeleteIntent(pendingIntentCancel)
                .setOngoing(false);
        // Durations in milliseconds alternate off and on: wait 100, vibrate 400, wait 100, vibrate
        // 400.
        builder.setVibrate(new long[] {100, 400, 100, 400});

    }

    /**
     * Removes a posted notification by id, such as a download key, without needing an instance.
     */
    public static void cancelNotification(int key) {
        getNotificationManager().cancel(key);
    }

    /**
     * Each call builds a fresh helper, which registers both channels again with the same ids.
     */
    public static NotificationHelper create() {
        return new NotificationHelper(Blink.getInstance());
    }

    /**
     * Service to access notification manager
     *
     * @return the system notification manager
     */
    private static NotificationManager getNotificationManager() {
        return (NotificationManager) Blink.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Maps the server response to text: 200 is success, 210 gives the no-guardians message, and
     * any other code counts as a send failure.
     */
    public void showSosResult(int responseCode) {

        if (200 == responseCode) {

            builder.setContentTitle(getString(R.string.sos_success_title));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.sos_success_message)));
            builder.setContentText(getString(R.string.sos_success_message));
        } else if (210 == responseCode) {

            builder.setContentTitle(getString(R.string.sos_failed_title));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.sos_no_guardians_message)));
            builder.setContentText(getString(R.string.sos_no_guardians_message));
        } else {

            builder.setContentTitle(getString(R.string.sos_failed_title));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.sos_unable_to_send_message)));
            builder.setContentText(getString(R.string.sos_unable_to_send_message));
        }
        // Fixed id 220, so a newer SOS result replaces the previous one instead of stacking.
        postNotification(220);
    }

    public void showLocationOffNotification() {
        // Strings come from the application object here, which is the same context create wraps.
        Application application = Blink.getInstance();
        String message = application.getString(R.string.location_off_notification_message);

        builder.setContentTitle(application.getString(R.string.location_off_notification_title));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setContentText(message);
        postNotification(221);
    }

    private void postNotification(int id) {
        // Builds a new Notification from the builder's current state, so later builder edits don't
        // alter what is already posted.
        notificationManager.notify(id, builder.build());
    }

    public void showOtaResult(boolean success) {
        // Returns before touching the builder, so in the foreground no fields change and nothing
        // is posted.
        if (Blink.getInstance().isInForeground()) {
            // If in foreground, we aren't showing notification
            Logger.info("NotificationHelper", "Won't show notification for OTA, app in foreground");
            return;
        }
        if (success) {
            builder.setContentTitle(getString(R.string.ota_success_title));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.ota_success_message)));
            builder.setContentText(getString(R.string.ota_success_message));
        } else {
            builder.setContentTitle(getString(R.string.ota_failure_title));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.ota_failure_message)));
            builder.setContentText(getString(R.string.ota_failure_message));
        }
        postNotification(222);
    }

    /**
     * key is the notification id, so repeated calls with one key update a single notification in
     * place; setOnlyAlertOnce keeps those updates from sounding or vibrating again.
     */
    public void showDownloading(int key, String title, int progress) {
        Logger.info("NotificationHelper", "showDownloading: " + key);

        builder.setChannelId("blink_download_channel");

        // Progress of -1 or 0 shows an indeterminate bar; any other value, e.g. 42, shows a bar at
        // 42 of 100 with the text "42 %".
        if (progress == -1 || progress == 0) {

            builder.setContentTitle(String.format("Downloading %s", title != null ? title : "..."));
            builder.setStyle(
                new NotificationCompat.BigTextStyle()
                    .bigText("Download in progress"));
            builder.setContentText("Download in progress");

            builder.setProgress(100, progress, true);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setColor(Color.WHITE);
        } else {
            String message = progress + " %";

            builder.setContentTitle(String.format("Downloading %s", title != null ? title : "..."));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builder.setContentText(message);

            builder.setProgress(100, progress, false);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setColor(Color.WHITE);
        }
        postNotification(key);
        // Runs after posting, so the shown notification keeps its bar and ongoing flag while the
        // builder is reset for the next caller; a max of 0 removes the bar.
        builder.setProgress(0, 0, false).setOngoing(false);
    }

    /**
     * Posted under the download's own key, so it replaces that progress notification; any bar or
     * ongoing flag from showDownloading was already cleared after its post.
     */
    public void showDownloadFinished(int key, String title) {
        Logger.info("NotificationHelper", "showDownloadFinished: " + key + " ; name: " + title);
        String message = String.format("Downloaded %s", title != null ? title : "...");

        builder.setChannelId("blink_download_channel");
        builder.setContentTitle("Download finished");
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setContentText(message);

        postNotification(key);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createDownloadChannel() {
        // Channels exist only from Android O on, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // IMPORTANCE_MIN keeps download updates quiet, and vibration is off for this channel.
        NotificationChannel channel = new NotificationChannel("blink_download_channel", "Downloads", NotificationManager
            .IMPORTANCE_MIN);
        channel.enableLights(true);
        channel.enableVibration(false);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager().createNotificationChannel(channel);
    }

    /**
     * Reuses the caller's key so the failure message replaces that download's progress
     * notification.
     */
    public void showDownloadFailed(int key, String title) {
        String message = String.format("Unable to download %s", title != null ? title : "...");

        builder.setChannelId("blink_download_channel");
        builder.setContentTitle("Download failed");
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setContentText(message);

        postNotification(key);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createFindMyPhoneChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Id and name come from string resources; the builder starts on this same id, so
        // non-download notifications land here at default importance with vibration on.
        NotificationChannel channel = new NotificationChannel(getString(R.string.find_my_name_channel_id),
                getString(R.string.find_my_name_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager().createNotificationChannel(channel);
    }

}
