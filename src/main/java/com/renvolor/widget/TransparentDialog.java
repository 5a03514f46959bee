/*
 * A plain dialog whose whole appearance comes from the transparent_style theme.
 */
package com.renvolor.widget;

import android.app.Dialog;
import android.content.Context;

import com.renvolor.R;

public class TransparentDialog extends Dialog {

    public TransparentDialog(Context context) {
        super(context, R.style.transparent_style);
    }

}
