/*
 * Decrypts the given media like its parent class, then, on the UI thread, sends the decrypted
 * files to other apps with one ACTION_SEND_MULTIPLE intent. Each file is exposed as a
 * FileContentProvider URI, and the intent's MIME type is picked from the detected content types.
 * The intent is started from the Activity or Fragment given to the constructor.
 */
package com.allero.privatebrowser.task;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.provider.FileContentProvider;
import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

public class ShareMediaTask extends DecryptMediaFileTask {
    public final static String TAG = ShareMediaTask.class.getCanonicalName();

    /**
     * Activity or Fragment that starts the share intent; null or any other type means the intent
     * is built but never started.
     */
    private Object toStartIntentWith;

    public ShareMediaTask(Context context, Object toStartIntentWith) {
        super(context);
        this.toStartIntentWith = toStartIntentWith;
    }

    @Override
    protected void onPostExecute(List<File> decryptedFiles) {
        super.onPostExecute(decryptedFiles);

        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

        ArrayList<Uri> uriList = new ArrayList<Uri>();

        boolean hasImage = false;
        boolean hasVideo = false;

        for(File file: decryptedFiles) {
            // get the filename with the file extension but no path information
            String filename = FilenameUtils.getName(file.getAbsolutePath());

            // The provider URI is built from the bare file name, without the cache directory path.
            Uri uri = FileContentProvider.getUri(filename);
            Timber.v("share uri: " + uri);

            uriList.add(uri);

            // The URI is already added, so a file whose type can't be read is still shared but
            // doesn't affect the MIME type.
            try {
                String mimeType = Utils.getTypeFromContent(file);

                UiUtils.MediaType mediaType = UiUtils.getMediaTypeFromMime(mimeType);
                if (mediaType == UiUtils.MediaType.VIDEO) {
                    hasVideo = true;
                } else if (mediaType == UiUtils.MediaType.IMAGE) {
                    hasImage = true;
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        if(hasImage && hasVideo) {
            shareIntent.setType("*/*");
        } else if(hasVideo) {
            shareIntent.setType("video/*");
        } else {
            shareIntent.setType("image/*");
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

        if(toStartIntentWith != null && toStartIntentWith instanceof Activity) {
            ((Activity) toStartIntentWith).startActivityForResult(shareIntent, Constants.SHARE_MEDIA_REQUEST_CODE);
        } else if(toStartIntentWith != null && toStartIntentWith instanceof android.app.Fragment) {
            ((android.app.Fragment)toStartIntentWith).startActivityForResult(shareIntent, Constants.SHARE_MEDIA_REQUEST_CODE);
        } else if(toStartIntentWith != null && toStartIntentWith instanceof Fragment) {
            ((Fragment)toStartIntentWith).startActivityForResult(shareIntent, Constants.SHARE_MEDIA_REQUEST_CODE);
        }
    }
}
