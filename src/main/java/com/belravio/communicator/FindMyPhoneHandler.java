package com.belravio.communicator;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;

import com.belravio.Blink;
import com.belravio.Logger;
import com.timexblink.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that posts a notification and rings the phone at full music volume when a
 * find-my-phone request arrives. It saves the previous volume so it can be put back afterwards.
 */
public class FindMyPhoneHandler {

    /**
     * Created lazily without synchronization, so getInstance is expected to be called from a
     * single thread.
     */
    private static FindMyPhoneHandler instance;
    /**
     * -1 means no volume is saved. Any other value is the music stream volume to put back.
     */
    private int previousVolume = -1;
    private MediaPlayer player;

    private long lastRequestTime = 0;

    private FindMyPhoneHandler() {

    }

    public static FindMyPhoneHandler getInstance() {

        if (instance == null) {
            instance = new FindMyPhoneHandler();
        }
        return instance;
    }

    /*

    This class provides low-level access to the audio output devices. In particular, it allows applications to control
    audio output streams and volume management, how audio is routed by the platform for different use cases and how
    audio focus affects the behavior of multiple applications sharing the same audio stream.
     */
    final void restoreVolume() {
        // There is nothing to restore unless gainAudioFocus saved a volume.
        if (previousVolume != -1) {
            AudioManager audioManager = (AudioManager) Blink.getInstance().getSystemService(Context.AUDIO_SERVICE);
            // Abandoning any focus previously requested with a null listener.
            int result = audioManager.abandonAudioFocus(null);
            Logger.debug("FindMyPhone", "abandonAudioFocus: " + result);

            // The volume is restored and cleared only when focus is given back. Otherwise it stays
            // saved, so a later call can try again.
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
                previousVolume = -1;
            }
        }
    }

    private void gainAudioFocus() {
        AudioManager audioManager = (AudioManager) Blink.getInstance().getSystemService(Context.AUDIO_SERVICE);

        /*
                Request audio focus.
                @param l
                the listener whose onAudioFocusChange(int) method will be called when the focus changes
                @param streamType
                the main audio stream type affected by the focus request
                @param durationHint
                use AUDIOFOCUS_GAIN_TRANSIENT.
         */
        int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Logger.debug("FindMyPhone", "gainAudioFocus: " + result);

        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
            previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Logger.debug("FindMyPhone", "isVolumeFixed: " + audioManager.isVolumeFixed());
            Logger.debug("FindMyPhone", "Volume: " + previousVolume);
            Logger.debug("FindMyPhone", "Max Volume: " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

            // Raises the music stream to its maximum and shows the volume UI, so the sound is
            // heard even if the phone was turned down.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
            playSound();
        }
    }

    private void playSound() {
        try {
            // If creation or start fails, the exception is caught and nothing plays, but the
            // raised volume stays saved.
            player = MediaPlayer.create(Blink.getInstance(), R.raw.findmyphone);
            player.setOnCompletionListener(new FindMyPhoneCompletionListener(this));
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the volume first. Does nothing to the player when none exists.
     */
    private void stopSound() {
        restoreVolume();
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                Logger.error("FindMyPhone", e.toString());
            }
            try {
                player.release();
            } catch (Exception e) {
                Logger.error("FindMyPhone", e.toString());
            }
            player = null;
        }
    }


    public void handleFindMyPhone() {

        Blink blink = Blink.getInstance();

        // Getting current time in millis
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        // Requests within 5 seconds of the previous one are ignored
        if ((currentTimeMillis - lastRequestTime) <= TimeUnit.SECONDS.toMillis(5)) {
            // Ignored requests also refresh the time, so requests arriving less than 5 s apart
            // keep being ignored. For example, with requests at 0 s, 3 s and 7 s, only the first
            // rings, because 7 - 3 = 4. The initial value of 0 lets the first request through.
            lastRequestTime = currentTimeMillis;
            Logger.debug("FindMyPhone", "Eliminating unnecessary findMyPhone callbacks");
            return;
        }
        // Setting last request time for findMyPhone
        lastRequestTime = currentTimeMillis;

        // Creating notification
        NotificationManager notificationManager = (NotificationManager) blink.getSystemService(
                Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Blink.getInstance(),
                Blink.getInstance().getString(R.string.find_my_name_channel_id))
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(blink.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(blink.getString(R.string.find_my_phone))
                .setAutoCancel(true)
                .setOngoing(false);
        builder.setVibrate(new long[] {100, 400, 100, 400});
        // The fixed id 568 makes repeated requests replace one notification instead of stacking.
        notificationManager.notify(568, builder.build());

        // Stops any earlier ring and restores its volume first, so the volume saved next is the
        // user's and not the raised maximum.
        stopSound();
        gainAudioFocus();
    }
}
