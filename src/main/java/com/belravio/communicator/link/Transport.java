package com.belravio.communicator.link;

import com.belravio.transfer.progress.ProgressListener;

/**
 * Sends a request to the band, reporting its progress.
 */
public interface Transport {
    void startTransfer(ProgressListener progressListener, TransferRequest request);
}
