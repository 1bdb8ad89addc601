/*
 * Decodes a QR code from an image the user picks through the content picker rather than from the
 * camera. When this screen was started for a result, the decoded text goes back to the caller
 * under CameraScan.SCAN_RESULT. Otherwise the text goes to processScanResult, which sends known
 * prefixes either to opening a chat with a user or to joining a group. After a successful decode
 * the screen always closes; a failed decode shows a toast and keeps the screen open for another
 * pick.
 */
package com.selsatec.chat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.king.zxing.CameraScan;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import java.io.InputStream;

import app.chat.tasks.AddFriendTask;

/**
 * Reads a QR code from a picture the user picks. Started for a result, it answers with the text
 * under CameraScan.SCAN_RESULT; else it handles the text itself.
 */
public class QRCodeScanActivity extends ActivityRoot
{
	private static final String TAG = "QRCodeScanActivity";
	private static final String ADD_USER = "52im_rainbowchat://add_user/";
	private static final String JOIN_GROUP = "52im_rainbowchat://join_group/";
	private static final int REQUEST_PICK_IMAGE = 1;

	/**
	 * Public and static so other screens can route scanned text the same way. The text after a
	 * matching prefix is passed on as the id: ADD_USER followed by "1234" calls
	 * AddFriendTask.openChat with "1234". Unknown text is shown back in a long toast, and null is
	 * ignored.
	 */
	public static void processScanResult(Activity activity, String result)
	{
		if (result == null)
			return;
		if (result.startsWith(ADD_USER))
			AddFriendTask.openChat(activity, result.substring(ADD_USER.length()), null);
		else if (result.startsWith(JOIN_GROUP))
			activity.startActivity(ActivityIntents.joinGroupIntent(activity, result.substring(JOIN_GROUP.length()), 1));
		else
			Toast.makeText(activity, activity.getString(R.string.qrcode_scan_unknown, result), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.qrcode_scan_titleBar;
		setContentView(R.layout.qrcode_scan_activity);
		setTitle(R.string.qrcode_scan_title);
	}

	@Override
	protected void onPostInit()
	{
		findViewById(R.id.qrcode_scan_pickBtn).setOnClickListener(v ->
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		String text = decode(data);
		if (text == null)
		{
			Toast.makeText(this, R.string.qrcode_scan_none_found, Toast.LENGTH_SHORT).show();
			return;
		}
		// getCallingActivity is non-null only when the screen was started with
		// startActivityForResult, which separates a result request from a plain launch.
		if (getCallingActivity() != null)
			setResult(RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, text));
		else
			processScanResult(this, text);
		finish();
	}

	private String decode(Intent data)
	{
		try (InputStream in = getContentResolver().openInputStream(data.getData()))
		{
			// decodeStream returns null for content it cannot decode as an image. getWidth then
			// throws, and the catch returns null, so such a file is reported like an image without
			// a code.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			// HybridBinarizer turns the luminance into black and white region by region. decode
			// throws when no code is found, which the catch also maps to null.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(w, h, pixels)))).getText();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return null;
		}
	}
}
