/*
 * Loads, caches and stores media files on local storage. getSizedBitmap builds a thumbnail file
 * name from the entry and the requested size. If that cached thumbnail exists it is decoded;
 * otherwise the original image, or a full-size video thumbnail, is decoded through getWithSize and
 * written back as a JPEG thumbnail by saveBitmap. The saveMedia overloads copy a file, a content
 * or file Uri, or a raw stream into a new file in the original-media directory, reporting progress
 * to a listener.
 */
package com.allero.privatebrowser.crypto;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class MediaManager {
    public static final String TAG = "com.allero.privatebrowser.crypto.MediaManager";
    /**
     * Used only by saveMedia(Uri) to reach the ContentResolver.
     */
    Context context;

    public MediaManager(Context context) {
        this.context = context;
    }


    /**
     * Any checked failure is logged and rethrown as a RuntimeException.
     */
    private Bitmap getWithSize(String filePath, int width, int height, boolean crop, BitmapFactory.Options options) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);

            // When the options call for subsampling, the file is first decoded on a separate
            // stream so calculateInSampleSize can set the sample size from what that pass leaves
            // in options; a failure in this pass is only logged and the real decode still runs.
            if (UiUtils.requiresInSampleSize(options)) {
                FileInputStream fisTmp = null;
                try {
                    fisTmp = new FileInputStream(filePath);
                    BitmapFactory.decodeStream(fisTmp, null, options);
                } catch (Exception e) {
                    Timber.e(e);
                } finally {
                    IOUtils.closeQuietly(fisTmp);
                }
                // compute the sample size before the real decode
                UiUtils.calculateInSampleSize(width, height, options, crop);
            }

            // The main decode reads the stream opened at the start, which the first pass never
            // touched; it is closed here before EXIF is read, and the finally closes it again
            // quietly.
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
            IOUtils.closeQuietly(fis);

            // A missing orientation tag defaults to 1, normal, so such files come back unrotated.
            int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            if (orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                try {
                    Matrix srcRotationMatrix = UiUtils.getBitmapRotateMatrix(orientation);
                    // The rotated copy replaces the decoded bitmap, whose memory is freed with
                    // recycle; if memory runs out while rotating, the unrotated bitmap is
                    // returned.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), srcRotationMatrix, true);
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                } catch (OutOfMemoryError e) {
                    Timber.e(e);
                }
            }

            return bitmap;
        } catch (Exception e) {
            Timber.e(e);
            // A missing file or unreadable EXIF header reaches callers as an unchecked exception,
            // despite getSizedBitmap declaring IOException.
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    public Bitmap getSizedBitmap(String entry, int width, int height, boolean preserveAspectRatio,
                                 Bitmap.Config config, boolean mutable) throws IOException {
        return getSizedBitmap(entry, width, height, preserveAspectRatio, config, mutable, null);
    }

    public InputStream getStream(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveBitmap(Bitmap bitmap, File destFile) throws Exception {
        FileOutputStream fos = new FileOutputStream(destFile);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

        fos.close();

    }

    public void saveMedia(File origFile, File newFile) throws Exception {
        //copy the file
        FileInputStream fis = new FileInputStream(origFile);
        FileOutputStream fos = new FileOutputStream(newFile);
        IOUtils.copy(fis, fos);
        fos.close();
        fis.close();
    }

    public Bitmap getSizedBitmap(String entry, int width, int height, boolean preserveAspectRatio,
                                 Bitmap.Config config, boolean mutable, AsyncTask task) throws IOException {
        // The media type comes only from the extension in the entry path, not from the file
        // content.
        String extension = MimeTypeMap.getFileExtensionFromUrl(entry);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(extension);
        UiUtils.MediaType mediaType = UiUtils.getMediaTypeFromMime(mimeType);

        File thumbFile = new File(Application.getInstance().getThumbsMediaDir(), UiUtils.getThumbFilenameFromDimens(entry, width, height));
        Bitmap retVal = null;
        // A cancelled task gets null before any decoding or disk work, so callers must handle a
        // null bitmap.
        if (task != null && task.isCancelled()) {
            Timber.d("short circuiting the task: " + task);
            return null;
        }
        BitmapFactory.Options options = UiUtils.createBitmapOptions(config, mutable);
        // A cached thumbnail is always decoded with crop set to true, while originals use
        // preserveAspectRatio as the crop flag.
        if (thumbFile.exists()) {
            retVal = Application.getInstance().getMediaManager().getWithSize(thumbFile.getAbsolutePath(),
                    width, height, true, options);
        } else {
            Timber.d("did not find thumb for " + entry);
            if (mediaType == UiUtils.MediaType.IMAGE) {
                retVal = Application.getInstance().getMediaManager().getWithSize(entry,
                        width, height, preserveAspectRatio, options);
            } else if (mediaType == UiUtils.MediaType.VIDEO) {
                String fullThumbPath = UiUtils.getFullThumbFilenameFromOrigFilname(entry, Application.getInstance().getFullSizeThumbsMediaDir());
                retVal = Application.getInstance().getMediaManager().getWithSize(fullThumbPath, width, height, preserveAspectRatio, options);
            }
            // Only a decoded bitmap is cached; if writing it fails, the bitmap is still returned
            // and the next call decodes the source again.
            if (retVal != null) {
                try {
                    Application.getInstance().getMediaManager().saveBitmap(retVal, thumbFile);
                } catch (Exception exc) {
                    //c'est la vie, we won't have the thumb
                    Timber.e(exc);
                }
            }
        }
        return retVal;
    }

    public File saveMedia(Uri uri, Utils.StreamCopyUpdateListener listener, long size) throws Exception {
        String type = null;
        InputStream inputStream = null;
        // Content Uris take type and stream from the ContentResolver, file Uris detect the type
        // from the file content, and any other scheme is rejected before anything is opened.
        if (Utils.isContentUri(uri)) {

            ContentResolver contentResolver = context.getContentResolver();
            type = contentResolver.getType(uri);
            inputStream = contentResolver.openInputStream(uri);

        } else if (Utils.isFileUri(uri)) {

            String filename = uri.getPath();
            File file = new File(filename);
            type = Utils.getTypeFromContent(file);
            inputStream = new FileInputStream(file);
        } else {
            throw new IllegalArgumentException("dont know how to handle: " + uri);
        }

        // The opened stream is handed over; the five-argument overload closes it whether the copy
        // succeeds or fails.
        return saveMedia(inputStream, size, type, listener);
    }

    @NonNull
    public File saveMedia(InputStream inputStream, long totalSize, String type, Utils.StreamCopyUpdateListener listener) throws IOException {
        return saveMedia(inputStream, totalSize, type, listener, null);
    }

    /**
     * Takes ownership of inputStream and closes it after the copy, which leaves no file behind
     * when it fails; pauseState may be null.
     */
    public File saveMedia(InputStream inputStream, long totalSize, String type,
                          Utils.StreamCopyUpdateListener listener, AtomicBoolean pauseState) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        // A type with no known extension gives a null extension, which Java string concatenation
        // turns into the literal suffix ".null". The name starts with the current time in
        // milliseconds, and createTempFile makes it unique.
        File outFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), "." + extension, Application.getInstance().getOrigMediaDir());
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outFile));

        try {
            //copy the input stream into the media file
            Utils.updatingStreamCopy(inputStream, outputStream, totalSize, listener, pauseState);
            // Closing inside the try means a failing close, such as the final buffered flush, also
            // deletes the partial file.
            outputStream.close();
        } catch (IOException | RuntimeException e) {
            IOUtils.closeQuietly(outputStream);
            // On any IO or runtime failure the partial file is removed and the original exception
            // rethrown, so callers never receive a truncated copy.
            outFile.delete();
            throw e;
        } finally {
            inputStream.close();
        }
        return outFile;
    }
}
