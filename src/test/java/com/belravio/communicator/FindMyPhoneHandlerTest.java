/*
 * Checks the find-my-phone ring. The first call posts notification 568, raises the music stream to
 * its maximum and plays a single tone. A second call while the tone plays posts nothing and
 * creates no second player. When the tone ends, the earlier volume comes back.
 */
package com.belravio.communicator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.belravio.Blink;
import com.timexblink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindMyPhoneHandlerTest {

    @Test
    public void ringsOnceAtFullVolumeThenRestoresTheVolume() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a length of 1000 ms, so the shadow player finishes after one
        // second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player as it is created, to count how many the handler makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Blink app = Blink.getInstance();
        AudioManager audio = app.getSystemService(AudioManager.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Volume 3 is the value that must come back after the tone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        FindMyPhoneHandler.getInstance().handleFindMyPhone();

        Notification notification = shadowOf(notifications).getNotification(568);
        assertEquals(app.getString(R.string.find_my_name_channel_id), notification.getChannelId());
        assertEquals(app.getString(R.string.find_my_phone), shadowOf(notification).getContentTitle());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        // Cancelling first makes any repost visible: null afterwards means the second call posted
        // nothing.
        notifications.cancelAll();
        FindMyPhoneHandler.getInstance().handleFindMyPhone();
        assertNull(shadowOf(notifications).getNotification(568));
        assertEquals(1, players.size());

        // Two seconds is past the 1000 ms tone, so completion fires and the volume returns to 3.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(players.get(0).isPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
