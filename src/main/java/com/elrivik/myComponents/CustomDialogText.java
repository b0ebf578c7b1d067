/*
 * An AlertDialog over the dialog_text layout; on OK it reads the EditText and the white radio
 * button and calls onGetText on the activity, which must implement GetTextEvent or the cast
 * throws.
 */
package com.elrivik.myComponents;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.elrivik.R;

/**
 * Takes a text and its colour (white or black) and hands them to the activity; an empty text is
 * not handed on.
 */
public class CustomDialogText extends AlertDialog {

    public interface GetTextEvent {
        void onGetText(String text, boolean isWhite);
    }

    public CustomDialogText(Activity activity) {
        super(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_text, null);
        setView(view);
        EditText etText = view.findViewById(R.id.etText);
        RadioButton rbWhite = view.findViewById(R.id.rbWhite);
        // isWhite is true only when rbWhite is checked at the moment OK is pressed.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), (dialog, which) -> {
            String text = etText.getText().toString();
            // A text of only spaces is not empty and is passed on.
            if (!text.isEmpty()) {
                ((GetTextEvent) activity).onGetText(text, rbWhite.isChecked());
            }
        });
    }
}
