/*
 * Builds a modal loading dialog with the LodingDialog style and one message line, which cannot be
 * closed by touching outside it.
 */
package com.daldavel.oil.View;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.daldavel.oil.R;

public class OilProgressDialog extends Dialog {


    /**
     * Shows the dialog with an empty message.
     */
    public static OilProgressDialog newInstance(Context context) {
        return newInstance(context, "");
    }

    public static OilProgressDialog newInstance(Context context, String message) {
        return new OilProgressDialog(context, message);
    }

    private OilProgressDialog(Context context, String message) {
        super(context, R.style.LodingDialog);
        setContentView(R.layout.progress_dialog);
        TextView  tv = (TextView)findViewById(R.id.tvMessage);
        tv.setText(message);
        setCanceledOnTouchOutside(false);
    }
}
