/*
 * Checks what NotificationHelper posts, reading each notification back by id from Robolectric's
 * shadow NotificationManager: 220 for SOS results, 221 for location off, 222 for OTA results, and
 * an id the caller chooses for downloads.
 */
package com.belravio.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.belravio.Blink;
import com.belravio.MainActivity;
import com.timexblink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Blink app = Blink.getInstance();
    /**
     * create() is also what Blink.onCreate calls to set up the channels.
     */
    private final NotificationHelper helper = NotificationHelper.create();

    private ShadowNotification posted(int id) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // Returns null when nothing is posted under the id, so tests can assert that a
        // notification is absent.
        return notification == null ? null : shadowOf(notification);
    }

    @Test
    public void sosResultTellsSuccessNoGuardiansAndFailure() {
        // Code 200 stands for success, 210 for no guardians and 500 for failure; each result
        // replaces the one before it under 220.
        int[] codes = {200, 210, 500};
        int[] messages = {R.string.sos_success_message, R.string.sos_no_guardians_message, R.string.sos_unable_to_send_message};
        for (int i = 0; i < codes.length; i++) {
            helper.showSosResult(codes[i]);
            assertEquals(app.getString(messages[i]), posted(220).getContentText());
        }
        // Only the last result's title is checked, which is the failure title after code 500.
        assertEquals(app.getString(R.string.sos_failed_title), posted(220).getContentTitle());
    }

    @Test
    public void otaResultIsPostedOnlyWhileNoActivityIsStarted() {
        // With the activity started the app is in the foreground, so the OTA result is not posted.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        helper.showOtaResult(true);
        assertNull(posted(222));

        // Stopping the only activity brings the started count to zero, after which OTA results are
        // posted under 222.
        activity.pause().stop();
        helper.showOtaResult(true);
        assertEquals(app.getString(R.string.ota_success_title), posted(222).getContentTitle());
        helper.showOtaResult(false);
        assertEquals(app.getString(R.string.ota_failure_message), posted(222).getContentText());
    }

    @Test
    public void downloadProgressIsReplacedUnderItsKeyAndCancelled() {
        // 42 gives the text "42 %" and a determinate bar at 42.
        helper.showDownloading(7, "maps", 42);
        assertEquals("42 %", posted(7).getContentText());
        assertFalse(posted(7).isIndeterminate());
        assertEquals(42, posted(7).getProgress());

        // A progress of 0 turns the bar indeterminate.
        helper.showDownloading(7, "maps", 0);
        assertTrue(posted(7).isIndeterminate());

        helper.showDownloadFinished(7, "maps");
        assertEquals("Downloaded maps", posted(7).getContentText());
        helper.showDownloadFailed(7, "maps");
        assertEquals("Unable to download maps", posted(7).getContentText());

        // Cancelling is static and removes whatever is posted under the key.
        NotificationHelper.cancelNotification(7);
        assertNull(posted(7));
    }

    @Test
    public void resultsAfterADownloadShowNoProgressAndAreNotOngoing() {
        helper.showDownloading(7, "maps", 42);
        helper.showDownloadFinished(7, "maps");
        // A finished or failed result replaces the progress notification under the same key with
        // max 0, so no bar is left and the notification is not ongoing.
        assertEquals(0, posted(7).getMax());
        assertFalse(posted(7).isOngoing());

        helper.showDownloading(7, "maps", 42);
        helper.showDownloadFailed(7, "maps");
        assertEquals(0, posted(7).getMax());
        assertFalse(posted(7).isOngoing());
    }

    @Test
    public void locationOffIsPostedUnder221() {
        helper.showLocationOffNotification();
        // Location off uses its own fixed id, 221.
        assertEquals(app.getString(R.string.location_off_notification_title), posted(221).getContentTitle());
    }
}
