/*
 * Filters LE scan results for the OTA manager and connects to the first device that matches its
 * target address or name. Results are ignored once the update is finished, while commandState is
 * non-zero, or while an error code is pending. On a match, scanning stops and connectGatt stores
 * the new handle in bluetoothGatt, with the manager's gattCallback receiving its events.
 */
package app.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

        class ScanCallback implements BluetoothAdapter.LeScanCallback {
            final OtaManager manager;

            ScanCallback(OtaManager manager) {
                this.manager = manager;
            }

            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi,
                                 byte[] scanRecord) {

                // The empty defaults matter. When no target address is set, address stays empty
                // and equals(null) is false, so only the name can match; the same holds for the
                // name.
                String name = "";
                String address = "";

                if (manager.deviceName != null) {
                    name = device.getName();
                    Log.i("OTAManager", "Discover device : " + name);
                }

                if (manager.deviceAddress != null) {
                    address = device.getAddress();
                    Log.i("OTAManager", "address : " + address);
                }

                if( manager.finished ) {
                    Log.i("OTAManager", "return 1");
                    return;
                }

                if (manager.commandState != 0)
                {
                    Log.i("OTAManager", "return 2 " + manager.commandState);
                    return;
                }

                if (manager.errorCode != 0) {
                    Log.i("OTAManager", "return 3 " + manager.errorCode);
                    return;
                }

                boolean start = false;

                // The address is tried before the name. The null checks cover devices that report
                // no name.
                if (address != null && address.equals(manager.deviceAddress)) {
                    Log.i("OTAManager", "Start to connecting " + address);
                    manager.postMessage(address + " found, connecting...");
                    start = true;
                } else if (name != null && name.equals(manager.deviceName)) {
                    Log.i("OTAManager", "Start to connecting " + name);
                    manager.postMessage(name + " found, connecting...");
                    start = true;
                }

                if( start )
                {
                    // Scanning stops before connecting, so the scan does not keep delivering
                    // results while the connection is made.
                    manager.bluetoothAdapter.stopLeScan(manager.leScanCallback);
                    manager.bluetoothGatt = device.connectGatt(manager.context, false, manager.gattCallback);
                }
            }
        }
