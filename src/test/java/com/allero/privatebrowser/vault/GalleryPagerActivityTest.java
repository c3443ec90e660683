/*
 * Robolectric tests of the full-screen media pagers. Most tests open a GalleryPagerActivity from
 * an album grid through page, which keeps the gallery and the started intent in fields so the
 * pager's result can be handed back to the grid. They cover deleting the shown item, exporting
 * with progress, GIF and video pages, the cleanup of decrypted copies when screens close before
 * decryption ends, and the break-in report pager, whose reports are saved to the NoSQL store
 * before launch. RecordingProgressDialog is also used by GalleryActivityTest to check the progress
 * values given to dialogs.
 */
package com.allero.privatebrowser.vault;

import static com.allero.privatebrowser.TestSupport.await;
import static com.allero.privatebrowser.TestSupport.click;
import static com.allero.privatebrowser.TestSupport.launch;
import static com.allero.privatebrowser.TestSupport.next;
import static com.allero.privatebrowser.TestSupport.withText;
import static com.allero.privatebrowser.vault.Vault.bytes;
import static com.allero.privatebrowser.vault.Vault.confirm;
import static com.allero.privatebrowser.vault.Vault.grid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.TestSupport;
import com.allero.privatebrowser.activity.BreakInsPagerActivity;
import com.allero.privatebrowser.activity.GalleryActivity;
import com.allero.privatebrowser.activity.GalleryPagerActivity;
import com.allero.privatebrowser.activity.VideoDetailActivity;
import com.allero.privatebrowser.model.BreakInReport;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPagerActivityTest {

    /** Records the progress given to progress dialogs. */
    @Implements(ProgressDialog.class)
    public static class RecordingProgressDialog extends ShadowAlertDialog {
        /**
         * A thread-safe list, since progress may be set from a background thread while the test
         * reads it; it is static, so each test must clear it first.
         */
        static final List<Integer> SHOWN = new CopyOnWriteArrayList<>();
        @RealObject
        ProgressDialog real;

        @Implementation
        protected void setProgress(int value) {
            SHOWN.add(value);
            // The reflector with @Direct calls the real ProgressDialog method and skips the
            // shadow; without it the call would come back into this shadow method.
            Reflector.reflector(Original.class, real).setProgress(value);
        }

        @ForType(ProgressDialog.class)
        interface Original {
            @Direct
            void setProgress(int value);
        }
    }

    /**
     * Kept after page returns so a test can deliver the pager's result to the grid that started
     * it.
     */
    private GalleryActivity gallery;
    private ShadowActivity.IntentForResult paging;

    /** The pager opened from an album's grid on the given item. */
    private GalleryPagerActivity page(int position, File... media) {
        gallery = Vault.open(Vault.album("Trip", 5, media));
        Vault.tap(grid(gallery), position);
        // Outside selection mode a tap on the grid starts the pager for a result; that request is
        // kept for the later receiveResult.
        paging = shadowOf(gallery).getNextStartedActivityForResult();
        GalleryPagerActivity pager = launch(paging.intent);
        // The pager fills its adapter asynchronously.
        await(() -> pages(pager).getAdapter() != null);
        return pager;
    }

    private static ViewPager pages(Activity pager) {
        return pager.findViewById(R.id.gallery_view_pager);
    }

    private static View pageView(GalleryPagerActivity pager, int position) {
        // Pages are found by the "android:switcher:<pager id>:<position>" fragment tag that
        // FragmentPagerAdapter gives its fragments.
        return pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.gallery_view_pager + ":" + position).getView();
    }

    @Test
    public void deletesTheShownMediaAndTheGridFollows() throws Exception {
        File vault = Application.getInstance().getOrigMediaDir();
        File first = Vault.image(vault, "1.jpg"), second = Vault.image(vault, "2.jpg");
        GalleryPagerActivity pager = page(1, first, second);
        // Opening on position 1 of two items gives the title "2 of 2".
        assertEquals("2 of 2", pager.getSupportActionBar().getTitle().toString());
        SubsamplingScaleImageView picture = pageView(pager, 1).findViewById(R.id.image);
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // The image view is drawn into an off-screen canvas until it reports ready, so the page is
        // fully shown before the delete.
        await(() -> {
            picture.draw(screen);
            return picture.isReady();
        });

        click(pager, "Delete");
        confirm();
        // After the delete the pager keeps one page and the second file is gone from disk.
        await(() -> pages(pager).getAdapter().getCount() == 1 && !second.exists());
        assertEquals(List.of(first.getPath()), Vault.stored("Trip").getMediaFilePaths());
        // The pager's result code is handed to the gallery, which then reloads its grid to one
        // item.
        shadowOf(gallery).receiveResult(paging.intent, shadowOf(pager).getResultCode(), null);
        await(() -> grid(gallery).getAdapter().getItemCount() == 1);
    }

    @Test
    @Config(shadows = RecordingProgressDialog.class)
    public void exportsFromTheShareSheetShowingProgressOnTheWay() throws Exception {
        // SHOWN is shared through its static field, so values from earlier tests are cleared
        // first.
        RecordingProgressDialog.SHOWN.clear();
        File image = Vault.image(Application.getInstance().getOrigMediaDir(), "1.png");
        GalleryPagerActivity pager = page(0, image);
        click(pager, "Share");
        // Export is picked from the dialog that Share opens.
        TestSupport.tap(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), pager.getString(R.string.export));
        confirm();
        await(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "1.png");
        assertArrayEquals(bytes(image.getPath()), bytes(exported.getPath()));
        // At least one value strictly between 0 and 100 proves that progress was reported along
        // the way; the list is the failure message.
        assertTrue(RecordingProgressDialog.SHOWN.toString(), RecordingProgressDialog.SHOWN.stream().anyMatch(p -> p > 0 && p < 100));
    }

    @Test
    public void playsAGifPageAndOpensTheVideoOfAVideoPage() throws Exception {
        File vault = Application.getInstance().getOrigMediaDir();
        File video = Vault.file(vault, "clip.mp4");
        // A full-size thumbnail named after the clip is placed where the video page looks for it.
        Vault.image(Application.getInstance().getFullSizeThumbsMediaDir(), "clip.jpeg");
        GalleryPagerActivity pager = page(0, Vault.file(vault, "anim.gif"), video);

        ImageView gif = pageView(pager, 0).findViewById(R.id.gif_view);
        // The GIF view turns visible once its drawable has loaded.
        await(() -> gif.getVisibility() == View.VISIBLE);
        assertNotNull(gif.getDrawable());
        // Page 1 is the video page, which shows a play icon.
        View play = pageView(pager, 1).findViewById(R.id.play_icon);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        VideoDetailActivity player = next(pager);
        ShadowVideoView screen = shadowOf((VideoView) player.findViewById(R.id.video_player_view));
        await(() -> screen.getCurrentVideoState() == ShadowVideoView.START);
        assertArrayEquals(bytes(video.getPath()), bytes(screen.getVideoURIString().substring(7)));
        // Opening the player counts one video shown for the app-rater preference.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(player).getInt("app-rater-category_video_shown", 0));
    }

    @Test
    public void pagesAndThePlayerLeftBeforeDecryptionEndsLeaveNoDecryptedCopy() throws Exception {
        File vault = Application.getInstance().getOrigMediaDir();
        Vault.image(Application.getInstance().getFullSizeThumbsMediaDir(), "clip.jpeg");
        gallery = Vault.open(Vault.album("Trip", 5, Vault.file(vault, "anim.gif"), Vault.image(vault, "1.jpg"), Vault.file(vault, "clip.mp4")));
        Vault.tap(grid(gallery), 1);
        // The paused executor holds every AsyncTask until runAll, so the decryption work is still
        // queued when the screens close.
        PausedExecutorService decryption = new PausedExecutorService();
        // The executor is swapped in before the pager is built so the pager's tasks queue on it as
        // well.
        ShadowPausedAsyncTask.overrideExecutor(decryption);
        ActivityController<GalleryPagerActivity> pager = Robolectric.buildActivity(GalleryPagerActivity.class,
                shadowOf(gallery).getNextStartedActivityForResult().intent).setup();
        await(() -> pages(pager.get()).getAdapter() != null);
        // Page 2 is the video, whose play icon starts the player.
        pageView(pager.get(), 2).findViewById(R.id.play_icon).performClick();
        ActivityController<VideoDetailActivity> player = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(pager.get()).getNextStartedActivity()).setup();

        // Both screens are destroyed while their decryption work is still waiting.
        player.pause().stop().destroy();
        pager.pause().stop().destroy();
        // Running the queued work only now means each task finishes after its screen has gone;
        // four tasks were waiting.
        assertEquals(4, decryption.runAll());
        TestSupport.idle();
        // No "media-" or "temp" files may be left in the cache directory by the late-finishing
        // tasks.
        assertArrayEquals(new String[0], Application.getInstance().getCacheDir().list((dir, name) -> name.startsWith("media-") || name.startsWith("temp")));
    }

    private static void report(String id, long taken) throws Exception {
        // A report pairs a date taken with an image file in the break-in directory; the store key
        // is the id.
        BreakInReport report = new BreakInReport();
        report.setDateTaken(taken);
        report.setFilePath(Vault.image(Application.getInstance().getBreakInReportMediaDir(), id + ".jpg").getPath());
        AtomicBoolean saved = new AtomicBoolean();
        // The save runs asynchronously, so an observer flags its completion and the helper waits
        // on it.
        NoSQL.with(Application.getInstance()).using(BreakInReport.class).addObserver(() -> saved.set(true))
                .save(new NoSQLEntity<>(Application.BREAK_IN_BUCKET, id, report));
        await(saved::get);
    }

    private static String shownReport(Activity pager) {
        // instantiateItem gives back the fragment for the current page, whose "media_path"
        // argument names the report's image.
        Fragment page = (Fragment) pages(pager).getAdapter().instantiateItem(pages(pager), pages(pager).getCurrentItem());
        return new File(page.getArguments().getString("media_path")).getName();
    }

    @Test
    public void breakInReportsShowNewestFirstToggleTheBarsAndDelete() throws Exception {
        report("older", 1000);
        report("newer", 2000);
        BreakInsPagerActivity pager = launch(new Intent(Application.getInstance(), BreakInsPagerActivity.class));
        await(() -> pages(pager).getAdapter() != null);
        // With dates 1000 and 2000, the report taken at 2000 is shown first.
        assertEquals("newer.jpg", shownReport(pager));
        // The break-in pager offers no Share action.
        assertNull(withText(pager.getWindow().getDecorView(), "Share"));
        // The bars start hidden, and a tap on the image shows them.
        assertFalse(pager.isShowing());
        pager.findViewById(R.id.image).performClick();
        assertTrue(pager.isShowing());

        Vault.menu(pager, R.id.delete);
        confirm();
        // the pager reads the reports back from the store after the delete
        await(() -> pages(pager).getAdapter().getCount() == 1);
        assertEquals("older.jpg", shownReport(pager));
    }
}
