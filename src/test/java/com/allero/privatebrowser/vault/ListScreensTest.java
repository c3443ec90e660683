/*
 * Robolectric tests of two list screens: GalleryListActivity for albums and BookmarksActivity for
 * bookmarks. albums and bookmarks store test data, launch the screen and wait until three rows
 * exist, leaving the activity and its RecyclerView in the shared fields screen and list. The tests
 * tap, long-press, drag and swipe rows through Vault.touch, then check both the shown titles and
 * what was saved. Creating an album is done through the list's menu and the create screen, after
 * which the list is resumed so it reloads. storedBookmarks reads the bookmark store back in order
 * to confirm that reorders and deletes were saved.
 */
package com.allero.privatebrowser.vault;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.allero.privatebrowser.TestSupport.await;
import static com.allero.privatebrowser.TestSupport.idle;
import static com.allero.privatebrowser.TestSupport.idleFor;
import static com.allero.privatebrowser.TestSupport.launch;
import static com.allero.privatebrowser.TestSupport.withText;
import static com.allero.privatebrowser.vault.Vault.titles;
import static com.allero.privatebrowser.vault.Vault.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.TestSupport;
import com.allero.privatebrowser.activity.BookmarksActivity;
import com.allero.privatebrowser.activity.GalleryActivity;
import com.allero.privatebrowser.activity.GalleryListActivity;
import com.allero.privatebrowser.activity.WebBrowserActivity;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.Bookmark;
import com.colintmiller.simplenosql.NoSQLEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The album list (GalleryListActivity) and the bookmarks (BookmarksActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreensTest {

    /**
     * Set by albums and bookmarks, and by tests that build a GalleryListActivity themselves, so
     * touch and tap helpers act on the screen in use.
     */
    private Activity screen;
    private RecyclerView list;

    /** The album list over Trip (2 images, order 2), Beach (1 image, order 1) and the start-up Downloads. */
    private void albums() throws Exception {
        File vault = Application.getInstance().getOrigMediaDir();
        Vault.album("Trip", 2, Vault.image(vault, "1.jpg"), Vault.image(vault, "2.jpg"));
        Vault.album("Beach", 1, Vault.image(vault, "3.jpg"));
        screen = launch(new Intent(Application.getInstance(), GalleryListActivity.class));
        list = screen.findViewById(R.id.recycler_view);
        // Three rows means both test albums and Downloads are shown.
        await(() -> list.getChildCount() == 3);
    }

    /** The bookmarks screen over bookmarks A, B, C, stored out of order. */
    private ActivityController<BookmarksActivity> bookmarks() {
        List<NoSQLEntity<Bookmark>> saved = new ArrayList<>();
        for (String name : new String[] {"b", "c", "a"}) {
            // The order comes from the letter's place in "abc": a gets 0, b 1, c 2, so the save
            // order b, c, a differs from the shown order.
            saved.add(new NoSQLEntity<>(Application.BOOKMARK_BUCKET, name, new Bookmark(name.toUpperCase(), "https://" + name + ".example/", "abc".indexOf(name))));
        }
        AtomicBoolean done = new AtomicBoolean();
        // The batch save runs asynchronously; the observer signals completion before the screen is
        // built.
        Application.getBookmarkQueryBuilder().addObserver(() -> done.set(true)).save(saved);
        await(done::get);
        ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class,
                new Intent(Application.getInstance(), BookmarksActivity.class)).setup();
        screen = controller.get();
        // The bookmark list is the first child of the container view, not a view with its own id.
        list = (RecyclerView) ((ViewGroup) screen.findViewById(R.id.container)).getChildAt(0);
        await(() -> list.getChildCount() == 3);
        return controller;
    }

    private static List<String> storedBookmarks() {
        AtomicReference<List<String>> titles = new AtomicReference<>();
        // Retrieval is asynchronous and sorted by the order field, so the titles come back in
        // saved order once the callback sets them.
        Application.getBookmarkQueryBuilder().orderBy((x, y) -> x.getData().order - y.getData().order).retrieve(entities -> {
            List<String> list = new ArrayList<>();
            for (NoSQLEntity<Bookmark> entity : entities) list.add(entity.getData().getTitle());
            titles.set(list);
        });
        await(() -> titles.get() != null);
        return titles.get();
    }

    @Test
    public void listsAlbumsInOrderWithCountsAndPreviewsAndOpensOne() throws Exception {
        albums();
        // Beach has order 1 and Trip order 2, so Beach comes first; Downloads follows, and each
        // title carries its item count.
        assertEquals(List.of("Beach (1)", "Trip (2)", "Downloads (0)"), titles(list));
        await(() -> {
            // Previews load in the background; moving the clock forward in steps lets them finish.
            idleFor(1000);
            return ((ImageView) list.getChildAt(1).findViewById(R.id.image)).getDrawable() != null;
        });

        TestSupport.tap(list, "Trip (2)");
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
        // The album is opened by its stored id.
        assertEquals(Vault.stored("Trip").getId(), open.getStringExtra("gallery_id"));
    }

    @Test
    public void dragsAnAlbumToANewPlaceAndKeepsIt() throws Exception {
        albums();
        // A long press on Beach, the first row, starts a drag; moving the clock on lets the drag
        // begin.
        list.getChildAt(0).performLongClick();
        idleFor(1000);
        // Moving to row 1 and releasing there swaps Beach and Trip.
        touch(list, ACTION_MOVE, 1, 0, 1000);
        touch(list, ACTION_UP, 1, 0, 1000);
        assertEquals(List.of("Trip (2)", "Beach (1)", "Downloads (0)"), titles(list));
        await(() -> {
            List<Album> stored = TestSupport.albums(Application.ALBUMS_BUCKET);
            stored.sort(Comparator.comparingLong(Album::getOrderNumber));
            // The new order must also be saved: sorted by order number, Trip now comes before
            // Beach.
            return stored.get(0).getName().equals("Trip") && stored.get(1).getName().equals("Beach");
        });
    }

    @Test
    public void deletesAnAlbumWithItsMedia() throws Exception {
        albums();
        // The paths are captured first so the files can be checked for removal after the delete.
        List<String> media = Vault.stored("Trip").getMediaFilePaths();
        ((View) withText(list, "Trip (2)").getParent()).findViewById(R.id.overflow_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete, 0);
        idle();
        Vault.confirm();
        await(() -> list.getChildCount() == 2);
        assertEquals(List.of("Beach (1)", "Downloads (0)"), titles(list));
        assertNull(Vault.stored("Trip"));
        // Deleting an album also removes its media files from disk.
        assertFalse(new File(media.get(0)).exists() || new File(media.get(1)).exists());
    }

    @Test
    public void newAlbumFromTheMenuShowsInTheListAndTheCopyDialogAndEmptyOrTakenNamesAreRefused() {
        ActivityController<GalleryListActivity> albums = Robolectric.buildActivity(GalleryListActivity.class).setup();
        list = albums.get().findViewById(R.id.recycler_view);
        // A fresh install shows only the Downloads row.
        await(() -> list.getChildCount() == 1);
        Vault.menu(albums.get(), R.id.new_album);
        Activity create = TestSupport.next(albums.get());
        assertEquals("New album", create.getTitle().toString());
        EditText name = create.findViewById(R.id.name);
        for (String taken : new String[] {"", "Downloads"}) {
            name.setText(taken);
            Vault.menu(create, R.id.create);
            // An empty name must get the required-name message, and "Downloads" the already-exists
            // message.
            String refusal = create.getString(taken.isEmpty() ? R.string.album_name_is_required : R.string.album_already_exists);
            await(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        }
        // After both refusals only Downloads is stored.
        assertEquals(1, TestSupport.albums(Application.ALBUMS_BUCKET).size());
        name.setText("Party");
        Vault.menu(create, R.id.create);
        await(create::isFinishing);

        // Running the lifecycle back to resumed makes the list load again and show the new album.
        albums.pause().stop().restart().start().resume();
        await(() -> list.getChildCount() == 2);
        assertEquals(List.of("Downloads (0)", "Party (0)"), titles(list));
        TestSupport.tap(list, "Downloads (0)");
        // Copy, chosen inside the Downloads album, must offer Party as a target.
        Vault.menu(TestSupport.next(albums.get()), R.id.copy);
        RecyclerView targets = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        await(() -> targets.getAdapter() != null && withText(targets, "Party (0)") != null);
    }

    @Test
    public void albumMadeWithAPasscodeIsLockedAndOpensForItsPasscodeOnly() {
        ActivityController<GalleryListActivity> albums = Robolectric.buildActivity(GalleryListActivity.class).setup();
        list = albums.get().findViewById(R.id.recycler_view);
        Vault.menu(albums.get(), R.id.new_album);
        Activity create = TestSupport.next(albums.get());
        ((EditText) create.findViewById(R.id.name)).setText("Secret");
        ((EditText) create.findViewById(R.id.password)).setText("s3cret");
        ((EditText) create.findViewById(R.id.password_confirm)).setText("s3cret");
        Vault.menu(create, R.id.create);
        await(create::isFinishing);

        albums.pause().stop().restart().start().resume();
        await(() -> list.getChildCount() == 2);
        // A locked album's title shows no item count.
        assertEquals(List.of("Downloads (0)", "Secret"), titles(list));
        ImageView cover = list.getChildAt(1).findViewById(R.id.image);
        // The cover of a locked album is the locked-folder drawable, not a preview.
        assertEquals(R.drawable.ic_locked_folder, shadowOf(cover.getDrawable()).getCreatedFromResId());
        TestSupport.tap(list, "Secret");
        // A tap on a locked album opens nothing straight away; it asks for the passcode in a
        // dialog.
        assertNull(shadowOf(albums.get()).getNextStartedActivity());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText("wrong");
        Vault.confirm();
        assertNull(shadowOf(albums.get()).getNextStartedActivity());
        // A wrong passcode opens nothing and shows the incorrect-passcode message.
        assertEquals(create.getString(R.string.incorrect_passcode), ShadowToast.getTextOfLatestToast());
        TestSupport.tap(list, "Secret");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText("s3cret");
        Vault.confirm();
        // The right passcode opens the album by its stored id.
        assertEquals(Vault.stored("Secret").getId(), shadowOf(albums.get()).getNextStartedActivity().getStringExtra("gallery_id"));
    }

    @Test
    public void listsBookmarksInOrderAndATapOpensOneInTheBrowser() {
        ActivityController<BookmarksActivity> controller = bookmarks();
        assertEquals(List.of("A", "B", "C"), titles(list));
        // Back on the screen from another one, whose return loads the list again.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // Pausing and resuming makes the screen load the list again under a new adapter.
        controller.pause().resume();
        await(() -> {
            idleFor(100);
            return list.getAdapter() != shown && list.getChildCount() == 3;
        });

        // A scroll that ends on a row opens nothing, nor does a tap below the rows after it.
        touch(list, ACTION_DOWN, 0, 0, 50);
        touch(list, ACTION_MOVE, 1.5f, 0, 50);
        touch(list, ACTION_UP, 1.5f, 0, 50);
        touch(list, ACTION_DOWN, 3.5f, 0, 50);
        touch(list, ACTION_UP, 3.5f, 0, 50);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A tap on row 1 opens bookmark B.
        touch(list, ACTION_DOWN, 1, 0, 50);
        touch(list, ACTION_UP, 1, 0, 0);
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("https://b.example/", browse.getStringExtra("destination_url"));
        // Exactly one browser start is expected, and the bookmarks screen closes once it has
        // opened the page.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bookmarkDragReordersAndSwipeDeletesBothSaved() {
        bookmarks();
        // Dragging A from row 0 past B and C to row 2 leaves B, C, A, and that order must also
        // reach the store.
        touch(list, ACTION_DOWN, 0, 0, 1000);
        touch(list, ACTION_MOVE, 1.3f, 0, 500);
        touch(list, ACTION_MOVE, 2.3f, 0, 500);
        touch(list, ACTION_UP, 2.3f, 0, 1000);
        assertEquals(List.of("B", "C", "A"), titles(list));
        await(() -> storedBookmarks().equals(List.of("B", "C", "A")));

        // Swiping row 1, which is C after the drag, across 80% of the list's width deletes it from
        // both the store and the list.
        touch(list, ACTION_DOWN, 1, 0, 50);
        touch(list, ACTION_MOVE, 1, list.getWidth() * 0.4f, 50);
        touch(list, ACTION_MOVE, 1, list.getWidth() * 0.8f, 50);
        touch(list, ACTION_UP, 1, list.getWidth() * 0.8f, 1000);
        await(() -> storedBookmarks().equals(List.of("B", "A")));
        assertEquals(List.of("B", "A"), titles(list));
    }
}
