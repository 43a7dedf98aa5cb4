/*
 * Shows remote images in image views. A hit in the static url-to-bitmap cache, shared by all
 * loaders, is set at once. Otherwise one of three pool threads downloads and decodes the image,
 * caches it and posts the bitmap back to the main thread.
 */
package com.reader.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads images off the UI thread and keeps them in memory by url. */
public class ImageLoader {

	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/** Sets the image of url on imageView; one that can't be loaded leaves the view as it is. */
	public void DisplayImage(final String url, final ImageView imageView) {
		// Call this on the main thread, since a cache hit sets the view directly.
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// A stream that isn't a decodable image gives null, so nothing is cached and a
					// later call tries again.
					if (bitmap == null)
						return;
					cache.put(url, bitmap);
					// Views may only be touched on the main thread, hence the post through the
					// main-looper handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
