/*
 * Runs OtaManager under Robolectric against a shadow adapter, device and GATT client, moving the
 * main looper's clock by hand to fire the rescan, the watchdog and the one-second timer. Listener
 * calls are collected in copy-on-write lists, which are safe to append to and read from different
 * threads.
 */
package app.ota;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class OtaManagerTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * Event codes in the order they were reported.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    private OtaManager manager;

    private final OtaManager.Listener listener = new OtaManager.Listener() {
        @Override
        public void onOTAManagerEvent(int event) {
            events.add(event);
            // Does what OtaBand does: without beginTransfer on event 0, nothing would be written.
            if (event == 0) {
                manager.beginTransfer();
            }
        }

        @Override
        public void onOTAManagerError(String message, int errorCode) {
            errors.add(errorCode);
        }

        @Override
        public void onOTAManagerFinished() {
        }

        @Override
        public void onOTAManagerProgress(int percent) {
        }

        @Override
        public void onOTAManagerMessage(String text) {
        }

        @Override
        public void onOTAManagerStatus(String text) {
            statuses.add(text);
        }
    };

    private void start() {
        manager = new OtaManager(RuntimeEnvironment.getApplication(), listener);
        // Gives no name, only the address, and a 30-byte image of type 1; with 20-byte chunks, a
        // transfer is a 5-byte header write followed by writes of 20 and then 10 bytes.
        manager.start(null, ADDRESS, new byte[30], 1);
    }

    /** Waits for the rescan, lets the band answer it and links to it. */
    private BluetoothGatt connect() {
        // The rescan is posted one second after start, so idling one second runs it and registers
        // a scan callback.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reports the device to the single registered scan callback, as if it were seen at RSSI
        // -50 with no advertising data.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the newest client, since each connect after a drop opens another one on the same
        // device.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Reports the link as up to the manager's GATT callback.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    @Test
    public void dropsBeforeProgressRescanTwiceThenGiveUp() {
        start();
        for (int i = 0; i < 3; i++) {
            shadowOf(connect()).notifyDisconnection(ADDRESS);
        }
        assertEquals(List.of(17, 17, 16), events);

        // Two seconds is past the one-second rescan delay, so an empty callback list shows that no
        // scan was restarted after giving up.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void failedWritesAreRetriedThenReportedAsFailure() throws InterruptedException {
        AtomicInteger writes = new AtomicInteger();
        start();
        BluetoothGatt gatt = connect();
        // Replaces the callback with one that reports every write as failed.
        shadowOf(gatt).setGattCallback(new GattCallback(manager) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.incrementAndGet();
                super.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
            }
        });
        discoverOtaServiceAndWaitForAnError(gatt);

        assertEquals(List.of(0), events);
        // Once a write fails, write returns at once for the following chunks, so each attempt
        // makes exactly one write; 3 writes therefore mean 3 attempts before error 6.
        assertEquals(3, writes.get());
        assertEquals(List.of(6), errors);
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void aWriteRefusedWhileTheUpdateWaitsIsNotTakenAsDone() throws InterruptedException {
        AtomicInteger writes = new AtomicInteger();
        // Holds the callback thread for 100 ms right after the release, so the woken update thread
        // runs first; the failure must already be recorded by then, or the chunk would count as
        // sent and progress would move.
        manager = new OtaManager(RuntimeEnvironment.getApplication(), listener) {
            @Override
            void releaseLock() {
                super.releaseLock();
                try {
                    Thread.sleep(100); // the waiting update thread runs on meanwhile
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        manager.start(null, ADDRESS, new byte[30], 1);
        BluetoothGatt gatt = connect();
        shadowOf(gatt).setGattCallback(new GattCallback(manager) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.incrementAndGet();
                // Answers from a thread other than the worker's, so the release and the failure
                // happen while the update thread is waiting.
                new Thread(() -> super.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE)).start();
            }
        });
        discoverOtaServiceAndWaitForAnError(gatt);

        assertEquals(3, writes.get());
        // Progress staying at 0 shows that no refused write was counted as sent.
        assertEquals(0, manager.progress);
        assertEquals(List.of(6), errors);
    }

    /**
     * Adds the OTA service with a writable OTA characteristic, starts discovery, then polls up to
     * 500 times at 10 ms, about five seconds, until an error arrives.
     */
    private void discoverOtaServiceAndWaitForAnError(BluetoothGatt gatt) throws InterruptedException {
        BluetoothGattService service = new BluetoothGattService(OtaManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(OtaManager.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);

        gatt.discoverServices();
        for (int i = 0; i < 500 && errors.isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void watchdogDropsALinkWhoseServicesWereNotFound() {
        start();
        BluetoothGatt gatt = connect();

        // The link survives 9 seconds and is gone at 10, which matches the 10-second watchdog; no
        // services were discovered to stop it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(shadowOf(gatt).isConnected());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(gatt).isConnected());
        // The watchdog's drop counts as the first disconnect, so it reports event 17 and not 16.
        assertEquals(List.of(17), events);
    }

    @Test
    public void elapsedTimeShowsMinutesAndSeconds() {
        start();
        connect();

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertEquals("02:05", statuses.get(statuses.size() - 1));
    }
}
