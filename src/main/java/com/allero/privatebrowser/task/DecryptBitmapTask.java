/*
 * Decrypts the first given file into a Bitmap on a background thread by calling the media
 * manager's getSizedBitmap with Integer.MAX_VALUE as both size limits and this task as the last
 * argument; an IOException is logged and yields null.
 */
package com.allero.privatebrowser.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.allero.privatebrowser.Application;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class DecryptBitmapTask extends AsyncTask<File, Float, Bitmap> {
    public static final String TAG = DecryptBitmapTask.class.getCanonicalName();

    @Override
    protected Bitmap doInBackground(File... encryptedMediaFiles) {
        try {
            return Application.getInstance().getMediaManager().getSizedBitmap(encryptedMediaFiles[0].getAbsolutePath(), Integer.MAX_VALUE, Integer.MAX_VALUE, false, null, false, this);
        } catch (IOException e) {
            Timber.e(e);
            return null;
        }
    }
}
