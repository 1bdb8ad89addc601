/*
 * Shows a received file and lets the user fetch it. onPreInit unpacks positional args from the
 * intent, and onInitData checks whether the file already exists on disk to pick the saved,
 * not-downloaded or expired state. download then asks FileUploader for the file by its MD5 and
 * updates the same views from the callback.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import java.io.File;

import app.filesend.FileUploader;
import java.util.ArrayList;

/**
 * Shows a received file: its name and size, where it is saved, or a download button.
 */
public class BigFileViewerActivity extends ActivityRoot {
    private String fileName = null;
    private String fileDir = null;
    private String fileMd5 = null;
    private long fileLength = 0;
    private boolean canDownload = false;

    @Override
    protected void onPreInit() {
        // Arguments are positional: name, directory, MD5, length, download flag. The casts throw
        // if the order or types written by ActivityIntents change.
        ArrayList args = ActivityIntents.readFileArgs(getIntent());
        fileName = (String) args.get(0);
        fileDir = (String) args.get(1);
        fileMd5 = (String) args.get(2);
        fileLength = (Long) args.get(3);
        canDownload = (Boolean) args.get(4);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        setContentView(R.layout.big_file_viewer);
        findViewById(R.id.big_file_viewer_backBtn).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.big_file_viewer_nameView)).setText(fileName);
        ((TextView) findViewById(R.id.big_file_viewer_sizeView)).setText(Formatter.formatFileSize(this, fileLength));
        TextView stateView = findViewById(R.id.big_file_viewer_stateView);
        Button downloadButton = findViewById(R.id.big_file_viewer_downloadBtn);
        // Null parts become empty strings because File throws on a null child name; the resulting
        // path is not a file, so the not-downloaded branch runs.
        File file = new File(fileDir == null ? "" : fileDir, fileName == null ? "" : fileName);
        if (file.isFile()) {
            stateView.setText(getFormattedString(R.string.big_file_viewer_saved_at, file.getAbsolutePath()));
            downloadButton.setVisibility(View.GONE);
        } else {
            // Without canDownload the file counts as expired and the button stays hidden.
            stateView.setText(canDownload ? R.string.big_file_viewer_not_downloaded : R.string.big_file_viewer_expired);
            downloadButton.setVisibility(canDownload ? View.VISIBLE : View.GONE);
            downloadButton.setOnClickListener(v -> download(file, fileMd5));
        }
    }

    private void download(File target, String md5) {
        // Disabled while the request runs so a second tap can't start another download; it is
        // turned back on only when the callback reports failure with a null path.
        findViewById(R.id.big_file_viewer_downloadBtn).setEnabled(false);
        FileUploader.download(this, md5, target.getName(), target.getParentFile(), (o, path) -> {
            TextView stateView = findViewById(R.id.big_file_viewer_stateView);
            if (path == null) {
                stateView.setText(R.string.big_file_viewer_download_failed);
                findViewById(R.id.big_file_viewer_downloadBtn).setEnabled(true);
                return;
            }
            stateView.setText(getFormattedString(R.string.big_file_viewer_saved_at, path));
            findViewById(R.id.big_file_viewer_downloadBtn).setVisibility(View.GONE);
        });
    }
}
