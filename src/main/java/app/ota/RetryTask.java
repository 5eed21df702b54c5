/*
 * Runs the update step for the saved otaType until it succeeds or the retry limit of 3 is reached,
 * then acts on the final errorCode. Success clears retryCount. Codes 7 and 3 end retrying at once.
 * Other codes retry after the error is cleared. At the limit the timer and watchdog stop; then
 * either the device is disconnected and the watchdog restarted, or, for code 1, the listener
 * receives the error.
 */
package app.ota;

import android.util.Log;

        class RetryTask implements Runnable {
            final OtaManager manager;

            RetryTask(OtaManager manager) {
                this.manager = manager;
            }

            @Override
            public void run() {

                // Repeat the update step until it succeeds or the retry limit is reached
                do {
                    manager.runUpdate(manager.otaType);
                    if (manager.errorCode == 0) {
                        manager.retryCount = 0;
                        break;
                    } else if ( manager.errorCode == 7 || manager.errorCode == 3) {
                        manager.retryCount = 3;
                        break;
                    } else manager.retryCount++;

                    // Example: three results of code 5 take retryCount from 0 to 3 and leave the
                    // loop with code 5 still set. The next block raises retryCount to 4, so the
                    // limit branch runs. Codes 7 and 3 reach that branch after a single attempt.
                    if (manager.retryCount == 3) {
                        break;
                    } else manager.errorCode = 0;

                } while (true);

                if (manager.errorCode != 0) {
                    manager.retryCount++;

                    if (manager.retryCount < 3) {

                        manager.stopTimer();
                        manager.updateStatus("[" + manager.errorCode + "] Retry " + manager.retryCount);

                        manager.updating = false;

                        if (manager.connected) {
                            if (manager.bluetoothGatt != null) {
                                manager.postMessage("BLE disconnected");
                                manager.bluetoothGatt.disconnect();
                            }

                        } else {
                            manager.progress = 0;
                            manager.bluetoothAdapter.startLeScan(manager.leScanCallback);
                            Log.i("OTAManager", "startLeScan 3");
                        }
                        manager.listener.onOTAManagerEvent(17);
                    } else {

                        manager.stopTimer();

                        manager.stopWatchdog();

                        // Code 1 is what GattCallback records when the link drops during an
                        // update, so the error is reported instead of disconnecting again.
                        if (manager.errorCode != 1) {
                            if (manager.bluetoothGatt != null) {
                                manager.postMessage("BLE disconnected");
                                manager.bluetoothGatt.disconnect();

                                manager.discoveringServices = false;
                                manager.startWatchdog();
                            }
                        } else {
                            manager.listener.onOTAManagerError("[" + manager.currentStep + "] Update Fail, Error code : " + manager.errorCode, manager.errorCode);
                        }
                    }

                    // Clearing the code matters because ScanCallback ignores results while
                    // errorCode is non-zero.
                    manager.errorCode = 0;
                } else {
                    manager.retryCount = 0;
                }
            }
        }
