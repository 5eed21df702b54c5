package com.belravio.communicator;

import android.media.MediaPlayer;

/**
 * Puts the user's volume back when the find-my-phone tone has played to its end.
 */
public class FindMyPhoneCompletionListener implements MediaPlayer.OnCompletionListener {
    private final FindMyPhoneHandler handler;

    public FindMyPhoneCompletionListener(FindMyPhoneHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.restoreVolume();
    }
}
