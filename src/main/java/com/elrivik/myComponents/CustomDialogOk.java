/*
 * Everything is set in the constructor, so a caller just creates it with the message and calls
 * show().
 */
package com.elrivik.myComponents;

import android.app.AlertDialog;
import android.content.Context;

import com.elrivik.R;

/**
 * A message with an OK button that closes it.
 */
public class CustomDialogOk extends AlertDialog {

    public CustomDialogOk(Context context, String message) {
        super(context);
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, which) -> dismiss());
    }
}
