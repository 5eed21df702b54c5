/*
 * Runnable that calls prepareUpdate on the manager, then sends event 0 to the listener only while
 * a device is connected.
 */
package app.ota;

        class OtaStartNotifier implements Runnable {
            final OtaManager manager;

            OtaStartNotifier(OtaManager manager) {
                this.manager = manager;
            }

            @Override
            public void run() {
                manager.prepareUpdate();
                if (manager.connected) {
                    manager.listener.onOTAManagerEvent(0);
                }
            }
        }
