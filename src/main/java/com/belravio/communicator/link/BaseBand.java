/*
 * Holds the state shared by a band link: its name and address, a connected flag, and the callback
 * and connection listener told about connection changes. Subclasses supply connect, disconnect,
 * onConnect and onBonded. onConnectionChanged records the new state, notifies both listeners, then
 * calls onConnect for a fresh connection to an unbonded band and onBonded whenever the band is
 * bonded. startTransfer stores a progress listener and calls connect, after which onProgress
 * forwards values to that listener. The object serves as its own Transport.
 */
package com.belravio.communicator.link;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.belravio.Logger;
import com.belravio.bluetooth.BondManager;
import com.belravio.communicator.Communicator;
import com.belravio.store.DataStore;
import com.belravio.transfer.progress.ProgressListener;

public abstract class BaseBand extends ContextWrapper implements Band, Transport {
    protected boolean connected = false;
    private boolean reconnecting = false;
    private ConnectionListener connectionListener;
    private BandCallback callback;
    private String name;
    private String address;

    private ProgressListener progressListener;

    public BaseBand(Context appContext, String name, String address) {
        super(appContext);
        this.name = name;
        this.address = address;
    }

    /**
     * Get address of the band
     *
     * @return address as given to the constructor
     */
    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Every call, starting or stopping, resets the communicator session and tells the callback;
     * only starting schedules a ConnectingTimeoutTask on the main thread 5000 ms later.
     */
    public void setConnecting(boolean connecting) {
        reconnecting = connecting;
        Communicator.getInstance().getSession().reset();
        if (callback != null) {
            callback.onConnectionChanged(address, connecting);
        }

        if (connecting) {
            new Handler(Looper.getMainLooper()).postDelayed(new ConnectingTimeoutTask(this), 5000);
        }
    }

    protected String getUpperCaseAddress() {
        // Uses the default locale's case rules.
        return address.toUpperCase();
    }

    public String getName() {
        return name;
    }

    public boolean isBonded() {
        // Asks BondManager on every call rather than caching, so it reflects bonding that happens
        // after construction.
        return BondManager.getInstance().isBonded(getAddress());
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    protected void notifyReady() {
        if (callback != null) callback.onReset();
    }

    /**
     * Call this method to reset the data store
     */
    protected void resetStore() {
        DataStore.getInstance().reset();
    }

    @Override
    public void onConnectionChanged(boolean newState) {
        Logger.debug("BaseBand", "Connected " + address + " - " + newState + ", PrevState: " + connected);

        // Updated before the listeners run, so isConnected already returns newState inside their
        // callbacks.
        connected = newState;
        if (callback != null) {
            if (newState) {
                callback.onConnected(address);
                connectionListener.onConnected(address);
            } else {
                callback.onDisconnected(address);
                connectionListener.onDisconnected(address);
            }
        }

        // Example: a new connection to an unbonded band runs onConnect; a bonded band runs
        // onBonded instead, and onBonded also runs on a disconnect while bonded.
        if (newState && !isBonded()) {
            onConnect();
        }

        if (isBonded()) {
            onBonded();
        }
    }

    @Override
    public void setCallback(BandCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    protected abstract void onConnect();

    protected abstract void onBonded();

    public abstract void connect(TransferRequest request);

    public void onProgress(double progress) {
        // Values are dropped until startTransfer has stored a listener.
        if (progressListener != null) {
            Logger.debug("BaseBand", "Progress from " + name + " - " + progress);
            progressListener.onProgress(progress);
        }
    }

    @Override
    public void startTransfer(ProgressListener progressListener, TransferRequest request) {
        // Stored before connect so progress reported while connecting reaches the listener.
        this.progressListener = progressListener;
        connect(request);
    }

    public abstract void disconnect();

    @Override
    public Transport asTransport() {
        return this;
    }

    public interface BandCallback {
        void onStateChanged(boolean connecting);

        void onError(String message);

        void onConnected(String address);

        void onConnectionChanged(String address, boolean connecting);

        @Deprecated
        void onReset();

        void onStart();

        void onProgress(double pct);

        void onDisconnected(String address);

        void onDeviceNamed(String name);
    }

    public interface ConnectionListener {
        void onDisconnected(String address);

        void onConnected(String address);
    }


}
