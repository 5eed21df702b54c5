/*
 * Starts the launcher activity under Robolectric and checks the application singleton, the
 * foreground count and the notification channels made in onCreate.
 */
package com.belravio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.timexblink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlinkTest {

    @Test
    public void appStartsWithItsNotificationChannels() {
        // setup() runs the activity through create, start and resume, so one activity is counted
        // as started.
        Robolectric.buildActivity(MainActivity.class).setup();

        Blink app = Blink.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertTrue(app.isInForeground());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The find-my-phone channel id comes from a string resource, while the download channel
        // uses a literal id.
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.find_my_name_channel_id)));
        assertNotNull(manager.getNotificationChannel("blink_download_channel"));
    }
}
