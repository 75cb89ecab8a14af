/*
 * Shows a saved image file in a dialog that cannot be dismissed by back or by an outside touch,
 * only by its exit image.
 */
package com.bramerel.puzzle;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class DialogView extends Dialog {
	private static final String TAG = "ViewDialog";

	public DialogView(Context context) {
        super(context, R.style.DialogView);
		setContentView(R.layout.dialog_view);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * BitmapFactory.decodeFile returns null for an unreadable path, which leaves the image view
	 * empty. Any exception while building or showing the dialog is logged, and no dialog appears.
	 */
	public static void showCustomizeDialog(Context context,String strPathSaveFinished) {

		try {
			final DialogView dialog = new DialogView(context);

			ImageView view = dialog.findViewById(R.id.photo_view);

			view.setImageBitmap(BitmapFactory.decodeFile(strPathSaveFinished));

			ImageView btnCancel = dialog.findViewById(R.id.exit_dialog);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
