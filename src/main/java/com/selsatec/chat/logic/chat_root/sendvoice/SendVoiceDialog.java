/*
 * Records a voice clip while the button is held. A press starts a MediaRecorder writing an AMR_NB
 * file in the cache directory; release stops it and hands the file's path to ImageSender.send for
 * the dialog's target. recorder and voiceFile carry the state between the two touch events.
 */
package com.selsatec.chat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.chat.R;

import java.io.File;
import java.io.IOException;

import mediasend.ImageSender;

/**
 * Records a voice message while the button is held and sends it to the chat when released.
 */
public class SendVoiceDialog extends Dialog {
    private final Activity activity;
    private final String toId;
    private final String chatType;
    private final TextView hintView;
    private MediaRecorder recorder = null;
    private File voiceFile = null;

    public SendVoiceDialog(Activity activity, String toId, String chatType) {
        super(activity);
        this.activity = activity;
        this.toId = toId;
        this.chatType = chatType;
        setContentView(R.layout.send_voice_dialog);
        hintView = findViewById(R.id.send_voice_dialog_hintView);
        Button recordButton = findViewById(R.id.send_voice_dialog_recordBtn);
        recordButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startRecording();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                stopRecording();
            }
            // Returning false leaves the event to the button's own touch handling as well.
            return false;
        });
    }

    private void startRecording() {
        // A millisecond timestamp in the name gives each press its own file.
        voiceFile = new File(activity.getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            hintView.setText(R.string.send_voice_dialog_recording);
        } catch (IOException | RuntimeException e) {
            // On failure the recorder is released and set to null, so the following release finds
            // nothing to stop and sends nothing.
            recorder.release();
            recorder = null;
            hintView.setText(R.string.send_voice_dialog_record_failed);
        }
    }

    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        // stop must come before release; the file is only complete after stop, which is why
        // sending follows both.
        recorder.stop();
        recorder.release();
        recorder = null;
        hintView.setText(R.string.send_voice_dialog_hint);
        sendVoice(voiceFile);
    }

    private void sendVoice(File voice) {
        ImageSender.send(activity, false, toId, null, chatType, voice.getAbsolutePath(), null);
    }
}
