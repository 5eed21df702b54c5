package com.belravio.transfer.progress;

/**
 * Hears how far a transfer to the band has come.
 */
public interface ProgressListener {
    void onProgress(double progress);
}
