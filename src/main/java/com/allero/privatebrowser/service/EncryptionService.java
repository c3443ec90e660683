/*
 * Moves a batch of media URIs into the app's media storage for one album, handling one intent at a
 * time on the worker thread of an IntentService. It loads the album, has MediaManager.saveMedia
 * copy each URI while it reports bytes back through onUpdate, makes a full-size thumbnail for
 * videos and appends a MediaFile for each saved file. It then saves the album and, when asked,
 * deletes the sources. Two FutureTasks turn the NoSQL callbacks into blocking waits. Progress,
 * finish and failure go out as local broadcasts, and the byte counters are shared by
 * onHandleIntent and onUpdate.
 */
package com.allero.privatebrowser.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class EncryptionService extends IntentService implements Utils.StreamCopyUpdateListener {
    public static final String TAG = EncryptionService.class.getCanonicalName();

    /**
     * Boolean extra; when it is absent, the service treats it as true and deletes the sources.
     */
    public static final String DELETE_POST_ENCRYPT = "delete_post_encrypt";
    public static final String ENCRYPTION_SERVICE_FAILURE = "com.allero.privatebrowser.mobile/encryption_service_failure";
    public static final String ENCRYPTION_SERVICE_PROGRESS = "com.allero.privatebrowser.mobile/encryption_service_progress";
    public static final String ENCRYPTION_SERVICE_FINISHED = "com.allero.privatebrowser.mobile/encryption_service_finished";
    public static final String PROGRESS = "progress";
    public static final String EXCEPTION = "exception";
    /**
     * Extra carrying a String array of URI strings; if it is missing, the loop throws and the
     * intent ends in a failure broadcast.
     */
    public static final String URIS = "uris";

    /**
     * Both counters are reset at the start of every intent because an IntentService keeps the same
     * instance for all queued intents.
     */
    private BigDecimal totalBytes = BigDecimal.ZERO;
    private BigDecimal readBytes = BigDecimal.ZERO;

    public EncryptionService() {
        super(EncryptionService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Exception retrievalAndEncryptionException = null;
        // A zero progress is sent first so listeners learn the work has started before any bytes
        // are read.
        publishProgress(BigDecimal.ZERO);

        try {
            final String albumId = intent.getStringExtra(Application.ALBUM_ID);
            totalBytes = BigDecimal.ZERO;
            readBytes = BigDecimal.ZERO;
            final List<Uri> cleanupUris = new LinkedList<Uri>();

            Timber.v("encryption service started, albumId: " + albumId);

            // A one-element array lets the anonymous callback hand the album back, since captured
            // locals must be final.
            final Album[] albumHolder = new Album[1];

            final List<Uri> uris = new LinkedList<Uri>();
            for (final String uriString : intent.getStringArrayExtra(URIS)) {
                uris.add(Uri.parse(uriString));
                Timber.d("encrypting: " + uriString);
            }

            // Used only as a latch: its call just returns true, run() in the callback completes
            // it, and the get() below then returns.
            final FutureTask<Boolean> retrievalResultsFuture = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Timber.v("results retreived");
                    return true;
                }
            });

            Application.getAlbumQueryBuilder().entityId(albumId).retrieve(new RetrievalCallback<Album>() {
                @Override
                public void retrievedResults(final List<NoSQLEntity<Album>> list) {
                    Timber.v("retrievedResults.");
                    // An unknown album id retrieves nothing; the future runs all the same.
                    if (!list.isEmpty()) {
                        albumHolder[0] = list.get(0).getData();
                    }
                    retrievalResultsFuture.run();
                }
            });

            // block until results come back
            retrievalResultsFuture.get();
            // The album is read only after get() returns, so the callback's write is already done.
            final Album album = albumHolder[0];
            if (album == null) {
                // An unknown album id stops the intent here, before any copying, and ends in a
                // failure broadcast.
                throw new IllegalArgumentException("no album: " + albumId);
            }

            Timber.v("album set: " + album + ", continuing");

            final ContentResolver contentResolver = getContentResolver();
            // figure out how much we're going to read
            for (final Uri uri : uris) {
                try {
                    // available() stands in for the size, so a stream that reports 0 adds nothing;
                    // a URI that fails to open is logged and skipped in the total.
                    totalBytes = totalBytes.add(BigDecimal.valueOf(contentResolver.openInputStream(uri).available()));
                } catch (final IOException ex) {
                    Timber.e(ex);
                }
            }

            for (final Uri uri : uris) {
                // save the media file in the main directory
                // create the thumbnail and save too
                try {
                    // The third argument is a hundredth of the total, truncated: a total of 12345
                    // bytes gives 123.45 and then 123. Passing this makes saveMedia report copied
                    // bytes to onUpdate.
                    final File mainFile = Application.getInstance().getMediaManager().saveMedia(uri, this, totalBytes.divide(BigDecimal.valueOf(100)).longValue());

                    // The media type is judged from the saved file's name, not from the source
                    // URI.
                    final UiUtils.MediaType mediaTypeFromFilename = UiUtils.getMediaTypeFromFileName(mainFile.getAbsolutePath());

                    if (UiUtils.MediaType.VIDEO == mediaTypeFromFilename) {
                        // create a thumbnail for a video
                        final InputStream inputStream = contentResolver.openInputStream(uri);

                        // createVideoThumbnail needs a path, so the video is first copied to a
                        // temp file, which is deleted once the bitmap is made.
                        final File tempFile = File.createTempFile("temp", ".media", getBaseContext().getCacheDir());
                        final FileOutputStream tfos = new FileOutputStream(tempFile);
                        IOUtils.copy(inputStream, tfos);
                        tfos.close();

                        final Bitmap videoBitmap = ThumbnailUtils.createVideoThumbnail(tempFile.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        tempFile.delete();

                        // then create a full size version
                        final String thumbnailFullPath = UiUtils.getFullThumbFilenameFromOrigFilname(mainFile.getAbsolutePath(), Application.getInstance().getFullSizeThumbsMediaDir());
                        Application.getInstance().getMediaManager().saveBitmap(videoBitmap, new File(thumbnailFullPath));
                    }

                    Pair<String, String> originalFileBucketPair;

                    // Source path and bucket are found by scheme: content URIs through a
                    // MediaStore query, file URIs through Utils. Other schemes throw and only that
                    // URI is abandoned.
                    if (Utils.isContentUri(uri)) {
                        originalFileBucketPair = getOrigFilePathAndBucketFromContent(uri);
                        // A URI is queued for deletion only after its file was saved and its
                        // metadata read.
                        cleanupUris.add(uri);
                    } else if (Utils.isFileUri(uri)) {
                        originalFileBucketPair = Utils.getOriginalFilePathAndBucketFromFile(mediaTypeFromFilename, uri.getPath());
                        cleanupUris.add(uri);
                    } else {
                        throw new IllegalArgumentException("dont know how to handle: " + uri);
                    }

                    final MediaFile mediaFile = new MediaFile(mainFile.getAbsolutePath(), originalFileBucketPair.first, originalFileBucketPair.second);
                    Timber.d("adding to album: " + mediaFile);
                    album.getMediaFiles().add(mediaFile);
                } catch (final Exception ex) {
                    Timber.e(ex);
                    retrievalAndEncryptionException = ex;
                }
            }

            // A second latch, completed from hasFinished so the thread waits for the save to
            // finish.
            final FutureTask<Boolean> saveResultsFuture = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return true;
                }
            });

            NoSQL.with(getBaseContext()).using(Album.class).bucketId(Application.getBucketId()).addObserver(new OperationObserver() {
                @Override
                public void hasFinished() {
                    saveResultsFuture.run();
                }
            }).save(new NoSQLEntity<Album>(Application.getBucketId(), album.getId(), album));

            // block until save complete
            saveResultsFuture.get();
            Timber.v("album is saved");

            // The default of true means sources are deleted unless the caller turns this off.
            if (intent.getBooleanExtra(DELETE_POST_ENCRYPT, true)) {
                for (final Uri cleanupUri : cleanupUris) {
                    if (Utils.isContentUri(cleanupUri)) {
                        Timber.d("deleting: " + cleanupUri);
                        getContentResolver().delete(cleanupUri, null, null);
                    } else if (Utils.isFileUri(cleanupUri)) {
                        final File fileToDelete = new File(cleanupUri.getPath());
                        Timber.d("deleting: " + fileToDelete);
                        fileToDelete.delete();
                    } else {
                        throw new IllegalArgumentException("dont know how to handle: " + cleanupUri);
                    }
                }
            }
        } catch (final Exception ex) {
            // Covers errors before the loop and during the save or cleanup, such as an unknown
            // album or a missing URI extra.
            Timber.e(ex);
            retrievalAndEncryptionException = ex;
        } finally {
            // Each intent ends with exactly one broadcast: finished when no error was kept,
            // failure otherwise.
            if (null == retrievalAndEncryptionException) {
                finish();
            } else {
                final Intent returnIntent = new Intent(ENCRYPTION_SERVICE_FAILURE);
                // The exception travels as a Serializable extra to whoever listens for failures.
                returnIntent.putExtra(EXCEPTION, retrievalAndEncryptionException);
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(returnIntent);
            }
        }
    }

    private Pair<String, String> getOrigFilePathAndBucketFromContent(final Uri uri) {
        final String[] projection = new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        final Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();
        // Values come from the cursor's first row, read by column name with the Images column
        // constants.
        final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        final String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        cursor.close();

        return new Pair<String, String>(path, bucket);
    }

    private void publishProgress(final BigDecimal progressFraction) {
        final Intent returnIntent = new Intent(ENCRYPTION_SERVICE_PROGRESS);
        // The fraction runs from 0 to 1 and is sent as a double.
        returnIntent.putExtra(PROGRESS, progressFraction.doubleValue());
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(returnIntent);
    }

    private void finish() {
        final Intent returnIntent = new Intent(ENCRYPTION_SERVICE_FINISHED);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(returnIntent);
    }

    @Override
    public void onUpdate(final long increaseof) {
        // Increments add up across every URI in the intent, so progress covers the whole batch:
        // with a total of 2000, increments of 500 and 500 give 0.5.
        readBytes = readBytes.add(BigDecimal.valueOf(increaseof));
        // Streams that tell no size in advance leave the total at zero: no progress to tell then.
        if (totalBytes.signum() > 0) {
            // DECIMAL32 rounds to seven significant digits, which stops divide from throwing
            // ArithmeticException on quotients that never end, such as 1/3.
            publishProgress(readBytes.divide(totalBytes, MathContext.DECIMAL32));
        }
    }
}
