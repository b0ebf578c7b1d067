/*
 * Runs a share as a two-step exchange with one activity: initShareManager stores the activity,
 * bitmap and texts, shareViaSocialNetworks writes the bitmap to the cache and starts the target
 * app, and onResume, called by the activity when it comes back, reports success. initShareManager
 * must run before sharing, and every outcome reaches the activity through IShareTaskStatus, so the
 * activity must implement it or the cast throws ClassCastException.
 */
package com.elrivik.helpers.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.elrivik.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares a picture with a message, title and link to one app, through the FileProvider.
 */
public class ShareManager {

    public interface IShareTaskStatus {
        void onShareTaskFinished(boolean shareOK, String shareProcessMessage);
    }

    private static ShareManager instance;

    private Activity activity;
    private Bitmap bitmap;
    private String link, message, title;
    /** true from the start of a share until the activity resumes from the share app */
    private boolean sharing = false;

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    /**
     * @param activity the activity that shares, and is told the outcome (an IShareTaskStatus)
     */
    public void initShareManager(Activity activity, Bitmap bitmap, String link, String message, String title) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.link = link;
        this.message = message;
        this.title = title;
    }

    public void shareViaSocialNetworks(String packageName) {
        IShareTaskStatus status = (IShareTaskStatus) activity;
        try {
            // This only checks that the target app is installed; an absent package throws
            // NameNotFoundException, reported as a failure naming the package.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            // A fixed name in the cache dir, so each share overwrites the previous picture.
            File file = new File(activity.getCacheDir(), "share.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The authority, package name plus ".provider", must match the FileProvider the app
            // declares.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            // setPackage sends the intent straight to that app with no chooser, and the read-grant
            // flag lets it open the content URI.
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .setPackage(packageName)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, message + " " + link)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set just before the target app starts, so the onResume on the way back knows a share
            // happened.
            sharing = true;
            activity.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            status.onShareTaskFinished(false, activity.getString(R.string.app_not_installed, packageName));
        } catch (IOException e) {
            // A failed write of the PNG reports the exception's message as the failure text.
            status.onShareTaskFinished(false, e.getMessage());
        }
    }

    /**
     * Called when the activity resumes: back from the share app, the share is done.
     */
    public void onResume() {
        // A resume that follows no share finds the flag false and reports nothing; clearing it
        // first makes each share report once.
        if (sharing) {
            sharing = false;
            ((IShareTaskStatus) activity).onShareTaskFinished(true, activity.getString(R.string.shared));
        }
    }
}
