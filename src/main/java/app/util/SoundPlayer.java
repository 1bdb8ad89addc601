/*
 * Plays raw sound resources one shot at a time. Each play creates a new MediaPlayer, starts it,
 * and releases it when playback completes. A single shared instance holds the Context used to load
 * the resources.
 */
package app.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class SoundPlayer {
    private static final String TAG = "SoundPlayer";

    private static SoundPlayer sharedInstance;
    private Context context;

    private SoundPlayer(Context cxt) {
        context = cxt;
    }



    public static SoundPlayer getInstance(Context cxt) {
        if (sharedInstance == null) {
            // Only the first Context passed is kept, and later calls ignore their argument.
            sharedInstance = new SoundPlayer(cxt);
        }

        return sharedInstance;
    }


    private static void releasePlayer(MediaPlayer player, MediaPlayer unused) {
        player.release();
    }

    // 创建MediaPlayer
    public MediaPlayer createPlayer(int resourceId) {
        final MediaPlayer player;
        try {
            // notify the app when the player is done, which is used for cleanup.
            player = MediaPlayer.create(context, resourceId);
            // Releasing the player on completion frees it without the caller keeping a reference.
            // If create returns null, this line throws, and the catch then returns null.
            player.setOnCompletionListener(p -> releasePlayer(player, p));
        } catch (Exception exception) {
            Log.e(TAG, exception.getMessage(), exception);
            return null;
        }



        return player;
    }

    // 播放指定的声音资源
    public void play(int resourceId) {
        MediaPlayer player = createPlayer(resourceId);
        if (player != null) {
            // A player that could not be created is skipped silently.
            player.start();
        }
    }
}
