package com.bramerel.puzzle.util;

import android.content.Context;

public class DensityUtils {

	/**
	 * Pixels for dp on this screen, rounded.
	 */
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
