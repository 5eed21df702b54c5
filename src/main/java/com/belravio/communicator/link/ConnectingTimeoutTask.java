package com.belravio.communicator.link;

import com.belravio.communicator.Communicator;

/**
 * Ends a connect that did not come through, unless a later setConnecting call started a new
 * attempt since this task was built.
 */
class ConnectingTimeoutTask implements Runnable {
    private final BaseBand band;
    private final int attempt;

    ConnectingTimeoutTask(BaseBand band) {
        this.band = band;
        this.attempt = Communicator.getInstance().getSession().getAttempt();
    }

    @Override
    public void run() {
        if (attempt == Communicator.getInstance().getSession().getAttempt() && !band.isConnected()) {
            band.setConnecting(false);
        }
    }
}
