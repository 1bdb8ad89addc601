/*
 * The caller starts a gallery pick or camera capture, and its activity must pass
 * onActivityResult's arguments to handleActivityResult. That method copies the result into a new
 * cache file and opens the preview screen with it. The request code decides whether the result is
 * read as a content URI or as a bitmap extra.
 */
package media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image from the gallery (request 1001) or the camera (1002) and opens it in the
 * preview screen, from where it is sent to the chat.
 */
public class MediaInputHelper {
    private final Activity activity;
    private final LinearLayout rootLayout;
    /**
     * The chat target and its type, passed unchanged to the preview screen.
     */
    private final String toId;
    private final String chatType;

    public MediaInputHelper(Activity activity, LinearLayout rootLayout, String toId, String chatType) {
        this.activity = activity;
        this.rootLayout = rootLayout;
        this.toId = toId;
        this.chatType = chatType;
    }

    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 1001);
    }

    public void takePhoto() {
        // No output URI is given, so the camera returns only a bitmap in the "data" extra, which
        // handleActivityResult reads.
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1002);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture, or one with no result intent, does nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The millisecond timestamp gives each result its own file name in the cache directory.
        File imageFile = new File(activity.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(imageFile)) {
            // Any request code other than 1001 is read as a camera result.
            if (requestCode == 1001) {
                Uri uri = data.getData();
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB blocks until read returns no more bytes.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                // Re-encodes the bitmap as JPEG at quality 90.
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            // On a read or write error the preview is not opened.
            return;
        }
        // Reached only after the output stream has closed, so the file is fully written when the
        // preview gets its path.
        PreviewAndSendActivity.showForSend(rootLayout.getContext(), false, toId, null, chatType, imageFile.getAbsolutePath(), null);
    }
}
