/*
 * Runnable that adds one to the manager's elapsed-seconds counter and reports the total as a
 * zero-padded minutes:seconds status string.
 */
package app.ota;

        class ElapsedTimeTask implements Runnable {
            final OtaManager manager;

            ElapsedTimeTask(OtaManager manager) {
                this.manager = manager;
            }

            @Override
            public void run() {
                manager.elapsedSeconds++;
                String seconds, minutes;
                // Example: at 125 elapsed seconds, 125 % 60 gives 05 and 125 / 60 gives 02, so the
                // status reads 02:05.
                seconds = String.format("%02d", manager.elapsedSeconds %60);
                minutes = String.format("%02d", manager.elapsedSeconds /60);
                manager.updateStatus(minutes+":"+seconds);
            }
        }
