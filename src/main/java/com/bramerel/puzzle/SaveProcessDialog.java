/*
 * A full-screen progress dialog that the user cannot cancel, whose single text line the caller
 * updates through setProcessText.
 */
package com.bramerel.puzzle;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

public class SaveProcessDialog extends Dialog {
    private static final String TAG = "GifViewDialog";
    private TextView mProcessText = null;

    public SaveProcessDialog(Context context) {
        super(context, R.style.DialogView);
        setContentView(R.layout.dialog_gif_process);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Neither the back key nor a touch outside closes it, so the caller must dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mProcessText = findViewById(R.id.process_text);
    }

    public void setProcessText(String text) {
        // Updates are skipped if the layout has no view with this id.
        if (mProcessText != null) {
            mProcessText.setText(text);
        }
    }

}
