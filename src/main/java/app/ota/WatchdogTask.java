package app.ota;

import android.util.Log;

        /**
         * Fires when a step took too long. Dropping a link that is still there leads into the
         * disconnected branch of the GATT callback, which retries or reports.
         */
        class WatchdogTask implements Runnable {
            final OtaManager manager;

            WatchdogTask(OtaManager manager) {
                this.manager = manager;
            }

            @Override
            public void run() {
                Log.i("OTAManager", "watchdog : " + manager.bluetoothGatt);
                if (manager.bluetoothGatt != null) {
                    manager.postMessage("BLE timeout, disconnecting");
                    manager.bluetoothGatt.disconnect();
                }
            }
        }
