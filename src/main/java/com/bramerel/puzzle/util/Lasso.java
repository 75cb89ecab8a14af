package com.bramerel.puzzle.util;

import android.graphics.PointF;

import java.util.List;

/**
 * A closed polygon through the given points.
 */
public class Lasso {

	private final float[] mXs;

	private final float[] mYs;

	public Lasso(List<PointF> points) {
		mXs = new float[points.size()];
		mYs = new float[points.size()];
		for (int i = 0; i < points.size(); i++) {
			mXs[i] = points.get(i).x;
			mYs[i] = points.get(i).y;
		}
	}

	/**
	 * True for a point inside the polygon: a ray from it crosses the edges an odd number of times.
	 */
	public boolean contains(float x, float y) {
		boolean inside = false;
		for (int i = 0, j = mXs.length - 1; i < mXs.length; j = i++) {
			if ((mYs[i] > y) != (mYs[j] > y)
					&& x < (mXs[j] - mXs[i]) * (y - mYs[i]) / (mYs[j] - mYs[i]) + mXs[i]) {
				inside = !inside;
			}
		}
		return inside;
	}
}
