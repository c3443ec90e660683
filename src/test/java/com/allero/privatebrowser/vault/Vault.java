package com.allero.privatebrowser.vault;

import static com.allero.privatebrowser.TestSupport.albums;
import static com.allero.privatebrowser.TestSupport.await;
import static com.allero.privatebrowser.TestSupport.idle;
import static com.allero.privatebrowser.TestSupport.idleFor;
import static com.allero.privatebrowser.TestSupport.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.GalleryActivity;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.service.EncryptionService;
import com.colintmiller.simplenosql.NoSQLEntity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Media, albums and screen steps for the vault tests, and a device media store for the import screens. */
final class Vault {

    /** A 128 px image of noise (a PNG is over one 32 KB copy buffer), encoded as the name's extension says. */
    static File image(File dir, String name) throws IOException {
        return image(dir, name, 128, 128);
    }

    static File image(File dir, String name, int width, int height) throws IOException {
        // the start-up scan for vault files missing from albums runs after two store reads: let it pass first
        albums(Application.ALBUMS_BUCKET);
        albums(Application.ALBUMS_BUCKET);
        Random random = new Random(name.hashCode());
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt();
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                    .compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A 640x320 JPEG taken sideways: EXIF orientation 6 (turn 90 degrees to show it upright). */
    static File sideways(File dir, String name) throws IOException {
        File file = image(dir, name, 640, 320);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        return file;
    }

    /** A 1 px GIF, or a video file of only its type box. */
    static File file(File dir, String name) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), name.endsWith("gif") ? Base64.getDecoder().decode("R0lGODlhAQABAIAAAP8AAAAAACH5BAAAAAAALAAAAAABAAEAAAICRAEAOw==")
                : new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        return file;
    }

    static byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** Runs the started encryption service on a worker thread, as the system does (it waits on main-looper work). */
    static void runService(Intent intent) {
        EncryptionService service = Robolectric.buildIntentService(EncryptionService.class, intent).create().get();
        new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent))).start();
    }

    /** Saves an album of the given vault files. */
    static Album album(String name, long order, File... files) {
        Album album = new Album(name);
        album.setOrderNumber(order);
        album.setId(name);
        for (File file : files) album.getMediaFiles().add(new MediaFile(file.getAbsolutePath(), "/sdcard/DCIM/" + file.getName(), "Camera"));
        AtomicBoolean saved = new AtomicBoolean();
        Application.getAlbumQueryBuilder().addObserver(() -> saved.set(true)).save(new NoSQLEntity<>(Application.getBucketId(), album.getId(), album));
        await(saved::get);
        return album;
    }

    static Album stored(String name) {
        for (Album album : albums(Application.ALBUMS_BUCKET)) if (name.equals(album.getName())) return album;
        return null;
    }

    /** An album's grid, opened as the album list opens it. */
    static GalleryActivity open(Album album) {
        GalleryActivity gallery = launch(new Intent(Application.getInstance(), GalleryActivity.class)
                .putExtra("gallery_id", album.getId()).putExtra("gallery_name", album.getName()));
        await(() -> grid(gallery).getAdapter() != null);
        return gallery;
    }

    static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static long down;

    /** A finger event on a list over a row's centre moved by dx, then a wait. */
    static void touch(RecyclerView list, int action, float row, float dx, long waitMillis) {
        if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis();
        float y = list.getChildAt(0).getHeight() * (row + 0.5f);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, list.getWidth() / 2f + dx, y, 0));
        idleFor(waitMillis);
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /** The device's media store, under the "media" authority: images in buckets, no videos. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<String[]> ROWS = new ArrayList<>();

        /** Serves the photos as the Camera bucket, taken in the given order; returns their content URIs. */
        static ArrayList<Uri> of(File... photos) throws IOException {
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            ROWS.clear();
            ArrayList<Uri> uris = new ArrayList<>();
            for (File photo : photos) {
                String id = String.valueOf(ROWS.size() + 1);
                ROWS.add(new String[] {photo.getPath(), id, photo.getName(), "Camera", "7", id + "000"});
                uris.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
                byte[] data = Files.readAllBytes(photo.toPath());
                // the provider opens no files: streams come from the shadow resolver, and like many content streams they tell no size in advance
                shadowOf(Application.getInstance().getContentResolver())
                        .registerInputStreamSupplier(uris.get(uris.size() - 1), () -> new FilterInputStream(new ByteArrayInputStream(data)) {
                            @Override
                            public int available() {
                                return 0;
                            }
                        });
            }
            return uris;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] row : ROWS) {
                if (uri.getPath().contains("/video/") || (args != null && !args[0].equals(row[4]))
                        || !(uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(row[1]))) continue;
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    int at = List.of("_data", "_id", "_display_name", "bucket_display_name", "bucket_id", "datetaken").indexOf(columns[i]);
                    values[i] = at < 0 ? null : row[at];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        private static String path(Uri uri) {
            return ROWS.get(Integer.parseInt(uri.getLastPathSegment()) - 1)[0];
        }

        @Override
        public String getType(Uri uri) {
            return path(uri).endsWith("png") ? "image/png" : "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return new File(path(uri)).delete() ? 1 : 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
