/*
 * Decrypts a single file, the first argument, into a new temporary file in the context's cache
 * directory and returns that file.
 */
package com.allero.privatebrowser.task;

import android.content.Context;
import android.os.AsyncTask;

import com.allero.privatebrowser.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class DecryptFileTask extends AsyncTask<File, Void, File> {

    public static final String TAG = DecryptFileTask.class.getCanonicalName();
    private Context context;

    public DecryptFileTask(Context context) {
        this.context = context;
    }

    @Override
    protected File doInBackground(File... encryptedMediaFiles) {
        File decryptedFile = null;
        try {
            File encryptedFile = encryptedMediaFiles[0];
            // The temp name is media- plus a generated part and keeps the encrypted file's
            // extension, e.g. media-123.jpg, so the decrypted copy keeps its file type.
            decryptedFile = File.createTempFile("media-", "." + FilenameUtils.getExtension(encryptedFile.getAbsolutePath()), context.getCacheDir());

            try (InputStream in = Application.getInstance().getMediaManager().getStream(encryptedFile);
                 FileOutputStream out = new FileOutputStream(decryptedFile)) {
                IOUtils.copy(in, out);
            }
        } catch (IOException e) {
            // If createTempFile failed the result is null; if decryption failed midway the partly
            // written temp file is still returned.
            Timber.e(e);
        }
        return decryptedFile;
    }
}
