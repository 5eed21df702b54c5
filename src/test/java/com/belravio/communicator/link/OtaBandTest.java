/*
 * Robolectric tests drive an OtaBand through simulated Bluetooth LE: a full image transfer over a
 * shadow GATT connection, the connecting-state timeout, and bonding that also empties a stored
 * preferences file. An instance initializer gives each test's band a callback and a connection
 * listener that append event strings to one shared list, and the tests compare that list's order
 * with expected sequences. Delayed work runs only when a test advances the main looper through its
 * shadow.
 */
package com.belravio.communicator.link;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;

import com.belravio.Blink;
import com.timexblink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OtaBandTest {
    private static final String ADDRESS = "aa:bb:cc:dd:ee:02";

    private final Blink app = Blink.getInstance();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The adapter is asked for the upper-case form of ADDRESS, while the band is built with the
     * lower-case form.
     */
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS.toUpperCase());
    /**
     * Copy-on-write, so the test thread can read the list while callbacks append to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final OtaBand band = new OtaBand(app, "Band", ADDRESS);

    {
        // Only connection events are recorded; each string shows which hook fired, and its place
        // in the list shows when.
        band.setCallback(new BaseBand.BandCallback() {
            public void onStateChanged(boolean connecting) {
            }

            public void onError(String message) {
            }

            public void onConnected(String address) {
                heard.add("callback connected");
            }

            public void onConnectionChanged(String address, boolean connecting) {
                heard.add("connecting " + connecting);
            }

            public void onReset() {
            }

            public void onStart() {
            }

            public void onProgress(double pct) {
            }

            public void onDisconnected(String address) {
                heard.add("callback disconnected");
            }

            public void onDeviceNamed(String name) {
            }
        });
        band.setConnectionListener(new BaseBand.ConnectionListener() {
            public void onDisconnected(String address) {
                heard.add("listener disconnected");
            }

            public void onConnected(String address) {
                heard.add("listener connected");
            }
        });
    }

    @Test
    public void wholeUpdateReachesTheBand() throws InterruptedException {
        List<Double> progress = new CopyOnWriteArrayList<>();
        byte[] image = new byte[50];
        Arrays.fill(image, (byte) 7);
        image[49] = 9;

        // Worked case from the assertions: the 50-byte image goes out as 20, 20 and 10 bytes,
        // giving progress 40.0, 80.0 and 100.0.
        band.startTransfer(progress::add, new TransferRequest(image, 1));
        // Runs delayed work from startTransfer, such as starting the scan, before the scan
        // callback is fetched.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Simulates an advertisement from the device with RSSI -50 and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // The service must be registered before discoverServices so that discovery reports it.
        shadowOf(gatt).addDiscoverableService(otaService());
        gatt.discoverServices();
        // Polls for at most 500 rounds of 10 ms, idling the looper each round so that posted
        // callbacks run.
        for (int i = 0; i < 500 && !progress.contains(100.0); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Leaves time for events that follow the last progress report to arrive.
        Thread.sleep(200);

        assertEquals(List.of(40.0, 80.0, 100.0), progress);
        // The last write holds bytes 40 to 49, the final 10-byte chunk.
        assertArrayEquals(Arrays.copyOfRange(image, 40, 50), shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(band.isConnected());

        shadowOf(gatt).notifyDisconnection(ADDRESS);

        assertEquals(List.of("connecting true", "connecting false", "callback connected", "listener connected",
                "callback disconnected", "listener disconnected"), heard);
        assertEquals(app.getString(R.string.ota_success_title),
                shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(222)).getContentTitle());
        assertEquals(ADDRESS, DeviceInfo.getConnectedDeviceMac());
        assertEquals("Band", DeviceInfo.getConnectedDeviceName());
    }

    /**
     * Builds a primary service that holds one writable characteristic.
     */
    private static BluetoothGattService otaService() {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    @Test
    public void connectingTimesOutUnlessALaterCallCame() {
        // A single call reverts to false within 5 s of looper time.
        band.setConnecting(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("connecting true", "connecting false"), heard);

        heard.clear();
        band.setConnecting(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A repeat call at 3 s replaces the pending timer: no false appears at 5 s, although the
        // first part shows that the timeout is at most 5 s.
        band.setConnecting(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("connecting true", "connecting true"), heard);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("connecting true", "connecting true", "connecting false"), heard);
    }

    @Test
    public void newBandIsBondedWithAnEmptyStore() {
        // A device already bonded under the upper-case address counts as bonded for a band built
        // with the lower-case one.
        BluetoothDevice old = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(adapter).setBondedDevices(Set.of(old));
        assertTrue(new OtaBand(app, "Old", "11:22:33:44:55:66".toLowerCase()).isBonded());

        SharedPreferences store = app.getSharedPreferences("band_data", Context.MODE_PRIVATE);
        store.edit().putString("steps", "1200").commit();
        // Makes createBond succeed on the shadow device, so the bond state becomes BOND_BONDED.
        shadowOf(device).setCreatedBond(true);
        assertFalse(band.isBonded());

        // Reporting the connection must empty the "band_data" store and bond the device.
        band.onConnectionChanged(true);

        assertTrue(store.getAll().isEmpty());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
    }
}
