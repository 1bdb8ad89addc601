/*
 * Plays the app's sound effects through the shared app.util.SoundPlayer instance. Each method
 * first checks the current user's app message tone setting, which defaults to enabled. The two
 * calling-sound methods return a started, looping MediaPlayer, which keeps ringing until the
 * caller stops it. They return null when tones are off or no player could be created. The
 * remaining methods fire one-shot sounds and return nothing.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.selsatec.chat.R;

public abstract class SoundPlayer {

	public static MediaPlayer playCallingSound2(Context c, String uid) {
		if(PreferenceStore.isAppMessageToneEnabled(c)) {
			MediaPlayer player = app.util.SoundPlayer.getInstance(c).createPlayer(R.raw.audio_calling2);
			if (player == null)
				return null;
			// Looping is set before start, so the ring repeats from the very first pass until the
			// caller stops the returned player.
			player.setLooping(true);
			player.start();
			return player;
		}
		else
			return null;
	}
	
	public static MediaPlayer playCallingSound(Context c, String uid) {
		if(PreferenceStore.isAppMessageToneEnabled(c)) {
			MediaPlayer player = app.util.SoundPlayer.getInstance(c).createPlayer(R.raw.audio_calling);
			if (player == null)
				return null;
			player.setLooping(true);
			player.start();
			return player;
		}
		else
			return null;
	}
	
	public static void playMsgSound(Context c) {
		if(PreferenceStore.isAppMessageToneEnabled(c))
			app.util.SoundPlayer.getInstance(c).play(R.raw.audio_msg);
	}
	
	public static void playNewFriendSound(Context c) {
		if(PreferenceStore.isAppMessageToneEnabled(c))
			app.util.SoundPlayer.getInstance(c).play(R.raw.audio_new_friend_add_sucess);
	}
	
	public static void playEndSound(Context c) {
		if(PreferenceStore.isAppMessageToneEnabled(c))
			app.util.SoundPlayer.getInstance(c).play(R.raw.audio_playend);
	}
	
	public static void playPromptSound(Context c) {
		if(PreferenceStore.isAppMessageToneEnabled(c))
			app.util.SoundPlayer.getInstance(c).play(R.raw.audio_prompt);
	}
	
	public static void playJifenSound(Context c) {
		if(PreferenceStore.isAppMessageToneEnabled(c))
			app.util.SoundPlayer.getInstance(c).play(R.raw.audio_tojifen);
	}
	
	public static void playVoiceRecordingSound(Context c) {
		if(PreferenceStore.isAppMessageToneEnabled(c))
			app.util.SoundPlayer.getInstance(c).play(R.raw.audio_voice_recording);
	}
	
	public static void playVoiceSendSound(Context c) {
		if(PreferenceStore.isAppMessageToneEnabled(c))
			app.util.SoundPlayer.getInstance(c).play(R.raw.audio_voice_send);
	}
	
	public static void playVoiceStoppedSound(Context c) {
		if(PreferenceStore.isAppMessageToneEnabled(c))
			app.util.SoundPlayer.getInstance(c).play(R.raw.audio_voice_stoped);
	}
}
