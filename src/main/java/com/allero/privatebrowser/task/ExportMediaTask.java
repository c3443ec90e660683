/*
 * Decrypts media files back to their original locations outside the app and returns the MediaFile
 * objects that were exported. It first sums the encrypted file sizes so onUpdate can report
 * progress as a fraction. It then decrypts each file through Utils.updatingStreamCopy. When the
 * original path can't be written, it falls back to a public Pictures or Movies directory. Each
 * written file is passed to the media scanner for indexing.
 */
package com.allero.privatebrowser.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class ExportMediaTask extends AsyncTask<MediaFile, BigDecimal, List<MediaFile>> implements Utils.StreamCopyUpdateListener
{
    public static final String TAG = ExportMediaTask.class.getCanonicalName();
    Context context;
    /**
     * Initialised here rather than in doInBackground, which is enough since an AsyncTask instance
     * executes only once.
     */
    BigDecimal totalBytes = BigDecimal.valueOf(0);
    BigDecimal completedBytes = BigDecimal.valueOf(0);

    public ExportMediaTask(Context context) {
        this.context = context;
    }

    @Override
    public void onUpdate(long add) {
        completedBytes = completedBytes.add(BigDecimal.valueOf(add));
        onProgressUpdate(
            completedBytes.divide(totalBytes, MathContext.DECIMAL32)
        );
    }

    @Override
    protected List<MediaFile> doInBackground(MediaFile... encryptedMediaFiles) {
        List<MediaFile> exportedFiles = new LinkedList<>();

        for(MediaFile file: encryptedMediaFiles){
            File f = new File(file.getFilePath());
            totalBytes = totalBytes.add(BigDecimal.valueOf(f.length()));
        }
        // One hundredth of the total size, truncated, is the progress step handed to
        // updatingStreamCopy; e.g. 5000000 bytes gives 50000.
        long chunkSize = totalBytes.divide(BigDecimal.valueOf(100), MathContext.DECIMAL32).longValue();

        for(MediaFile encryptedMediaFile : encryptedMediaFiles) {
            try {
                File encryptedFile = new File(encryptedMediaFile.getFilePath());
                InputStream in = Application.getInstance().getMediaManager().getStream(encryptedFile);

                String originalFilePath = encryptedMediaFile.getOrigFilePath();
                File originalFile = new File(originalFilePath);

                // if the original directory no longer exists or the original file (or, when it is
                // gone, its directory) can't be written, save it in a generic directory Pictures or
                // Movies based on mediaType
                if (!originalFile.getParentFile().exists() || !(originalFile.exists() ? originalFile : originalFile.getParentFile()).canWrite()) {
                    Timber.v(originalFilePath + " is not writable");

                    // Only IMAGE goes to Pictures; every other type, including an unrecognised
                    // one, goes to Movies. For example, /sdcard/DCIM/Old/a.jpg whose Old folder is
                    // gone becomes a.jpg in the public Pictures directory.
                    UiUtils.MediaType mediaType = UiUtils.getMediaTypeFromFileName(originalFilePath);

                    File saveToDirectory;
                    if (mediaType == UiUtils.MediaType.IMAGE) {
                        saveToDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    } else {
                        saveToDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    }

                    originalFilePath = new File(saveToDirectory, FilenameUtils.getName(originalFilePath)).getAbsolutePath();
                    Timber.v("using " + originalFilePath + " mediaType: " + mediaType);

                    File dir = new File(originalFilePath).getParentFile();
                    if (!dir.exists()) {
                        Timber.i("pictures dir does not exist, creating it: " + dir.getAbsolutePath());
                        // mkdir makes only the last directory level; if the directory still can't
                        // be created, opening the output below throws and this file is skipped.
                        dir.mkdir();
                    }
                }

                // An existing file at the target path is overwritten.
                FileOutputStream out = new FileOutputStream(originalFilePath);

                Utils.updatingStreamCopy(in, out, chunkSize, this);
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);

                // make file visible in gallery and picture viewers
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(originalFilePath))));

                // Only files that reached this line are returned; any exception before it is
                // logged and the file is left out.
                exportedFiles.add(encryptedMediaFile);
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        return exportedFiles;
    }
}
