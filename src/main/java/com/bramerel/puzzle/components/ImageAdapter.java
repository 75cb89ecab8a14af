/*
 * Shows thumbnails for a list of picture paths in a grid, using ColorAdapter's cell for the frame
 * and checked state. thumbnail tries the shared ImageShowManager's memory cache, then its disk
 * cache, and only then decodes a 200x200 thumbnail. Checked positions are held in a set, so
 * checking the same position twice leaves one entry.
 */
package com.bramerel.puzzle.components;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bramerel.puzzle.util.BitmapUtilities;
import com.bramerel.puzzle.util.ImageShowManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The thumbnails of a list of picture urls (files, or assets ending in ".asset").
 */
public class ImageAdapter extends BaseAdapter {

	private static final int THUMB_SIZE = 200;

	private final Context mContext;

	private final ArrayList<String> mUrls;

	private final ImageView.ScaleType mScaleType;

	private final AssetManager mAssets;

	private final ImageShowManager mImageShowManager;

	/**
	 * Holds positions, not urls.
	 */
	private final HashSet<Integer> mChecked = new HashSet<Integer>();

	public ImageAdapter(Context context, ArrayList<String> urls, ImageView.ScaleType scaleType,
			AssetManager assets) {
		mContext = context;
		mUrls = urls == null ? new ArrayList<String>() : urls;
		mScaleType = scaleType;
		mAssets = assets;
		mImageShowManager = new ImageShowManager(context);
	}

	public ImageShowManager getImageShowManager() {
		return mImageShowManager;
	}

	public void setChecked(int position, boolean checked) {
		if (checked) {
			mChecked.add(position);
		} else {
			// position is boxed to an Integer here, since HashSet only has remove(Object).
			mChecked.remove(position);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return mUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView cell = ColorAdapter.cell(mContext, convertView, mChecked.contains(position));
		cell.setScaleType(mScaleType);
		// The lookup, and on a cache miss the decoding, run inside getView.
		cell.setImageBitmap(thumbnail(mUrls.get(position)));
		return cell;
	}

	/**
	 * From the memory cache, then the disk cache, else decoded and stored in both.
	 */
	private Bitmap thumbnail(String url) {
		Bitmap bmp = mImageShowManager.getBitmapFromMemory(url);
		if (bmp != null) {
			return bmp;
		}
		bmp = mImageShowManager.getBitmapFromDisk(url);
		if (bmp == null) {
			// On null nothing is cached, so the next getView tries the decode again.
			bmp = BitmapUtilities.getBitmapThumbnail(url, THUMB_SIZE, THUMB_SIZE, mAssets);
			if (bmp == null) {
				return null;
			}
			// The disk cache is written only after a fresh decode. A disk hit is copied into
			// memory only.
			mImageShowManager.putBitmapToDisk(url, bmp);
		}
		mImageShowManager.putBitmapToMemery(url, bmp);
		return bmp;
	}
}
