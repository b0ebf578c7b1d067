/*
 * A yes/no AlertDialog: yes calls the listener's onExitDialogClosed and leaves what follows to it,
 * while no just dismisses.
 */
package com.elrivik.myComponents;

import android.app.AlertDialog;
import android.content.Context;

import com.elrivik.R;

/**
 * Asks whether to leave the editor: yes tells the editor, no closes the dialog.
 */
public class ExitEditorScreenDialog extends AlertDialog {

    public interface OnExitDialogInterface {
        void onExitDialogClosed();
    }

    public ExitEditorScreenDialog(Context context, OnExitDialogInterface listener) {
        super(context);
        setMessage(context.getString(R.string.exit_editor));
        // AlertDialog buttons close the dialog after their click handler runs, so yes closes it
        // too.
        setButton(BUTTON_POSITIVE, context.getString(R.string.yes), (dialog, which) -> listener.onExitDialogClosed());
        setButton(BUTTON_NEGATIVE, context.getString(R.string.no), (dialog, which) -> dismiss());
    }
}
