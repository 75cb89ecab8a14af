package com.bramerel.puzzle.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Decodes photos on a pool of threads and hands each one to the listener on the main thread.
 */
public class ImageLoader {

	public enum Type {
		/** The request made first is decoded first. */
		FIFO,
		/** The request made last is decoded first. */
		LIFO
	}

	public interface OnImageLoaderListener {
		/**
		 * Called on the main thread; bitmap is null when the photo could not be decoded.
		 */
		void onLoadSucess(View view, Bitmap bitmap);
	}

	private static ImageLoader sInstance = null;

	private final ExecutorService mPool;

	private final Type mType;

	private final LinkedBlockingDeque<Runnable> mTasks = new LinkedBlockingDeque<Runnable>();

	private OnImageLoaderListener mListener = null;

	private ImageLoader(int threadCount, Type type) {
		mPool = Executors.newFixedThreadPool(threadCount);
		mType = type;
	}

	/**
	 * The one loader; the arguments of the first call set it up.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (sInstance == null) {
			sInstance = new ImageLoader(threadCount, type);
		}
		return sInstance;
	}

	public void setOnImageLoaderListener(OnImageLoaderListener listener) {
		mListener = listener;
	}

	public void loadImage(final String path, final View view, final int reqWidth, final int reqHeight) {
		final Handler main = new Handler(Looper.getMainLooper());
		mTasks.add(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = BitmapUtilities.decodeSampled(path, reqWidth, reqHeight, null);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onLoadSucess(view, bitmap);
						}
					}
				});
			}
		});
		// Each pool turn takes one request from the end that the type names.
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				Runnable task = mType == Type.FIFO ? mTasks.pollFirst() : mTasks.pollLast();
				if (task != null) {
					task.run();
				}
			}
		});
	}
}
