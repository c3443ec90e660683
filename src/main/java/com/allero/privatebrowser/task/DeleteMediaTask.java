/*
 * Deletes the files behind the given MediaFile objects on a background thread; a failed or
 * throwing delete is skipped (an exception is logged), and the result is true in every case.
 */
package com.allero.privatebrowser.task;

import android.os.AsyncTask;

import com.allero.privatebrowser.model.MediaFile;

import java.io.File;

import timber.log.Timber;

public class DeleteMediaTask extends AsyncTask<MediaFile, Void, Boolean> {
    public static final String TAG = DeleteMediaTask.class.getCanonicalName();

    @Override
    protected Boolean doInBackground(MediaFile... encryptedMediaFiles) {
        for(MediaFile m: encryptedMediaFiles){
            try{
                File file = new File(m.getFilePath());
                file.delete();
            } catch(Exception e){
                Timber.e(e);
            }
        }
        return true;
    }
}
