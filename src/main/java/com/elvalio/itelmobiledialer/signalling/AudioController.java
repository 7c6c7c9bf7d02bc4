/*
 * Turns call audio routing on and off through the system AudioManager: Bluetooth SCO and the
 * speakerphone.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.media.AudioManager;

public final class AudioController {

    AudioController(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public final void startBluetooth() {
        audioManager.startBluetoothSco();
        // SCO is started before being switched on, and stopBluetooth switches it off before
        // stopping it, so the two steps pair in reverse order.
        audioManager.setBluetoothScoOn(true);
    }

    public final void stopBluetooth() {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    public final void startSpeaker() {
        audioManager.setSpeakerphoneOn(true);
    }

    public final void stopSpeaker() {
        audioManager.setSpeakerphoneOn(false);
    }

    private final AudioManager audioManager;
}
