package com.bramerel.puzzle.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtilities {
	private static final String TAG = "BitmapUtilities";

	/**
	 * A url ending in ASSET_SUFFIX names a file in the app's assets, without the suffix.
	 */
	public static final String ASSET_SUFFIX = ".asset";

	public static Bitmap getBitmapThumbnail(String url, int w, int h) {
		return getBitmapThumbnail(url, w, h, null);
	}

	/**
	 * Decodes the picture at url with a power-of-two inSampleSize for w x h and cuts it to a
	 * w x h thumbnail. Returns null when it can't be read.
	 */
	public static Bitmap getBitmapThumbnail(String url, int w, int h, AssetManager assets) {
		Bitmap bmp = decodeSampled(url, w, h, assets);
		if (bmp == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bmp, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * The whole picture at url, sampled down towards w x h with its proportions kept. Returns null
	 * when it can't be read.
	 */
	public static Bitmap decodeSampled(String url, int w, int h, AssetManager assets) {
		if (url == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(url, opts, assets);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, w, h);
		opts.inJustDecodeBounds = false;
		return decode(url, opts, assets);
	}

	/**
	 * The largest power of two that keeps both sides at least reqWidth x reqHeight.
	 */
	private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sample = 1;
		while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap decode(String url, BitmapFactory.Options opts, AssetManager assets) {
		if (!url.endsWith(ASSET_SUFFIX)) {
			return BitmapFactory.decodeFile(url, opts);
		}
		if (assets == null) {
			return null;
		}
		try {
			InputStream in = assets.open(url.substring(0, url.length() - ASSET_SUFFIX.length()));
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "can't open asset " + url);
			return null;
		}
	}
}
