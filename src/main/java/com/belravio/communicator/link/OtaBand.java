/*
 * Drives a firmware update through OtaManager and turns the manager's listener calls into band
 * state. connect marks the band as connecting and starts the manager on the upper-case address
 * with the request's image and type. Event 0 marks the band connected, records it as the connected
 * device and begins the transfer. Errors, including giving up on connecting, and a finished update
 * mark the band disconnected and post an OTA result notification.
 */
package com.belravio.communicator.link;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.belravio.AppPreferences;
import com.belravio.Logger;
import com.belravio.communicator.NotificationHelper;

import app.ota.OtaManager;

/**
 * A band whose transfer is the OTA firmware update: connect finds the band, links to it and
 * sends the request's image.
 */
public class OtaBand extends BaseBand implements OtaManager.Listener {
    /**
     * Replaced by each connect and null before the first one, which is why disconnect checks it.
     */
    private OtaManager manager;

    public OtaBand(Context appContext, String name, String address) {
        super(appContext, name, address);
    }

    @Override
    public void connect(TransferRequest request) {
        setConnecting(true);
        // Passes the band as both the manager's Context and its Listener, which compiles only
        // because BaseBand is a Context.
        manager = new OtaManager(this, this);
        manager.start(getName(), getUpperCaseAddress(), request.getImage(), request.getOtaType());
    }

    @Override
    public void disconnect() {
        if (manager != null) {
            manager.stop();
        }
    }

    /**
     * A new band's data starts empty.
     */
    @Override
    protected void onConnect() {
        resetStore();
        // createBond only begins bonding and returns at once.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getUpperCaseAddress()).createBond();
    }

    @Override
    protected void onBonded() {
        notifyReady();
    }

    /**
     * Event 0: the band is connected and its OTA service found. Event 16: connecting gave up.
     */
    @Override
    public void onOTAManagerEvent(int event) {
        if (event == 0) {
            setConnecting(false);
            onConnectionChanged(true);
            AppPreferences.getInstance().putString("connectedDeviceMac", getAddress());
            AppPreferences.getInstance().putString("connectedDeviceName", getName());
            // The image and type handed to start in connect are what the manager now writes.
            manager.beginTransfer();
        } else if (event == 16) {
            // Sends giving up through the error path with code 1, so it ends like any other
            // failure: disconnected, with the failure notification.
            onOTAManagerError("Gave up connecting to " + getName(), 1);
        }
    }

    @Override
    public void onOTAManagerError(String message, int errorCode) {
        // The error code is not used; every error leads to the same failure notification, and only
        // the message tells the errors apart.
        Logger.error("OtaBand", message);
        onConnectionChanged(false);
        NotificationHelper.create().showOtaResult(false);
    }

    @Override
    public void onOTAManagerFinished() {
        onConnectionChanged(false);
        NotificationHelper.create().showOtaResult(true);
    }

    @Override
    public void onOTAManagerProgress(int percent) {
        // Passes the whole-number percent on unchanged.
        onProgress(percent);
    }

    @Override
    public void onOTAManagerMessage(String text) {
        Logger.info("OtaBand", text);
    }

    @Override
    public void onOTAManagerStatus(String text) {
        Logger.info("OtaBand", text);
    }
}
