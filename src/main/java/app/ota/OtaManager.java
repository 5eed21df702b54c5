package app.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Sends a firmware image to a band over Bluetooth LE: scans for it by name or address, connects,
 * finds the OTA characteristic and writes the image in chunks, retrying on failure. Listener calls,
 * the timer, the watchdog and scan restarts run on the main looper; the transfer runs on one
 * worker thread, because each write waits for its callback.
 */
public class OtaManager {
    static final UUID SERVICE_UUID = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");

    private static final int CHUNK_SIZE = 20;
    private static final long WRITE_TIMEOUT_SECONDS = 5;
    private static final long WATCHDOG_MILLIS = 10000;

    final Context context;
    final Listener listener;
    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    final ScanCallback leScanCallback = new ScanCallback(this);
    final GattCallback gattCallback = new GattCallback(this);

    volatile BluetoothGatt bluetoothGatt;
    volatile BluetoothGattCharacteristic otaCharacteristic;

    volatile String deviceName;
    volatile String deviceAddress;
    volatile int otaType;
    volatile int currentStep;
    volatile int errorCode;
    volatile int retryCount;
    volatile int progress;
    volatile int elapsedSeconds;
    volatile byte commandState = 0;
    volatile boolean connected;
    volatile boolean updating;
    volatile boolean finished;
    volatile boolean discoveringServices;
    volatile boolean countDisconnects = true;

    private volatile byte[] image;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Semaphore lock = new Semaphore(0);
    private final ScanStarter scanStarter = new ScanStarter(this);
    private final WatchdogTask watchdog = new WatchdogTask(this);
    private final ElapsedTimeTask elapsedTimeTask = new ElapsedTimeTask(this);
    private volatile boolean timerRunning;
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (!timerRunning || finished) {
                timerRunning = false;
                return;
            }
            elapsedTimeTask.run();
            handler.postDelayed(this, 1000);
        }
    };

    public OtaManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the target and the image, prepares a fresh update and scans for the band unless a
     * link is already up, in which case event 0 is reported at once.
     */
    public void start(String deviceName, String deviceAddress, byte[] image, int otaType) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.image = image;
        this.otaType = otaType;
        handler.post(new OtaStartNotifier(this));
        if (!connected) {
            restartScan();
        }
    }

    /**
     * Called on event 0, once the band is connected and its OTA service found.
     */
    public void beginTransfer() {
        startUpdate(otaType);
    }

    public void stop() {
        handler.removeCallbacks(scanStarter);
        bluetoothAdapter.stopLeScan(leScanCallback);
        stopTimer();
        stopWatchdog();
        // Closing the client drops the link without a disconnect callback, so nothing rescans.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        connected = false;
        if (gatt != null) {
            gatt.close();
        }
    }

    void prepareUpdate() {
        errorCode = 0;
        retryCount = 0;
        progress = 0;
        elapsedSeconds = 0;
        finished = false;
    }

    /**
     * Starts the clock, and hands the transfer to the worker once the OTA characteristic is known.
     */
    void startUpdate(int step) {
        currentStep = step;
        if (!timerRunning) {
            timerRunning = true;
            handler.postDelayed(timer, 1000);
        }
        if (otaCharacteristic != null) {
            worker.execute(new RetryTask(this));
        }
    }

    /**
     * Blocks until the image is written or an error code is set: 3 for no image, 1 for no link,
     * 7 for no OTA characteristic, 6 for a refused or unanswered write.
     */
    void runUpdate(int type) {
        updating = true;
        try {
            byte[] data = image;
            BluetoothGatt gatt = bluetoothGatt;
            BluetoothGattCharacteristic characteristic = otaCharacteristic;
            if (data == null) {
                errorCode = 3;
            } else if (gatt == null || !connected) {
                errorCode = 1;
            } else if (characteristic == null) {
                errorCode = 7;
            } else {
                byte[] header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) type).putInt(data.length).array();
                write(gatt, characteristic, header);
                for (int sent = 0; sent < data.length; ) {
                    int end = Math.min(sent + CHUNK_SIZE, data.length);
                    if (!write(gatt, characteristic, Arrays.copyOfRange(data, sent, end))) {
                        break;
                    }
                    sent = end;
                    final int percent = (int) (sent * 100L / data.length);
                    progress = percent;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOTAManagerProgress(percent);
                        }
                    });
                }
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Writes one value and waits for its write callback. True when it was acknowledged without
     * an error code.
     */
    private boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (errorCode != 0) {
            return false;
        }
        lock.drainPermits();
        characteristic.setValue(value);
        if (!gatt.writeCharacteristic(characteristic)) {
            errorCode = 6;
            return false;
        }
        try {
            if (!lock.tryAcquire(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                errorCode = 6;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            errorCode = 6;
        }
        return errorCode == 0;
    }

    void releaseLock() {
        lock.release();
    }

    /**
     * Refreshes the phone's cache of the device's services, so that a reconnect discovers them
     * anew, and forgets the OTA characteristic.
     */
    void cleanupGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        try {
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.i("OTAManager", "refresh failed " + e);
        }
        otaCharacteristic = null;
    }

    void restartScan() {
        handler.postDelayed(scanStarter, 1000);
    }

    void startWatchdog() {
        handler.removeCallbacks(watchdog);
        handler.postDelayed(watchdog, WATCHDOG_MILLIS);
    }

    void stopWatchdog() {
        handler.removeCallbacks(watchdog);
    }

    void stopTimer() {
        timerRunning = false;
        handler.removeCallbacks(timer);
    }

    void postMessage(final String text) {
        Log.i("OTAManager", text);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOTAManagerMessage(text);
            }
        });
    }

    void updateStatus(final String text) {
        Log.i("OTAManager", text);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOTAManagerStatus(text);
            }
        });
    }

    public interface Listener {
        void onOTAManagerEvent(int event);

        void onOTAManagerError(String message, int errorCode);

        void onOTAManagerFinished();

        void onOTAManagerProgress(int percent);

        void onOTAManagerMessage(String text);

        void onOTAManagerStatus(String text);
    }
}
