/*
 * Builds, on first use, one ImageLoader for the whole process, backed by a Volley request queue on
 * the application context and an in-memory LruCache of bitmaps sized in bytes. getInstance creates
 * it under the class lock; later calls return the same instance whatever context they pass.
 */
package com.valbetor.friendlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One process-wide Volley request queue and image loader, built on the application context.
 * Bitmaps are kept in memory, up to an eighth of the heap.
 */
public class VolleySingleton {

	private static VolleySingleton sInstance;

	private final ImageLoader mImageLoader;

	private VolleySingleton(Context appContext) {
		// For example a 256 MiB heap limit gives a 32 MiB cache. The min guards the int cast when
		// maxMemory reports Long.MAX_VALUE for no limit.
		final int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes each entry in bytes, so the budget above counts bitmap bytes, not entries.
				return bitmap.getByteCount();
			}
		};
		mImageLoader = new ImageLoader(Volley.newRequestQueue(appContext), new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		if (sInstance == null) {
			// Keeps only the application context, so the long-lived queue holds no reference to
			// the activity that first asked for it.
			sInstance = new VolleySingleton(context.getApplicationContext());
		}
		return sInstance;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
