/*
 * Static bitmap helpers: computeDecreasePercent picks one scale factor that fits a bitmap inside a
 * box, scaleBitmap applies that factor, and saveBitmapToFile writes the result as JPEG.
 */
package app.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapLoader {

	public static float computeDecreasePercent(Bitmap bitmap, int maxWidth, int maxHeight) {
		float widthPercent = (float) maxWidth / bitmap.getWidth();
		float heightPercent = (float) maxHeight / bitmap.getHeight();
		// The smaller ratio wins so both sides fit: 2000x1000 into 800x800 gives 0.4 and 0.8, so
		// 0.4. A ratio above 1 enlarges.
		return Math.min(widthPercent, heightPercent);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float percent, boolean recycleSource) {
		// Each side is rounded and kept at 1 px or more, because createScaledBitmap rejects a size
		// of zero.
		int width = Math.max(1, Math.round(bitmap.getWidth() * percent));
		int height = Math.max(1, Math.round(bitmap.getHeight() * percent));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap can return the source itself when the size is unchanged, and
		// recycling it then would break the returned bitmap.
		if (recycleSource && scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}

	public static boolean saveBitmapToFile(Bitmap bitmap, int quality, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
	}
}
