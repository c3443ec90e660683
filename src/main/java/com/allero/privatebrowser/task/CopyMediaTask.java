/*
 * Copies media files into the app's original-media directory under fresh names and records each
 * copy in a destination album, off the main thread. For each source it copies the bytes. For
 * videos it also copies the full-size thumbnail. It then adds a MediaFile that points at the new
 * path but keeps the source's original path and bucket name. After the loop the album is saved
 * once through the album query builder. The background thread then blocks until the save observer
 * fires or 10 seconds pass.
 */
package com.allero.privatebrowser.task;

import android.os.AsyncTask;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.util.UiUtils;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class CopyMediaTask extends AsyncTask<MediaFile, BigDecimal, Void> {
    private static final String TAG = CopyMediaTask.class.getCanonicalName();

    /**
     * Album that receives one new MediaFile per successful copy; it is changed in place and then
     * saved as a whole at the end of doInBackground.
     */
    Album destinationAlbum;

    public CopyMediaTask(Album destinationAlbum) {
        this.destinationAlbum = destinationAlbum;
    }

    @Override
    protected Void doInBackground(MediaFile... mediaFileToCopy) {
        for (MediaFile mediaFile : mediaFileToCopy) {
            String mediaFilePath = mediaFile.getFilePath();

            String fileExtension = FilenameUtils.getExtension(mediaFilePath);

            File destinationFile = null;
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                // The new name starts with the current time in milliseconds and keeps the source
                // extension, e.g. 12345678901231234567890.mp4; createTempFile makes it unique, so
                // the copy reuses neither the source name nor that of another copy.
                destinationFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), "." + fileExtension, Application.getInstance().getOrigMediaDir());
                in = new FileInputStream(mediaFilePath);
                out = new FileOutputStream(destinationFile);

                IOUtils.copyLarge(in, out);

                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);

                // Thumbnail paths are derived from media paths, so the copy needs its own
                // thumbnail at the path derived from destinationFile. An IOException here also
                // lands in the catch below, which deletes the already copied video and leaves it
                // out of the album.
                if(UiUtils.getMediaTypeFromFileName(mediaFile.getFilePath()) == UiUtils.MediaType.VIDEO) {
                    // copy the thumbnail
                    String inThumb = UiUtils.getFullThumbFilenameFromOrigFilname(mediaFile.getFilePath(), Application.getInstance().getFullSizeThumbsMediaDir());
                    String outThumb = UiUtils.getFullThumbFilenameFromOrigFilname(destinationFile.getAbsolutePath(), Application.getInstance().getFullSizeThumbsMediaDir());

                    in = new FileInputStream(inThumb);
                    out = new FileOutputStream(outThumb);

                    IOUtils.copyLarge(in, out);

                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }

                // add file to the destination album
                destinationAlbum.getMediaFiles().add(new MediaFile(destinationFile.getAbsolutePath(), mediaFile.getOrigFilePath(), mediaFile.getOrigBucketName()));

                Timber.d("copied: " + mediaFile.getFilePath() + " -> " + destinationFile.getAbsolutePath());
            } catch (IOException e) {
                // A failed file is logged, its copy removed and skipped; the rest are still copied
                // and the album is still saved.
                Timber.e(e);
                if (destinationFile != null) {
                    destinationFile.delete();
                }
            } finally {
                // These closes cover the paths where an exception left a stream open; on success
                // they only repeat the closes above.
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }

        // The save is asynchronous: the observer runs trueFutureTask when it finishes, and get()
        // below blocks this background thread so onPostExecute normally runs only after the album
        // is stored.
        final TrueFutureTask trueFutureTask = new TrueFutureTask();
        Application.getAlbumQueryBuilder().addObserver(new OperationObserver() {
            @Override
            public void hasFinished() {
                trueFutureTask.run();
            }
        }).save(new NoSQLEntity<>(Application.getBucketId(), destinationAlbum.getId(), destinationAlbum));

        try {
            // A timeout after 10 seconds, or any other failure while waiting, is only logged, and
            // the task still returns normally.
            trueFutureTask.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }
}
