/*
 * Runnable that starts an LE scan on the manager's adapter with its leScanCallback. It neither
 * stops the scan nor checks whether one is already running.
 */
package app.ota;

import android.util.Log;

        class ScanStarter implements Runnable {
            final OtaManager manager;

            ScanStarter(OtaManager manager) {
                this.manager = manager;
            }

            @Override
            public void run() {
                manager.bluetoothAdapter.startLeScan(manager.leScanCallback);
                Log.i("OTAManager", "startLeScan 2");
            }
        }
