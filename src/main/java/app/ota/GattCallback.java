/*
 * Handles Bluetooth GATT events for the OTA manager, reading and changing many of its shared
 * fields. A connection starts service discovery, the update timer and the watchdog.
 * onServicesDiscovered finds the OTA characteristic, then resumes a retried update, begins the
 * transfer on older Android, or sends event 0 to the listener. A disconnect closes the GATT handle
 * and uses errorCode, updating, progress and retryCount to choose between reporting an error,
 * scanning again and finishing. Read and write completions release the manager's lock.
 */
package app.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

        class GattCallback extends BluetoothGattCallback {
            final OtaManager manager;

            GattCallback(OtaManager manager) {
                this.manager = manager;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("OTAManager", "Connected to GATT server.");

                    // Once three or more attempts have failed, a new connection stops here: the
                    // manager is not marked connected and no discovery starts.
                    if( 3 <= manager.retryCount )
                    {
                        Log.i("OTAManager", "too much failure : " + manager.retryCount);
                        return;
                    }

                    manager.connected = true;

                    String name = gatt.getDevice().getName();

                    manager.postMessage(name + " Connected");

                    // Discovery is asynchronous. Its result arrives in onServicesDiscovered, which
                    // clears discoveringServices and stops the watchdog once the characteristic is
                    // found.
                    manager.bluetoothGatt.discoverServices();

                    manager.startUpdate(10);

                    manager.startWatchdog();

                    manager.discoveringServices = true;

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    manager.connected = false;

                    // ScanCallback ignores scan results while commandState is non-zero, so
                    // clearing it lets a later scan reconnect.
                    manager.commandState = 0;

                    manager.cleanupGatt(manager.bluetoothGatt);

                    // The handle is closed and set to null so the next connection gets a fresh
                    // one, and RetryTask's null checks see that no link exists.
                    if (manager.bluetoothGatt != null) {
                        manager.bluetoothGatt.close();
                        manager.bluetoothGatt = null;
                    }

                    Log.i("OTAManager", "Disconnected from GATT server.");

                    // The checks run in this order. An error already recorded is reported. A drop
                    // during an update becomes an error. A drop after progress either finishes or
                    // resumes the update. A drop before any progress counts as a connection
                    // failure.
                    if (manager.errorCode != 0)
                    {
                        //call back
                        manager.listener.onOTAManagerError("[" + manager.currentStep + "] Update Fail, Error code : " + manager.errorCode, manager.errorCode);
                    }
                    else if( manager.updating ) {
                        // Code 1 marks the lost link. Releasing the lock lets the blocked update
                        // step return and see it, and RetryTask then decides what follows.
                        manager.errorCode = 1;
                        manager.releaseLock();
                    }else if (manager.progress > 0) {
                        Log.i("OTAManager", "OTA finished, device disconnected");

                        // After progress, a non-zero retryCount on an unfinished update means
                        // another attempt is due, so progress resets and scanning resumes.
                        // Otherwise the drop is taken as the device finishing the transfer.
                        if (manager.retryCount > 0 && !manager.finished) {
                            manager.listener.onOTAManagerEvent(17);
                            manager.progress = 0;

                            manager.bluetoothAdapter.startLeScan(manager.leScanCallback);
                            Log.i("OTAManager", "startLeScan 6");
                        } else {
                            manager.finished = true;
                            manager.listener.onOTAManagerFinished();
                        }
                    } else {
                        // Example: with countDisconnects set and retryCount at 2, this drop makes
                        // it 3. Event 16 is then sent, code 1 is recorded and the timer stops
                        // instead of rescanning.
                        if (manager.countDisconnects) {
                            manager.retryCount++;
                        }

                        if (manager.retryCount < 3) {
                            manager.listener.onOTAManagerEvent(17);
                            manager.postMessage( "BLE scan restart...");
                            manager.restartScan();
                        } else {
                            manager.listener.onOTAManagerEvent(16);
                            manager.errorCode = 1;
                            manager.stopTimer();
                            manager.postMessage( "BLE connection error");
                        }
                    }
                } else if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Any other state change only posts a message, and only when the status
                    // reports failure.
                    manager.postMessage( "BLE connecting failure");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Discovery results are ignored during an update or after it finishes, so a
                // repeated discovery cannot restart the flow.
                if (manager.updating )
                    return;

                if( manager.finished )
                    return;

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    Log.i("OTAManager", "mBluetoothGatt = " + manager.bluetoothGatt);

                    for (BluetoothGattService gattService : gatt.getServices()) {

                        if (OtaManager.SERVICE_UUID.equals(gattService.getUuid())) {
                            Log.i("OTAManager", "Find Service : "
                                    + gattService.getUuid());

                            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                                Log.i("OTAManager", "Character UUID : "
                                        + gattCharacteristic.getUuid());

                                // Only the characteristic with CHARACTERISTIC_UUID inside the
                                // service with SERVICE_UUID is kept. Other services and
                                // characteristics are only logged.
                                if (OtaManager.CHARACTERISTIC_UUID.equals(gattCharacteristic.getUuid())) {
                                    manager.otaCharacteristic = gattCharacteristic;

                                    Log.i("OTAManager", "Find Characteristics");

                                    manager.postMessage("Find Characteristics, API " + Build.VERSION.SDK_INT);

                                    manager.discoveringServices = false;

                                    manager.stopWatchdog();

                                    // A retryCount of 1 or 2 means this connection follows a
                                    // failed attempt, so the update restarts directly with the
                                    // saved otaType. Otherwise Android below Lollipop starts the
                                    // transfer at once, and newer versions send event 0 to the
                                    // listener only when no error is recorded.
                                    if( manager.retryCount < 3 && manager.retryCount > 0)
                                    {
                                        manager.startUpdate(manager.otaType);
                                    }
                                    else
                                    {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                            manager.beginTransfer();
                                        }
                                        else if (manager.errorCode == 0 ) {
                                            manager.listener.onOTAManagerEvent(0);
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // A failed discovery disconnects, which brings the flow back through the
                    // disconnect branch of onConnectionStateChange.
                    manager.bluetoothGatt.disconnect();

                    Log.i("OTAManager", "onServicesDiscovered received: "
                            + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {

                // The lock is released whatever the status, so the waiting step always resumes. A
                // failure during an update records code 5 before the release, so the step sees it.
                if (status == BluetoothGatt.GATT_SUCCESS) {

                } else {

                    if (manager.updating) {
                        manager.errorCode = 5;
                    }

                    Log.i("OTAManager", "onCharacteristicRead fail " + status);
                }
                manager.releaseLock();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {

                // The lock is released whatever the status. A failed write during an update
                // records code 6 before the release, so the step sees it.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                } else {
                    if (manager.updating) {
                        manager.errorCode = 6;
                    }
                    Log.i("OTAManager", "onCharacteristicWrite fail " + status);
                }
                manager.releaseLock();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                // Notifications are only logged and change no shared state.
                Log.i("OTAManager", "onCharacteristicChanged");
            }
        }
