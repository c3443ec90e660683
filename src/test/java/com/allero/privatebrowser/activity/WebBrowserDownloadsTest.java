/*
 * Robolectric tests of media downloads started from a video page. Files come from a local
 * HttpServer while the activity's downloadManager fetches, cancels or fails them. The tests then
 * check the downloads album, thumbnails, the downloads list, the status banner, the drawer count
 * and the upgrade screen. Workers run off the main thread, so state is polled with await while
 * idle and frame run the main looper. slow.mp4 blocks on the release latch, which keeps a download
 * running for as long as a test needs.
 */
package com.allero.privatebrowser.activity;

import static com.allero.privatebrowser.TestSupport.await;
import static com.allero.privatebrowser.TestSupport.click;
import static com.allero.privatebrowser.TestSupport.idle;
import static com.allero.privatebrowser.TestSupport.next;
import static com.allero.privatebrowser.TestSupport.withText;
import static com.allero.privatebrowser.activity.WebBrowserActivityTest.drawer;
import static com.allero.privatebrowser.activity.WebBrowserActivityTest.frame;
import static com.allero.privatebrowser.activity.WebBrowserActivityTest.openBrowser;
import static com.allero.privatebrowser.activity.WebBrowserActivityTest.showPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.toolbox.DownloadStatus;
import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Every test runs with EightPixelVideos, so thumbnails can be built from the zero-filled files
 * served below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebBrowserDownloadsTest.EightPixelVideos.class)
public class WebBrowserDownloadsTest {

    /** Robolectric decodes no video: here every file is an 8x8 video of 8 ms, whose frame makes the thumbnail. */
    @Implements(MediaMetadataRetriever.class)
    public static class EightPixelVideos extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            // Every metadata key reads "8", so duration, width and height all come out as 8.
            return "8";
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            // Any frame request yields a blank 8x8 bitmap, enough for a thumbnail file to be
            // written.
            return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The slow.mp4 handler waits on this mid-body. stop counts it down as well, so no handler
     * thread stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /** clip.mp4 (3000 bytes), bare.mp4 (the same without a content type), list.m3u8 of two 1000-byte segments, and slow.mp4, which stops half-way until released. */
    @Before
    public void serve() throws IOException {
        // Port 0 picks a free port, which base records below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The playlist names two .ts segments of 1000 bytes each. Every other path gets 3000
            // zero bytes.
            byte[] body = path.endsWith(".m3u8") ? "#EXTM3U\n#EXTINF:1,\nseg0.ts\n#EXTINF:1,\nseg1.ts\n#EXT-X-ENDLIST\n".getBytes()
                    : new byte[path.endsWith(".ts") ? 1000 : 3000];
            // bare.mp4 is sent without a Content-Type, to cover downloads that have none.
            if (!path.equals("/bare.mp4")) {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            }
            // slow.mp4 announces twice its body, 6000 bytes, so the client keeps reading after the
            // first 3000 are flushed.
            exchange.sendResponseHeaders(200, path.equals("/slow.mp4") ? 2 * body.length : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (path.equals("/slow.mp4")) {
                    out.flush();
                    // Blocks this handler thread until release. The cached pool lets other
                    // requests be served meanwhile.
                    release.await();
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // The interrupt is wrapped in IOException, the checked exception the handler may
                // throw.
                throw new IOException(e);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    /** A video page offers its media, and the user taps Download. */
    static void downloadFromPage(WebBrowserActivity browser, String media) {
        // The page script names the media URL in the form the activity looks for on this site, and
        // the download dialog appears under MEDIA_DOWNLOAD_DIALOG.
        showPage(browser, "https://www.xvideos.com/video1/clip", "<html><script>html5player.setVideoUrlHigh('" + media + "');</script></html>");
        await(() -> browser.getSupportFragmentManager().findFragmentByTag(WebBrowserActivity.MEDIA_DOWNLOAD_DIALOG) != null);
        DialogFragment dialog = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag(WebBrowserActivity.MEDIA_DOWNLOAD_DIALOG);
        ((View) withText(dialog.getDialog().getWindow().getDecorView(), "Download").getParent()).performClick();
        idle();
    }

    /** Until the count of finished downloads is reached and the workers have posted their last news. */
    static void awaitFinished(WebBrowserActivity browser, int count) {
        // count is the running total of finished downloads, not just new ones. The active list
        // must also be empty, so the workers are done.
        await(() -> browser.downloadManager.getActiveDownloads().isEmpty()
                && browser.downloadManager.getDownloads().stream().filter(d -> d.state == DownloadStatus.FINISHED).count() == count);
    }

    static Album downloadsAlbum() {
        List<Album> found = new ArrayList<>();
        // retrieve answers asynchronously, so matches are gathered into found and waited on. The
        // first album flagged isDownloads is returned.
        Application.getAlbumQueryBuilder().retrieve(albums -> {
            for (NoSQLEntity<Album> album : albums) {
                if (album.getData().isDownloads()) found.add(album.getData());
            }
        });
        await(() -> !found.isEmpty());
        return found.get(0);
    }

    /** slow.mp4 from a page, once it is running. */
    private DownloadStatus startSlow(WebBrowserActivity browser) {
        downloadFromPage(browser, base + "/slow.mp4");
        // Waiting for bytes ensures the download is mid-body and held by the release latch.
        await(() -> browser.downloadManager.getActiveDownloads().size() == 1
                && browser.downloadManager.getActiveDownloads().get(0).downloadedBytes > 0);
        return browser.downloadManager.getActiveDownloads().get(0);
    }

    /** The first view with the id, once it is laid out and shown. */
    static View shown(Activity activity, int id) {
        // frame() moves the looper on each poll so that the view gets laid out and shown.
        await(() -> frame() && activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }

    @Test
    public void aVideoAndAPlaylistLandInTheDownloadsAlbumAndShowInTheDownloadsList() {
        WebBrowserActivity browser = openBrowser();
        // An unrelated album exists too, yet all three files must land in the downloads album.
        Application.getAlbumQueryBuilder().save(new NoSQLEntity<>(Application.getBucketId(), "0", new Album("Holidays")));
        downloadFromPage(browser, base + "/clip.mp4");
        awaitFinished(browser, 1);
        downloadFromPage(browser, base + "/list.m3u8");
        awaitFinished(browser, 2);
        downloadFromPage(browser, base + "/bare.mp4");
        awaitFinished(browser, 3);

        List<MediaFile> media = downloadsAlbum().getMediaFiles();
        assertEquals(3, media.size());
        // Sizes follow the download order: clip 3000, the playlist's two segments joined as 1000 +
        // 1000 = 2000, and bare 3000.
        assertEquals(3000, new File(media.get(0).getFilePath()).length());
        assertEquals(2000, new File(media.get(1).getFilePath()).length());
        assertEquals(3000, new File(media.get(2).getFilePath()).length());
        // Each file got a full-size thumbnail from the shadowed frame.
        for (MediaFile file : media) {
            assertTrue(new File(UiUtils.getFullThumbFilenameFromOrigFilname(file.getFilePath(),
                    Application.getInstance().getFullSizeThumbsMediaDir())).exists());
        }

        drawer(browser, "Downloads");
        Activity downloads = next(browser);
        // Play on the listed download opens the gallery pager, which must show the downloads
        // album.
        shown(downloads, R.id.play).performClick();
        idle();
        GalleryPagerActivity pager = next(downloads);
        await(() -> pager.album != null);
        assertEquals(downloadsAlbum().getId(), pager.album.getId());

        // Clear removes finished rows from the list.
        click(downloads, "Clear");
        frame();
        assertNull(withText(downloads.getWindow().getDecorView(), "Finished"));
    }

    @Test
    public void aRunningDownloadIsCountedInBannerAndDrawerAndCanBeCancelled() {
        WebBrowserActivity browser = openBrowser();
        startSlow(browser);

        // While one download runs, the banner reads "1 download" and the drawer's Downloads entry
        // shows a count of 1.
        assertEquals("1 download", ((TextView) browser.findViewById(R.id.label)).getText().toString());
        drawer(browser, "Downloads");
        assertEquals("1", ((TextView) ((View) withText(browser.getWindow().getDecorView(), "Downloads").getParent())
                .findViewById(R.id.count)).getText().toString());

        // The banner opens the downloads list.
        browser.findViewById(R.id.download_status_banner).performClick();
        Activity downloads = next(browser);
        shown(downloads, R.id.cancel).performClick();
        // Released after the cancel so the server thread can end. The cancelled download adds no
        // media, and the banner goes GONE.
        release.countDown();
        await(() -> browser.downloadManager.getActiveDownloads().isEmpty()
                && browser.findViewById(R.id.download_status_banner).getVisibility() == View.GONE);

        assertEquals(DownloadStatus.CANCELLED, browser.downloadManager.getDownloads().get(0).state);
        assertTrue(downloadsAlbum().getMediaFiles().isEmpty());
    }

    @Test
    public void aListedDownloadShowsFinishedOnceItEnds() throws InterruptedException {
        WebBrowserActivity browser = openBrowser();
        DownloadStatus download = startSlow(browser);
        browser.findViewById(R.id.download_status_banner).performClick();
        Activity downloads = next(browser);
        shown(downloads, R.id.cancel);

        release.countDown();
        // Once the album is saved, the worker's last news reaches the main thread at once, as it
        // does while that thread is busy.
        for (long end = System.currentTimeMillis() + 10000; download.state != DownloadStatus.FINISHED; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        Thread.sleep(100);
        shown(downloads, R.id.play);
        // A finished row hides cancel as INVISIBLE and shows play and the Finished label.
        assertEquals(View.INVISIBLE, downloads.findViewById(R.id.cancel).getVisibility());
        assertNotNull(withText(downloads.getWindow().getDecorView(), "Finished"));
    }

    @Test
    public void aDownloadWhoseAlbumIsDeletedMeanwhileFails() {
        WebBrowserActivity browser = openBrowser();
        DownloadStatus download = startSlow(browser);
        AtomicBoolean deleted = new AtomicBoolean();
        // The downloads album is deleted while slow.mp4 is held, and the callback marks when the
        // deletion is done.
        Utils.deleteAlbum(downloadsAlbum(), () -> deleted.set(true));
        await(deleted::get);

        release.countDown();
        await(() -> browser.downloadManager.getActiveDownloads().isEmpty());
        // A download whose album is gone ends FAILED and drops out of getDownloads.
        assertEquals(DownloadStatus.FAILED, download.state);
        assertTrue(browser.downloadManager.getDownloads().isEmpty());
    }

    @Test
    public void fiveFinishedDownloadsAndAVideoShownOpenTheUpgradeScreenWhileNotBought() {
        WebBrowserActivity browser = openBrowser();
        // This first download counts toward the five.
        downloadFromPage(browser, base + "/clip.mp4");
        awaitFinished(browser, 1);
        drawer(browser, "Downloads");
        Activity downloads = next(browser);
        shown(downloads, R.id.play).performClick();
        idle();
        Activity pager = next(downloads);
        // Playing from the pager starts another activity, which next takes off the queue so that
        // the checks below see only later starts.
        shown(pager, R.id.play_icon).performClick();
        next(pager);

        // A browser is reached again through the drawer of the downloads list.
        drawer(downloads, "Browser");
        WebBrowserActivity again = next(downloads);
        for (int i = 2; i <= 5; i++) {
            // download() is called directly, without the page dialog.
            again.download(base + "/clip.mp4");
            awaitFinished(again, i);
            idle();
            Intent started = shadowOf(again).getNextStartedActivity();
            // Only the fifth finished download starts UpgradeActivity; the second to fourth start
            // nothing.
            assertEquals(i == 5, started != null);
            if (started != null) {
                assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
            }
        }
    }
}
