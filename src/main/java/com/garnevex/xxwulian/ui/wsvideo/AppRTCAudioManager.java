/*
 * Switches the audio system into communication mode for the span of a call and puts it back
 * afterwards. start() records the current mode and speakerphone flag, routes output to a
 * plugged-in wired headset or else to the loudspeaker, and reports that choice once through
 * AudioManagerEvents. stop() restores the recorded values. The running flag pairs the two calls,
 * so a repeated start or stop does nothing.
 */
package com.garnevex.xxwulian.ui.wsvideo;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Puts the phone's audio in call mode for a WebRTC call and picks the output: a wired headset
 * when one is plugged in, otherwise the loudspeaker. stop() gives back the previous settings.
 */
public class AppRTCAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private boolean running;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        // A second start would overwrite the saved values with the call-mode settings, and stop
        // could then no longer restore the originals.
        if (running) {
            return;
        }
        running = true;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Without a headset, both the speaker and the earpiece are listed as available, but the
        // speaker is the one selected.
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE);
        AudioDevice selected = AudioDevice.SPEAKER_PHONE;
        if (audioManager.isWiredHeadsetOn()) {
            available = EnumSet.of(AudioDevice.WIRED_HEADSET);
            selected = AudioDevice.WIRED_HEADSET;
        }
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (audioManagerEvents != null) {
            audioManagerEvents.onAudioDeviceChanged(selected, available);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
    }
}
