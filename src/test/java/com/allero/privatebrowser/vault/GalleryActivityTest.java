/*
 * Robolectric tests of the album grid screen. Each test builds albums and media with the Vault
 * helpers, drives the screen through menus, taps and dialog confirmations, and then checks both
 * the grid and the stored album. Started activities do not return results on their own, so a test
 * captures the started intent and hands the result back with receiveResult. Work the screen hands
 * to a started service runs only when that service is passed to Vault.runService. Background work
 * is waited for by polling with await, not by fixed sleeps.
 */
package com.allero.privatebrowser.vault;

import static com.allero.privatebrowser.TestSupport.await;
import static com.allero.privatebrowser.TestSupport.click;
import static com.allero.privatebrowser.TestSupport.idle;
import static com.allero.privatebrowser.TestSupport.launch;
import static com.allero.privatebrowser.TestSupport.withText;
import static com.allero.privatebrowser.vault.Vault.bytes;
import static com.allero.privatebrowser.vault.Vault.confirm;
import static com.allero.privatebrowser.vault.Vault.grid;
import static com.allero.privatebrowser.vault.Vault.menu;
import static com.allero.privatebrowser.vault.Vault.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.TestSupport;
import com.allero.privatebrowser.activity.GalleryActivity;
import com.allero.privatebrowser.activity.MediaPickerActivity;
import com.allero.privatebrowser.activity.PinPromptActivity;
import com.allero.privatebrowser.activity.ShareReceiveActivity;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.vault.GalleryPagerActivityTest.RecordingProgressDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes bitmap decoding real, which the thumbnail size check at the end of
 * the picker import test depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    /**
     * The public DCIM/Camera folder stands for the device's own photos, the source that the
     * picker, the camera and shared-media tests import from.
     */
    private static final File CAMERA = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

    /**
     * Reads the action-mode title, which holds the selection count, for example "1 selected" or "3
     * items selected".
     */
    private static String title(Activity gallery) {
        return ((TextView) gallery.findViewById(R.id.action_mode_title)).getText().toString();
    }

    /** The grid of an album of two images, with the first one selected. */
    private static GalleryActivity selectFirstOfTwo() throws Exception {
        File vault = Application.getInstance().getOrigMediaDir();
        GalleryActivity gallery = Vault.open(Vault.album("Trip", 5, Vault.image(vault, "1.png"), Vault.image(vault, "2.png")));
        // Entering selection mode first makes the following tap select the item instead of opening
        // it in the pager.
        menu(gallery, R.id.select_items);
        tap(grid(gallery), 0);
        assertEquals("1 selected", title(gallery));
        return gallery;
    }

    @Test
    public void importsTwoDeviceFilesThroughThePickerIntoTheGrid() throws Exception {
        File older = Vault.image(CAMERA, "a.png"), newer = Vault.sideways(CAMERA, "b.jpg");
        // The original bytes are read now because the import removes the device file, as the final
        // exists check shows.
        byte[] olderBytes = bytes(older.getPath());
        Vault.MediaStoreProvider.of(older, newer);
        GalleryActivity gallery = Vault.open(Vault.album("Trip", 5));

        menu(gallery, R.id.import_media);
        click(gallery, "Library");
        // The picker's intent is kept so the picker's result can be handed back to the gallery for
        // that same request.
        ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
        MediaPickerActivity picker = launch(pick.intent);
        TestSupport.tap(picker.getWindow().getDecorView(), "Camera");
        tap(grid(picker), 0);
        tap(grid(picker), 1);
        assertNotNull(withText(picker.getWindow().getDecorView(), "2 items selected"));
        click(picker, "Done");
        // Confirms the dialog that follows Done before the picker's result is delivered.
        confirm();
        // Robolectric does not pass the picker's result back by itself, so its code and intent are
        // delivered to the gallery here.
        shadowOf(gallery).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The encryption and import happen in a service the gallery starts, and that service runs
        // only here.
        Vault.runService(shadowOf(gallery).getNextStartedService());

        await(() -> grid(gallery).getAdapter().getItemCount() == 2);
        // The latest dialog is the progress dialog, which showed the encrypting message and is
        // closed once the grid holds both items.
        assertEquals(gallery.getString(R.string.encrypting_media), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<MediaFile> media = Vault.stored("Trip").getMediaFiles();
        // The stored list puts the newer file first, so the older file's bytes are expected at
        // index 1.
        assertEquals(newer.getPath(), media.get(0).getOrigFilePath());
        assertArrayEquals(olderBytes, bytes(media.get(1).getFilePath()));
        assertFalse(older.exists() || newer.exists());
        // the grid's 106 px thumbnail of the sideways 640x320 photo is cut down and turned upright
        File thumb = new File(Application.getInstance().getThumbsMediaDir(), FilenameUtils.getBaseName(media.get(0).getFilePath()) + "-106x106.jpeg");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The thumbnail is written in the background, so the bounds are decoded again until a
        // width appears.
        await(() -> {
            BitmapFactory.decodeFile(thumb.getPath(), bounds);
            return bounds.outWidth > 0;
        });
        // A height about twice the width shows that the thumbnail was turned upright and not only
        // scaled.
        assertEquals(List.of(106, 213), List.of(bounds.outWidth, bounds.outHeight));
    }

    /** Camera in the album's import controls: the camera app it starts. */
    private static ShadowActivity.IntentForResult camera(GalleryActivity gallery) {
        // Opening the import controls and choosing Camera must start an image-capture intent; the
        // captured intent is returned so its output Uri can be written to.
        menu(gallery, R.id.import_media);
        click(gallery, "Camera");
        ShadowActivity.IntentForResult camera = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        return camera;
    }

    @Test
    public void importsACameraPictureIntoTheAlbumAfterARecreationAndNothingWhenTheCameraIsCancelled() throws Exception {
        Album trip = Vault.album("Trip", 5);
        // A controller is built by hand so the activity can be recreated later; the extras name
        // the album the screen shows.
        ActivityController<GalleryActivity> screen = Robolectric.buildActivity(GalleryActivity.class, new Intent(Application.getInstance(), GalleryActivity.class)
                .putExtra("gallery_id", trip.getId()).putExtra("gallery_name", trip.getName())).setup();
        ShadowActivity.IntentForResult camera = camera(screen.get());
        // A cancelled capture must start no import service.
        shadowOf(screen.get()).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(screen.get()).getNextStartedService());

        camera = camera(screen.get());
        // the album screen is made again while the camera is in front
        GalleryActivity gallery = screen.recreate().get();
        // The recreated screen loads its grid again, so the test waits for the adapter before
        // going on.
        await(() -> grid(gallery).getAdapter() != null);
        byte[] photo = bytes(Vault.image(CAMERA, "shot.jpg").getPath());
        // the camera writes through the provider
        try (OutputStream out = gallery.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // The result carries no data intent, so the import can only rely on the output Uri it
        // handed to the camera.
        shadowOf(gallery).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Vault.runService(shadowOf(gallery).getNextStartedService());
        await(() -> grid(gallery).getAdapter().getItemCount() == 1);
        assertArrayEquals(photo, bytes(Vault.stored("Trip").getMediaFiles().get(0).getFilePath()));
    }

    @Test
    public void sharesTheSelectionThroughTheFileProviderAndRemovesTheCopiesOnReturn() throws Exception {
        GalleryActivity gallery = selectFirstOfTwo();
        menu(gallery, R.id.select_share);
        // Preparing the shared copies happens in the background, so the test waits until the share
        // intent is started.
        await(() -> shadowOf(gallery).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult share = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.intent.getAction());
        assertEquals("image/*", share.intent.getType());
        // Only the first stream is checked, which belongs to the single selected image.
        Uri uri = share.intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("image/png", gallery.getContentResolver().getType(uri));
        // The provider's Uri ends in the copy's file name inside the app's cache directory.
        File copy = new File(gallery.getCacheDir(), uri.getLastPathSegment());
        // The copy must match the stored file byte for byte.
        assertArrayEquals(bytes(Vault.stored("Trip").getMediaFiles().get(0).getFilePath()), bytes(copy.getPath()));

        // Returning from the share sheet must delete the copy.
        shadowOf(gallery).receiveResult(share.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(copy.exists());
    }

    @Test
    public void deletesTheSelectionAfterConfirmation() throws Exception {
        GalleryActivity gallery = selectFirstOfTwo();
        // The paths are read before the delete so the test can check that the first file is gone
        // afterwards.
        List<String> media = Vault.stored("Trip").getMediaFilePaths();
        menu(gallery, R.id.select_delete);
        // The confirmation dialog names the count of files selected for deletion.
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete 1 file?"));
        confirm();
        // The grid drops the item at once; the store and the file follow later, hence the await on
        // the next line.
        assertEquals(1, grid(gallery).getAdapter().getItemCount());
        // Only the second path may remain in the album, and the first file must no longer exist on
        // disk.
        await(() -> Vault.stored("Trip").getMediaFilePaths().equals(media.subList(1, 2)) && !new File(media.get(0)).exists());
    }

    @Test
    @Config(shadows = RecordingProgressDialog.class)
    public void exportsAllSelectedToPicturesAndSaysSo() throws Exception {
        // SHOWN is static and shared by every test that uses the shadow, so it is cleared before
        // this test's export.
        RecordingProgressDialog.SHOWN.clear();
        GalleryActivity gallery = selectFirstOfTwo();
        menu(gallery, R.id.select_select_all);
        assertEquals("2 items selected", title(gallery));
        // Granting the write permission beforehand lets the export go ahead without a permission
        // request.
        shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(gallery, R.id.export);
        confirm();
        // The success message appears after the background export ends, so the test waits for it
        // on screen.
        await(() -> withText(gallery.getWindow().getDecorView(), gallery.getString(R.string.media_exported_successfully)) != null);
        for (MediaFile media : Vault.stored("Trip").getMediaFiles()) {
            // Each export lands in the public Pictures folder under the file name of the media's
            // original path.
            File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), new File(media.getOrigFilePath()).getName());
            assertArrayEquals(bytes(media.getFilePath()), bytes(exported.getPath()));
        }
        // A recorded top value of 100 shows that the progress dialog reached completion.
        assertEquals(100, (int) Collections.max(RecordingProgressDialog.SHOWN));
    }

    @Test
    public void copiesTheSelectionToAnotherAlbum() throws Exception {
        // Beach is the copy target; it starts empty, hence the "Beach (0)" row in the dialog.
        Vault.album("Beach", 7);
        File vault = Application.getInstance().getOrigMediaDir();
        // small pictures of one type, copied within the same millisecond
        GalleryActivity gallery = Vault.open(Vault.album("Trip", 5, Vault.image(vault, "1.png", 1, 1),
                Vault.image(vault, "2.png", 1, 1), Vault.image(vault, "3.png", 1, 1)));
        menu(gallery, R.id.select_items);
        menu(gallery, R.id.select_select_all);
        assertEquals("3 items selected", title(gallery));
        menu(gallery, R.id.copy);
        // The album chooser is a dialog whose list is filled asynchronously.
        RecyclerView albums = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        await(() -> albums.getAdapter() != null);
        TestSupport.tap(albums, "Beach (0)");
        // Picking a target album closes the dialog before the copy finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        await(() -> Vault.stored("Beach").getMediaFiles().size() == 3);
        Set<Integer> originals = new HashSet<>(), copies = new HashSet<>();
        // Content is compared through hashes of the file bytes, since the copies are stored under
        // paths of their own.
        for (MediaFile media : Vault.stored("Trip").getMediaFiles()) originals.add(Arrays.hashCode(bytes(media.getFilePath())));
        for (MediaFile media : Vault.stored("Beach").getMediaFiles()) copies.add(Arrays.hashCode(bytes(media.getFilePath())));
        // Three distinct originals, matched by exactly the same set in Beach, which holds three
        // files, means each picture was copied once and none was swapped for another.
        assertEquals(3, originals.size());
        assertEquals(originals, copies);
    }

    @Test
    public void photosSharedFromAnotherAppLandInDownloadsAndTheGalleryOpensBehindThePinPrompt() throws Exception {
        // Turning on the PIN lock makes the receiver open the gallery through the PIN prompt.
        PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit().putBoolean("use_pin_lock", true).commit();
        File a = Vault.image(CAMERA, "a.jpg"), b = Vault.image(CAMERA, "b.png");
        ShareReceiveActivity receiver = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .setClass(Application.getInstance(), ShareReceiveActivity.class).putParcelableArrayListExtra(Intent.EXTRA_STREAM, Vault.MediaStoreProvider.of(a, b)));
        // The test waits until the receiver starts an activity, then runs the import service the
        // receiver started.
        await(() -> shadowOf(receiver).peekNextStartedActivity() != null);
        Vault.runService(shadowOf(receiver).getNextStartedService());
        Intent prompt = shadowOf(receiver).getNextStartedActivity();
        assertEquals(PinPromptActivity.class.getName(), prompt.getComponent().getClassName());
        // The gallery intent rides inside the prompt as NEXT_INTENT and is launched directly, as
        // if the PIN had been entered.
        GalleryActivity gallery = launch(prompt.getParcelableExtra(PinPromptActivity.NEXT_INTENT));
        // Shared media goes to the Downloads album, whose fixed id is "download_gallery_id".
        assertEquals("download_gallery_id", gallery.getIntent().getStringExtra("gallery_id"));
        await(() -> grid(gallery).getAdapter() != null && grid(gallery).getAdapter().getItemCount() == 2);
        assertArrayEquals(bytes(a.getPath()), bytes(Vault.stored("Downloads").getMediaFiles().get(0).getFilePath()));
        // Unlike a picker import, receiving a share leaves the source files in place.
        assertTrue(a.exists() && b.exists());
    }
}
