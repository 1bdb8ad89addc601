/*
 * Renders a QR code for the intent's scheme string followed by its id, and shows the id as text
 * beside it. The code is drawn into a square bitmap 240 density-independent pixels wide, filled
 * pixel by pixel from ZXing's bit matrix. If encoding fails, only a log line is written and the
 * image view is left without this bitmap.
 */
package com.selsatec.chat.logic.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the QR code of "scheme + id" (a user to add or a group to join).
 */
public class QRCodeGenerateActivity extends ActivityRoot
{
	private static final String TAG = "QRCodeGenerateActivity";

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.qrcode_generate_titleBar;
		setContentView(R.layout.qrcode_generate_activity);
		setTitle(R.string.qrcode_generate_title);

		ArrayList args = ActivityIntents.readQrCodeArgs(getIntent());
		String scheme = (String) args.get(0);
		String id = (String) args.get(1);
		((TextView) findViewById(R.id.qrcode_generate_idView)).setText(id);
		// Converts 240dp to physical pixels: a density of 3.0 gives 720, so both the matrix and
		// the bitmap are 720 by 720.
		int size = (int) (240 * getResources().getDisplayMetrics().density);
		try
		{
			((ImageView) findViewById(R.id.qrcode_generate_imageView)).setImageBitmap(encode(scheme + id, size));
		}
		catch (WriterException e)
		{
			Log.w(TAG, e);
		}
	}

	private static Bitmap encode(String content, int size) throws WriterException
	{
		// The highest error correction: with a lower one the scanner misreads some codes of this length.
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
				Collections.singletonMap(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H));
		// Fills the pixels row by row: cell (x, y) goes to index y * size + x, black where the
		// matrix bit is set and white elsewhere.
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		// The pixel array is laid out with a stride equal to size, matching the fill above.
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}
}
