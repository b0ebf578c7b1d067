/*
 * A dialog built from the dialog_more_apps layout that handles both its buttons in one onClick.
 */
package com.elrivik.myComponents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.elrivik.R;

/**
 * Offers the maker's other apps: one button opens the store page in a browser, the other closes
 * the dialog.
 */
public class CustomDialogMoreApps extends Dialog implements View.OnClickListener {

    private final Activity activity;

    public CustomDialogMoreApps(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_more_apps);
        // The views are looked up after setContentView, since they only exist once the layout is
        // set.
        findViewById(R.id.button_open_store).setOnClickListener(this);
        findViewById(R.id.button_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_open_store) {
            // The address comes from a string resource, and ACTION_VIEW lets whichever app handles
            // it open the link.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.more_apps_url))));
        }
        // Runs for either button, so opening the store also closes the dialog.
        dismiss();
    }
}
