/*
 * Observable task whose observer plays the voice-stopped sound each time it is notified, ignoring
 * the observable and data it receives. The context and main-looper flag go to
 * AbstractObservableTask along with that observer.
 */
package com.selsatec.chat.utils;

import android.content.Context;

import app.util.AbstractObservableTask;

import java.util.Observable;
import java.util.Observer;

public class VoiceStoppedObserver extends AbstractObservableTask {
    private static Observer createVoiceStoppedObserver(Context c) {
        return (observable, data) -> onVoiceStopped(c, observable, data);
    }

    private static void onVoiceStopped(Context c, Observable observable, Object data) {
        SoundPlayer.playVoiceStoppedSound(c);
    }

    public VoiceStoppedObserver(Context c, boolean isMainLooper) {
        super(c, isMainLooper, createVoiceStoppedObserver(c));
    }
}
