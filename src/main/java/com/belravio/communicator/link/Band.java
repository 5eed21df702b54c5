/*
 * The contract a linked band offers: its address, link state, callbacks and a view of itself as a
 * Transport.
 */
package com.belravio.communicator.link;

/**
 * A band the app links to.
 */
public interface Band {
    String getAddress();

    boolean isConnected();

    void onConnectionChanged(boolean newState);

    void setCallback(BaseBand.BandCallback callback);

    void setConnectionListener(BaseBand.ConnectionListener listener);

    Transport asTransport();
}
