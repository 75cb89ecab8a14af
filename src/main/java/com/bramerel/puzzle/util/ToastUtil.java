/*
 * Makes and at once shows a toast, from literal text or a string resource id, for the given
 * duration.
 */
package com.bramerel.puzzle.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}
}
