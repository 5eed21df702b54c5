package com.belravio.communicator.link;

/**
 * What a transfer sends to the band: a firmware image and its OTA type.
 */
public class TransferRequest {
    private final byte[] image;
    private final int otaType;

    public TransferRequest(byte[] image, int otaType) {
        this.image = image;
        this.otaType = otaType;
    }

    public byte[] getImage() {
        return image;
    }

    public int getOtaType() {
        return otaType;
    }
}
