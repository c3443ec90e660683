/*
 * Runs media downloads on at most three background worker threads and stores each finished file in
 * an album. queueDownload pushes a DownloadStatus onto a shared deque and starts a worker if fewer
 * than N_THREADS are running. Each worker pops entries, runs doDownload on each one, and exits
 * when the deque is empty. doDownload fetches either an m3u8 playlist or a plain URL, saves the
 * result through MediaManager, then appends a MediaFile to the album record and waits for that
 * save to finish. Status objects are shared mutable state: workers write progress into them,
 * removeDownload sets them to CANCELLED, and observers are told of changes on the main thread.
 */
package com.allero.privatebrowser.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.crypto.MediaManager;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.task.TrueFutureTask;
import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.UiUtils.MediaType;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.colintmiller.simplenosql.RetrievalCallback;
import com.m3u8downloader.PlaylistDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTimeUtils;

public class DownloadManager extends Observable {
    private static final String TAG = DownloadManager.class.getCanonicalName();

    /**
     * Upper bound on live workers; queueDownload starts a new thread only while threads.size() is
     * below this.
     */
    public static final int N_THREADS = 3;

    /**
     * Nominal total for playlist downloads, so downloadedBytes holds a percentage and the usual
     * downloaded/total ratio still works: 42 percent gives 42 of 100.
     */
    public static final long M3U8_SIZE = 100;

    /**
     * Workers currently counted as running; each holds its current entry in
     * DownloadThread.downloadStatus, which is how in-progress entries are found.
     */
    private List<DownloadThread> threads = Collections.synchronizedList(new LinkedList<>());

    /**
     * Pending entries. push and pop both work at the head, so the most recently queued entry is
     * started first.
     */
    private LinkedBlockingDeque<DownloadStatus> queue = new LinkedBlockingDeque<>();

    /**
     * Finished and cancelled entries, kept for display until clearDownloads. A status can be added
     * twice if removeDownload is called twice, but the getters remove repeats through a set.
     */
    private List<DownloadStatus> stoppedDownloads = Collections.synchronizedList(new LinkedList<>());

    private Context context;
    private MediaManager mediaManager;
    private AppRater appRater;
    /**
     * Bound to the main looper, so observer notifications run on the UI thread whatever thread
     * changed the status.
     */
    private Handler mainThreadHandler;

    public DownloadManager(Context context, MediaManager mediaManager, AppRater appRater) {
        this.context = context.getApplicationContext();
        this.mediaManager = mediaManager;
        this.appRater = appRater;

        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Worker loop shared by all workers; the cast means it must run only on a DownloadThread,
     * which queueDownload ensures.
     */
    private Runnable downloadRunnable = new Runnable() {
        public void run() {
            DownloadThread thread = (DownloadThread) Thread.currentThread();
            try {
                // pop throws NoSuchElementException on an empty deque, for example when
                // removeDownload took the only queued entry before this thread started; the catch
                // below treats that as a normal exit.
                DownloadStatus downloadStatus = queue.pop();

                while (downloadStatus != null) {
                    // Published before the state change so getDownloads can list the entry while
                    // it runs.
                    thread.downloadStatus = downloadStatus;

                    downloadStatus.state = DownloadStatus.IN_PROGRESS;
                    downloadStatus.startTime = DateTimeUtils.currentTimeMillis();

                    doDownload(downloadStatus);

                    // Taken under the manager's lock, as queueDownload adds: a worker that finds the
                    // queue empty leaves the workers in the same step, so a new entry either is taken
                    // by a worker still counted or starts one.
                    synchronized (DownloadManager.this) {
                        downloadStatus = queue.poll();
                        if (downloadStatus == null) {
                            threads.remove(thread);
                        }
                    }
                }
            }
            catch (NoSuchElementException e) {
                Log.d(TAG, thread.getName() + ": finished, no more elements");
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            finally {
                Log.d(TAG, thread.getName() + ": exiting");
                // Clears the published entry and removes the thread again; the removal does
                // nothing if the loop already did it, and it covers exits through an exception.
                thread.downloadStatus = null;
                synchronized(DownloadManager.this) {
                    threads.remove(thread);
                }
                // Notifies after exit so observers see the entry leave the in-progress set.
                statusUpdated();
            }
        }
    };

    /**
     * Each entry gets a random uuid, which is the identity equals and hashCode use in every set
     * and list below.
     */
    public void queueDownload(String title, String downloadUrl, String destAlbum, String pageUrl) {
        DownloadStatus downloadStatus = new DownloadStatus();
        downloadStatus.albumId = destAlbum;
        downloadStatus.downloadUrl = downloadUrl;
        downloadStatus.pageUrl = pageUrl;
        downloadStatus.title = title;
        downloadStatus.startTime = 0;
        downloadStatus.uuid = UUID.randomUUID().toString();
        downloadStatus.state = DownloadStatus.QUEUED;

        synchronized(this) {
            queue.push(downloadStatus);

            // With three workers running, a fourth call only queues its entry, and an existing
            // worker picks it up in its poll step.
            if (threads.size() < N_THREADS) {
                DownloadThread thread = new DownloadThread(downloadRunnable, "download-manager-" + threads.size());
                thread.setDaemon(false);
                thread.setPriority(Thread.MIN_PRIORITY);
                threads.add(thread);
                thread.start();
            }
        }

        statusUpdated();
    }

    /**
     * Returns a snapshot in the order stopped, in progress, queued. The LinkedHashSet drops
     * repeats by uuid, so an entry cancelled mid-download, which sits both in stoppedDownloads and
     * on its worker, appears once, in its stopped position.
     */
    public List<DownloadStatus> getDownloads() {
        synchronized(this) {
            Set<DownloadStatus> statuses = new LinkedHashSet<>();
            statuses.addAll(stoppedDownloads);
            addInProgressDownloads(statuses);
            statuses.addAll(queue);

            List<DownloadStatus> l = new LinkedList<>();
            l.addAll(statuses);

            return l;
        }
    }

    /**
     * Same snapshot without stoppedDownloads; an in-progress entry that was just cancelled stays
     * listed until its worker moves on.
     */
    public List<DownloadStatus> getActiveDownloads() {
        synchronized(this) {
            Set<DownloadStatus> statuses = new LinkedHashSet<>();
            addInProgressDownloads(statuses);
            statuses.addAll(queue);

            List<DownloadStatus> l = new LinkedList<>();
            l.addAll(statuses);

            return l;
        }
    }

    /**
     * Drops only stopped entries, and unlike the other paths it notifies observers directly on the
     * calling thread.
     */
    public void clearDownloads() {
        stoppedDownloads.clear();
        setChanged();
        notifyObservers();
    }

    /**
     * A queued entry is taken out of the deque. An in-progress entry stays with its worker, whose
     * progress callbacks see CANCELLED and stop by throwing InterruptedIOException.
     */
    public synchronized void removeDownload(DownloadStatus downloadStatus) {
        if (downloadStatus.state == DownloadStatus.QUEUED) {
            queue.remove(downloadStatus);
        }

        downloadStatus.state = DownloadStatus.CANCELLED;
        downloadStatus.downloadedBytes = 0;
        stoppedDownloads.add(downloadStatus);

        statusUpdated();
    }

    /**
     * True only when nothing is queued, running or kept as stopped.
     */
    public boolean isEmpty() {
        synchronized(this) {
            return queue.isEmpty() && stoppedDownloads.isEmpty() && threads.isEmpty();
        }
    }

    /**
     * Blocks its worker for the whole transfer and album save. The entry becomes FINISHED when a
     * file was saved, a content type is known and the album update completes, and FAILED on any
     * other result or exception. On InterruptedIOException the CANCELLED state set by
     * removeDownload is left as it is. The temp file is deleted in every case.
     */
    private void doDownload(DownloadStatus downloadStatus) {
        File temp = null;
        try {
            String contentType = "";
            long mediaDuration = -1;
            File result = null;
            // The extension is taken from the URL, so "x.m3u8" takes the playlist branch and
            // anything else takes the direct URL branch.
            if ("m3u8".equals(FilenameUtils.getExtension(downloadStatus.downloadUrl))) {
                // playlist progress is reported as a percentage of M3U8_SIZE
                downloadStatus.totalSizeInBytes = M3U8_SIZE;
                // Used as a latch: the worker waits in get() until a listener call runs it.
                final TrueFutureTask futureTask = new TrueFutureTask();
                PlaylistDownloader playlistDownloader = new PlaylistDownloader(downloadStatus.downloadUrl, new PlaylistDownloader.DownloadListener() {
                    @Override
                    public void onStartDownload(String url) {
                        downloadStatus.downloadedBytes = 0;
                        statusUpdated();
                    }
                    @Override
                    public void onProgressUpdate(int percentage) {
                        // Once the entry is cancelled or the latch is done, any further update
                        // only releases the latch, so the worker wakes and the CANCELLED check
                        // below throws.
                        if (downloadStatus.state != DownloadStatus.CANCELLED && !futureTask.isDone()) {
                            if (percentage < 100) {
                                downloadStatus.downloadedBytes = percentage;
                                statusUpdated();
                            }
                            else {
                                downloadStatus.downloadedBytes = downloadStatus.totalSizeInBytes;
                                futureTask.run();
                                statusUpdated();
                            }
                        }
                        else {
                            futureTask.run();
                        }
                    }
                });
                temp = File.createTempFile("m3u8", ".mp4", context.getCacheDir());
                playlistDownloader.download(temp.getAbsolutePath());
                futureTask.get();
                // A cancelled entry ends in the InterruptedIOException catch, which only logs and
                // keeps the CANCELLED state.
                if (downloadStatus.state == DownloadStatus.CANCELLED) {
                    throw new InterruptedIOException();
                }
                contentType = "video/mp4";
                // Duration is not read for playlists, so their MediaFile gets -1.
                mediaDuration = -1;
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(temp.getAbsolutePath(),
                        MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                result = mediaManager.saveMedia(new FileInputStream(temp), Long.MAX_VALUE, contentType, null);
                String thumbPath = UiUtils.getFullThumbFilenameFromOrigFilname(result.getAbsolutePath(), Application.getInstance().getFullSizeThumbsMediaDir());
                Application.getInstance().getMediaManager().saveBitmap(thumbnail, new File(thumbPath));
            }
            else {
                URLConnection uconn = new URL(downloadStatus.downloadUrl).openConnection();
                // getContentLength returns -1 when the server sends no length, and that value
                // becomes totalSizeInBytes.
                long contentLength = uconn.getContentLength();
                contentType = uconn.getContentType();
                Log.d(TAG, "contentType: " + contentType + " url: " + downloadStatus.downloadUrl);
                InputStream inputStream = uconn.getInputStream();
                // Running byte total: each listener call adds the amount it reports, so
                // downloadedBytes is the cumulative count.
                final AtomicLong currentRead = new AtomicLong(0);
                downloadStatus.totalSizeInBytes = contentLength;

                // Image responses go straight into MediaManager without a temp file.
                if (UiUtils.getMediaTypeFromMime(contentType) == MediaType.IMAGE) {
                    result = Application.getInstance().getMediaManager().saveMedia(inputStream, contentLength / 100, contentType, new Utils.StreamCopyUpdateListener() {
                        @Override
                        public void onUpdate(long totalRead) throws InterruptedIOException {
                            // Throwing from the listener is how cancellation stops the copy; the
                            // exception reaches the cancelled catch at the end of doDownload.
                            if (downloadStatus.state == DownloadStatus.CANCELLED) {
                                throw new InterruptedIOException("download cancelled");
                            }

                            downloadStatus.downloadedBytes = currentRead.addAndGet(totalRead);
                            statusUpdated();
                        }
                    });

                    // Set to the full length after the copy, so progress ends complete even if the
                    // last update came earlier.
                    downloadStatus.downloadedBytes = contentLength;
                    statusUpdated();
                }
                else if (UiUtils.getMediaTypeFromMime(contentType) == MediaType.VIDEO
                        || UiUtils.getMediaTypeFromFileName(downloadStatus.downloadUrl) == MediaType.VIDEO) {

                    //thumbnail
                    temp = File.createTempFile("temp", "temp", context.getCacheDir()); //save video to file and create thumnail
                    // Video is first copied to a temp file because the thumbnail and duration
                    // readers both need a local path. This branch is also taken when the MIME type
                    // is not video but the URL file name maps to video.
                    Utils.updatingStreamCopy(inputStream, new FileOutputStream(temp), contentLength / 100, new Utils.StreamCopyUpdateListener() {
                        @Override
                        public void onUpdate(long totalRead) throws InterruptedIOException {
                            if (downloadStatus.state == DownloadStatus.CANCELLED) {
                                throw new InterruptedIOException("download cancelled");
                            }

                            downloadStatus.downloadedBytes = currentRead.addAndGet(totalRead);
                            statusUpdated();
                        }
                    });

                    downloadStatus.downloadedBytes = contentLength;
                    statusUpdated();
                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(temp.getAbsolutePath(),
                            MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    //End thumbnail

                    //Duration
                    try {
                        // Any failure here, including a missing duration that makes parseLong
                        // throw, is logged and leaves mediaDuration at -1.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(context, Uri.fromFile(temp));
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        mediaDuration = Long.parseLong(duration);
                    }catch (Exception e){
                        Log.e(TAG, e.getMessage(), e);
                    }
                    //End Duration

                    // An unrecognised or missing content type falls back to a MIME type guessed from
                    // the URL, which the check below and the album entry then read.
                    if(UiUtils.getMediaTypeFromMime(contentType)==null)
                        contentType = UiUtils.getMimeTypeFromFilePath(downloadStatus.downloadUrl);
                    result = Application.getInstance().getMediaManager().saveMedia(new FileInputStream(temp), contentLength / 100, contentType, null);
                    String thumbPath = UiUtils.getFullThumbFilenameFromOrigFilname(result.getAbsolutePath(), Application.getInstance().getFullSizeThumbsMediaDir());
                    Application.getInstance().getMediaManager().saveBitmap(thumbnail, new File(thumbPath));
                    //save thumbnail
                }
                else {
                    // result stays null here, so the check below marks the entry FAILED.
                    Log.e(TAG, "unable to determine how to deal with contentType: " + contentType);
                }
            }

            if (result != null && result.exists() && !TextUtils.isEmpty(contentType)) {
                final File _outputFile = result;
                final long _durationMillis = mediaDuration;
                final String _contentType = contentType;
                // Latch for the asynchronous album lookup and save; the worker blocks in get()
                // below until the save observer runs it.
                final TrueFutureTask trueFutureTask = new TrueFutureTask();
                Application.getAlbumQueryBuilder().entityId(downloadStatus.albumId).retrieve(new RetrievalCallback<Album>() {
                    @Override
                    public void retrievedResults(List<NoSQLEntity<Album>> entities) {
                        // The album may have been deleted meanwhile: cancelling the latch makes
                        // get() throw, and the entry fails below.
                        if (entities.isEmpty()) {
                            trueFutureTask.cancel(false);
                            return;
                        }
                        final Album album = entities.get(0).getData();

                        // The MIME type decides the media type, with the URL file name as
                        // fallback, and that type selects the export path and bucket for the
                        // MediaFile.
                        MediaType type = UiUtils.getMediaTypeFromMime(_contentType);
                        if(type==null)
                            type = UiUtils.getMediaTypeFromFileName(downloadStatus.downloadUrl);

                        Pair<String, String> info = Utils.getExportFilePathAndBucket(type, _outputFile.getAbsolutePath());

                        MediaFile mediaFile = new MediaFile(_outputFile.getAbsolutePath(), info.first, info.second,
                                _durationMillis, downloadStatus.downloadUrl, downloadStatus.title, downloadStatus.uuid);
                        album.getMediaFiles().add(mediaFile);
                        // The latch is released only when this save reports finished, so FINISHED
                        // is set after the album record is written.
                        Application.getAlbumQueryBuilder().addObserver(new OperationObserver() {
                            @Override
                            public void hasFinished() {
                                trueFutureTask.run();
                            }
                        }).save(new NoSQLEntity<Album>(Application.getBucketId(), album.getId(), album));
                    }
                });
                // A cancelled latch makes get() throw, and the generic catch turns that into
                // FAILED.
                trueFutureTask.get();
                downloadStatus.state = DownloadStatus.FINISHED;
                downloadStopped(true, downloadStatus);
            }
            else {
                downloadStatus.state = DownloadStatus.FAILED;
                downloadStopped(false, downloadStatus);
            }
        }
        catch (InterruptedIOException e) {
            Log.i(TAG, "cancelled: " + downloadStatus);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            downloadStatus.state = DownloadStatus.FAILED;
            downloadStopped(false, downloadStatus);
        }
        finally {
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * Records a successful entry in stoppedDownloads at most once and posts notifyObservers with
     * success as its argument; failed entries are not added here.
     */
    private void downloadStopped(final Boolean success, final DownloadStatus downloadStatus) {
        if (success) {
            appRater.thingHappened("download_finished");
        }

        // Sets the changed flag before posting, so the posted notify finds it set.
        setChanged();
        synchronized(this) {
            if (success && !stoppedDownloads.contains(downloadStatus)) {
                stoppedDownloads.add(downloadStatus);
            }
        }

        mainThreadHandler.post(new Runnable() {
            public void run() {
                notifyObservers(success);
            }
        });
    }

    /**
     * Flags a change and posts a notification. Observable clears the flag when it notifies, so
     * several updates posted close together may reach observers as one notification.
     */
    private void statusUpdated() {
        setChanged();
        mainThreadHandler.post(new Runnable() {
            public void run() {
                notifyObservers();
            }
        });
    }

    private void addInProgressDownloads(Set<DownloadStatus> set) {
        // Iterating a synchronized list needs its lock held by hand; holding it keeps workers from
        // being added or removed during the loop.
        synchronized (threads) {
            for (DownloadThread thread : threads) {
                if (thread.downloadStatus != null) {
                    try {
                        set.add(thread.downloadStatus);
                    }
                    catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Holds the entry it is working on, so code outside the worker can list in-progress downloads.
     */
    private class DownloadThread extends Thread  {
        private DownloadStatus downloadStatus = null;

        DownloadThread(Runnable runnable, String name) {
            super(runnable, name);
        }
    }
}
