/*
 * Decrypts a batch of media files into temporary files in the cache directory and reports overall
 * progress as a fraction of the summed encrypted file sizes. doInBackground first totals the
 * sizes, then copies each decrypted stream through Utils.updatingStreamCopy with this task as the
 * listener. onUpdate turns the reported byte counts into that progress fraction.
 */
package com.allero.privatebrowser.task;

import android.content.Context;
import android.os.AsyncTask;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

public class DecryptMediaFileTask extends AsyncTask<MediaFile, BigDecimal, List<File>> implements Utils.StreamCopyUpdateListener {
    public static final String TAG = DecryptMediaFileTask.class.getCanonicalName();

    Context context;
    BigDecimal totalBytes;
    BigDecimal completedBytes;

    public DecryptMediaFileTask(Context context) {
        this.context = context;
    }

    @Override
    public void onUpdate(long add) {
        // Progress is completed over total, rounded to 7 significant digits (DECIMAL32); e.g.
        // 500000 of 2000000 bytes gives 0.25.
        completedBytes = completedBytes.add(BigDecimal.valueOf(add));
        onProgressUpdate(
            completedBytes.divide(totalBytes, MathContext.DECIMAL32)
        );
    }

    @Override
    protected List<File> doInBackground(MediaFile... encryptedMediaFiles) {
        // Both counters are reset here, so each run starts its progress at zero.
        totalBytes = BigDecimal.valueOf(0);
        completedBytes = BigDecimal.valueOf(0);

        List<File> decryptedMedia = new LinkedList<File>();
        for(MediaFile file: encryptedMediaFiles){
            File f = new File(file.getFilePath());
            totalBytes = totalBytes.add(BigDecimal.valueOf(f.length()));
        }
        // One hundredth of the total, truncated, is passed on as chunkSize: 2000000 bytes gives
        // 20000.
        long chunkSize = totalBytes.divide(BigDecimal.valueOf(100), MathContext.DECIMAL32).longValue();

        for(MediaFile file: encryptedMediaFiles){
            try {
                File encryptedFile = new File(file.getFilePath());
                File decryptedFile = File.createTempFile("media-", "." + FilenameUtils.getExtension(encryptedFile.getAbsolutePath()), context.getCacheDir());

                try (InputStream in = Application.getInstance().getMediaManager().getStream(encryptedFile);
                     FileOutputStream out = new FileOutputStream(decryptedFile)) {
                    Utils.updatingStreamCopy(in, out, chunkSize, this);
                }

                decryptedMedia.add(decryptedFile);
            } catch (IOException e) {
                // A failed file is logged and left out of the result, so the list can be shorter
                // than the input.
                Timber.e(e);
            }
        }

        return decryptedMedia;
    }
}
