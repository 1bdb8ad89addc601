/*
 * Keeps one memory cache and one pool of two download threads, both shared by every ImageLoader.
 * Each instance only tracks which of its own URLs are being fetched. Results are cached and handed
 * to the callback on the main thread. A failed download gives no callback, and a later load tries
 * again.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures over HTTP into a memory cache. load() answers at once from the cache, or
 * returns null and calls back on the UI thread when the picture has arrived.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	/**
	 * The limit of 8 MiB is measured by sizeOf in bitmap bytes, not in entries. Least recently
	 * used pictures are evicted first.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<String> loading = new HashSet<>();

	public interface LoadCallback {
		void onImageLoaded(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * The context is not used.
	 */
	public ImageLoader(Context context) {
	}

	public Bitmap load(final ImageView imageView, final String url, final LoadCallback callback) {
		Bitmap cached = cache.get(url);
		// A miss while the URL is already loading returns null and starts nothing. Only the first
		// caller's callback fires for that download.
		if (cached != null || !loading.add(url))
			return cached;
		executor.execute(() -> {
			final Bitmap bitmap = download(url);
			handler.post(() -> {
				// Removing the URL on the main thread, where adds also happen when load is called
				// from the UI, keeps the HashSet to one thread.
				loading.remove(url);
				if (bitmap != null) {
					cache.put(url, bitmap);
					callback.onImageLoaded(imageView, bitmap);
				}
			});
		});
		return null;
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection waits up to 10 s to connect and 20 s between reads.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			try (InputStream in = conn.getInputStream()) {
				// decodeStream returns null for data that is not a picture, so the caller treats
				// it like a failure.
				return BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			Log.w(TAG, "Loading " + url + " failed: " + e.getMessage());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
