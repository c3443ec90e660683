/*
 * Static helpers used across the app: logging intents and bundles, picking an album cover image,
 * classifying failure results and URIs, and creating and deleting albums through the application's
 * album query builder. Other helpers copy streams with progress callbacks and a cancel flag, guess
 * file types, format URLs and sizes, build public export paths and show a one-time upgrade dialog.
 * Album creation and deletion finish asynchronously and report through observers, so the saved
 * records have not changed yet when those methods return. Besides album records, the only stored
 * state touched is one shared-preferences flag.
 */
package com.allero.privatebrowser.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.task.DeleteMediaTask;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class Utils {
    public static final String TAG = Utils.class.getName();

    public static final String EXCEPTION = "exception";
    public static final String ENOSPC = "ENOSPC";
    public static final int RESULT_ERROR = 2;

    /**
     * source is not used in the log text; the intent's string form is logged, then each extra.
     */
    public static void logIntent(String source, Intent intent){
        if(intent != null){
            Timber.d(intent.toString());
            logBundle(source, intent.getExtras());
        }else{
            Timber.d("intent was null");
        }

    }

    public static void logBundle(String source, Bundle bundle){
        if(bundle != null){
            for(String key : bundle.keySet()){
                // bundle.get reads any value type, and each key logs on its own line as key =
                // "value".
                Timber.d(key + " = \"" + bundle.get(key) + "\"");
            }
        }else{
            Timber.d("empty bundle");
        }
    }

    /**
     * Branch order sets priority. A picked cover wins whenever its Uri is set, even for an
     * encrypted album, and LAST_PHOTO loads the last Uri string in the media list. Encrypted or
     * LOCK_FOLDER albums without those show the lock icon. Otherwise the last media entry is
     * loaded, or a placeholder when the list is empty, and loaded images are resized to a
     * previewSize square and center-cropped.
     */
    public static void fillAlbumPreview(Album album, int previewSize, ImageView image) {

        if(album.getPreviewImageType() == Album.PreviewImageType.PICKED
                && album.getPreviewImageUri() != null){
            Uri imageUri = album.getPreviewImageUri();

            Timber.v("loading imageUri: " + imageUri);

            Application.getInstance().getPicassoInstance().load(imageUri)
                    .resize(previewSize, previewSize)
                    .centerCrop()
                    .into(image);
        } else if (album.getPreviewImageType() == Album.PreviewImageType.LAST_PHOTO
                && !album.getMediaUriStrs().isEmpty()) {
            Application.getInstance().getPicassoInstance().load(Uri.parse(album.getMediaUriStrs()
                    .get(album.getMediaUriStrs().size() -1)))
                    .resize(previewSize, previewSize)
                    .centerCrop()
                    .into(image);
        } else if (album.isEncrypted() || album.getPreviewImageType() == Album.PreviewImageType.LOCK_FOLDER) {
            image.setImageResource(R.drawable.ic_locked_folder);
        } else {
            if (!album.getMediaUriStrs().isEmpty()) {
                Application.getInstance().getPicassoInstance().load(Uri.parse(album.getMediaUriStrs()
                        .get(album.getMediaUriStrs().size() -1)))
                        .resize(previewSize, previewSize)
                        .centerCrop()
                        .into(image);
            } else {
                image.setImageResource(R.drawable.gallery_image_placeholder);
            }
        }
    }

    public static boolean isOutOfSpaceException(Intent resultIntent) {
        Bundle resultsBundle = resultIntent.getExtras();
        // Expects the result intent to carry extras with an Exception under the exception key. It
        // matches only an IOException whose message contains ENOSPC, the errno name for no space
        // left on the device.
        Exception exception = (Exception) resultsBundle.get(EXCEPTION);
        return exception != null && exception instanceof IOException && exception.getMessage().contains(ENOSPC);
    }

    public static boolean isFileUri(Uri sourceUri) {
        // A substring test on the scheme, so the Uri must carry a scheme.
        return sourceUri.getScheme().contains("file");
    }

    public static boolean isContentUri(Uri sourceUri) {
        return sourceUri.getScheme().contains("content");
    }

    public static Uri encryptedUriFromPath(String path) {
        return Uri.parse("encrypted://" + Application.getInstance().getPackageName() + path);
    }


    public static void deleteAlbum(final Album album, final OperationObserver operationObserver) {
        // The media files are removed first. The album record is deleted, and operationObserver
        // notified, only when onPostExecute reports success, so on failure the observer hears
        // nothing.
        new DeleteMediaTask() {
            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                if (isSuccessful) {
                    Application.getAlbumQueryBuilder().entityId(album.getId())
                            .addObserver(operationObserver)
                            .delete();
                }
            }
        }.execute(album.getMediaFiles().toArray(new MediaFile[album.getMediaFiles().size()]));
    }

    public static void setSecureFlag(Activity activity) {
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        activity.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static void updatingStreamCopy(InputStream inputStream, OutputStream outputStream,
                                          long updateInterval, StreamCopyUpdateListener listener) throws IOException {
        updatingStreamCopy(inputStream, outputStream, updateInterval, listener, null);
    }

    public interface StreamCopyUpdateListener {
        public void onUpdate(long sinceLastUpdate) throws InterruptedIOException;
    }

    /**
     * Stream copy with callbacks for the amount of bytes copied
     * @param inputStream - input. will not be closed.
     * @param outputStream - output. will not be closed
     * @param updateInterval interval at which update was called
     * @param updateListener - callback listener
     * @throws IOException
     */
    public static void updatingStreamCopy(InputStream inputStream, OutputStream outputStream,
                                          long updateInterval, StreamCopyUpdateListener updateListener,
                                          @Nullable AtomicBoolean cancelFlag) throws IOException {
        // Bytes accumulate until they reach updateInterval; the listener then gets the count since
        // its last call and the counter resets. With an interval of 100000 and full 32768-byte
        // reads, the first update comes after the fourth read with 131072. An interval of zero or
        // less reports after every read.
        final byte[] buffer = new byte[32 * 1024]; // 32K
        long sinceLastUpdate = 0;
        long currentBytesRead = 0;

        while ((currentBytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, (int) currentBytesRead);
            sinceLastUpdate += currentBytesRead;
            if (sinceLastUpdate >= updateInterval) {
                if (updateListener != null) {
                    updateListener.onUpdate(sinceLastUpdate);
                }
                sinceLastUpdate = 0;
            }
            // Checked after each write, so up to one buffer may be written after the flag is set.
            // CancellationException is unchecked and passes outside the IOException signature.
            if(cancelFlag != null && cancelFlag.get()){
                throw new CancellationException("cancel flag called");
            }
        }
        if(updateListener != null){
            // A final call reports the remainder, even when it is zero, so the values passed sum
            // to the total bytes copied.
            updateListener.onUpdate(sinceLastUpdate);
        }
    }


    public interface AlbumSavedObserver {
        void onAlbumSaved(String albumId);
    }

    public static void createAndSaveAlbum(String name, @Nullable String password, boolean isDownloads, final AlbumSavedObserver observer) {
        Timber.d("creating album: " + name);
        Album album = new Album();
        album.setName(name);
        // orderNumber is the creation time in milliseconds.
        album.setOrderNumber(System.currentTimeMillis());
        album.setIsDownloads(isDownloads);
        // an empty password leaves the album open
        if (!TextUtils.isEmpty(password)) album.setEncryptedPassword(password);
        // The id is generated here, not by the store, and reaches the observer only after the save
        // finishes.
        final String id = UUID.randomUUID().toString();
        NoSQLEntity<Album> albumNoSQLEntity = new NoSQLEntity<Album>(Application.getBucketId(), id, album);
        Application.getAlbumQueryBuilder().addObserver(new OperationObserver() {
            @Override
            public void hasFinished() {
                observer.onAlbumSaved(id);
            }
        }).save(albumNoSQLEntity);
    }


    /**
     * Determine type of a file by reading its byte contents,
     * falling back to the file extension.
     *
     * @param file file to inspect
     * @return mime type or null
     * @throws IOException
     */
    public static String getTypeFromContent(File file) throws IOException {
        // The stream is buffered because guessContentTypeFromStream needs mark and reset to peek
        // at the leading bytes; it is closed before the fallback runs.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        String type = URLConnection.guessContentTypeFromStream(in);
        IOUtils.closeQuietly(in);
        // The fallback maps only the extension, so its result depends on the file name, not the
        // bytes.
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(file.getAbsolutePath()));
    }

    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";

    public static boolean isLikelyAUrl(String input){
        return input != null &&
                (input.startsWith(HTTP_PREFIX) || input.startsWith(HTTPS_PREFIX));
    }

    public static String getHostOrNull(String url) {
        // getHost can also return null, for a string with no authority such as "abc".
        return url == null ? null : Uri.parse(url).getHost();
    }

    public static String formatBytes(long bytes){
        long megaBytes;
        String size;
        // Integer division truncates, and the MB branch needs strictly more than 1048576 bytes:
        // 1536 gives "1 KB", exactly 1048576 gives "1024 KB", 5500000 gives "5 MB" and anything
        // under 1024 bytes gives "0 KB".
        if(bytes > 1024 * 1024){
            megaBytes = bytes / (1024 * 1024);
            size = megaBytes + " MB";
        } else {
            megaBytes = bytes / 1024;
            size = megaBytes + " KB";
        }
        return size;
    }

    @NonNull
    public static Pair<String,String> getOriginalFilePathAndBucketFromFile(UiUtils.MediaType mediaType, String filename) {
        // Anything not VIDEO, null included, goes to the public Pictures directory. getName strips
        // directories, so "/a/b/c.mp4" as a video becomes c.mp4 under Movies.
        String galleryDir = mediaType == UiUtils.MediaType.VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        String filePath = new File(Environment.getExternalStoragePublicDirectory(galleryDir),
                FilenameUtils.getName(filename)).getAbsolutePath();

        String bucket = Application.DEFAULT_EXPORT_BUCKET_ID;
        return new Pair<String,String>(filePath, bucket);
    }

    @NonNull
    public static Pair<String,String> getExportFilePathAndBucket(UiUtils.MediaType mediaType, String filename) {
        // Builds the same path and bucket as getOriginalFilePathAndBucketFromFile.
        String galleryDir = mediaType == UiUtils.MediaType.VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        String filePath = new File(Environment.getExternalStoragePublicDirectory(galleryDir),
                FilenameUtils.getName(filename)).getAbsolutePath();

        String bucket = Application.DEFAULT_EXPORT_BUCKET_ID;
        return new Pair<String,String>(filePath, bucket);
    }

    /**
     * Shown at most once per preference store: the flag is written right after show, without
     * waiting for the OK button, and apply saves it asynchronously. The dialog cannot be cancelled
     * with back or an outside touch, so OK is the way to close it.
     */
    public static void showFreeProUpgradeCongratsDialogIfNeeded(Context mContext, Dao mDao) {
        boolean hasShownFreeProCongratsDialog = mDao.getSharedPreferences()
                .getBoolean(Dao.Companion.getHAS_SHOWN_FREE_PRO_UPGRADE_CONGRATS(), false);
        if(!hasShownFreeProCongratsDialog){
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.free_pro_upgrade_title);
            builder.setMessage(mContext.getString(R.string.free_pro_upgrade_message));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setCancelable(false);
            builder.create().show();

            //mark the dialog as seen
            mDao.getSharedPreferences().edit()
                    .putBoolean(Dao.Companion.getHAS_SHOWN_FREE_PRO_UPGRADE_CONGRATS(), true).apply();
        }
    }
}
