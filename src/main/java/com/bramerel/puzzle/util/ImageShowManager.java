/*
 * Keeps thumbnails by url at two levels. One is an LruCache in memory with a budget counted in
 * kilobytes; the other is PNG files in the cache folder's thumbs directory, named after the
 * url-encoded url. Each get looks only at its own level, so callers such as ImageAdapter try
 * memory, then disk, and fill both.
 */
package com.bramerel.puzzle.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Thumbnails by url: a memory cache, and a disk cache in the app's cache folder.
 */
public class ImageShowManager {
	private static final String TAG = "ImageShowManager";

	private final LruCache<String, Bitmap> mMemory;

	private final File mDiskDir;

	public ImageShowManager(Context context) {
		// An eighth of the heap, counted in kilobytes.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemory = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// sizeOf must use the same unit as the budget. A bitmap under 1 KB counts as 0.
				return value.getByteCount() / 1024;
			}
		};
		mDiskDir = new File(context.getCacheDir(), "thumbs");
	}

	public Bitmap getBitmapFromMemory(String url) {
		return mMemory.get(url);
	}

	public void putBitmapToMemery(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			mMemory.put(url, bitmap);
		}
	}

	public Bitmap getBitmapFromDisk(String url) {
		File file = diskFile(url);
		if (file == null || !file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	public void putBitmapToDisk(String url, Bitmap bitmap) {
		File file = diskFile(url);
		// The folder is made on the first write. If it can't be made, the bitmap is not saved.
		if (file == null || bitmap == null || !(mDiskDir.isDirectory() || mDiskDir.mkdirs())) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value of 100 does not matter.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "can't write " + file);
		}
	}

	private File diskFile(String url) {
		if (url == null) {
			return null;
		}
		try {
			// Encoding turns the whole url into one file name. For example, /sdcard/a.jpg becomes
			// %2Fsdcard%2Fa.jpg.png.
			return new File(mDiskDir, URLEncoder.encode(url, "UTF-8") + ".png");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
