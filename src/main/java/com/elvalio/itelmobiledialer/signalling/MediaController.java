/*
 * Mutes and unmutes the microphone through AudioManager, and sends keypad digits as SIP INFO
 * requests on the provider's current call.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.media.AudioManager;

public final class MediaController {

    MediaController(AudioManager audioManager, SIPProvider sipProvider) {
        this.audioManager = audioManager;
        this.sipProvider = sipProvider;
    }

    public final void startMute() {
        audioManager.setMicrophoneMute(true);
    }

    public final void stopMute() {
        audioManager.setMicrophoneMute(false);
    }

    public final void sendDtmf(char digit) {
        // The body is Signal= followed by the digit, e.g. Signal=5; info drops it when no call id
        // is set.
        sipProvider.info("Signal=" + digit);
    }

    private final AudioManager audioManager;
    private final SIPProvider sipProvider;
}
