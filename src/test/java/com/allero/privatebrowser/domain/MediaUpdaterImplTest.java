/*
 * Drives the media updater against temporary folders and checks what is on disk and in the store
 * once its state reaches Finished. It uses a fake crypto that reverses bytes and a map-backed
 * key-value store. The first constructor argument invokes whatever it is given at once, yet the
 * tests poll getState rather than assume when work ends. Decrypted bytes replace the originals in
 * the media and full-size folders, and the originals are copied to a backup folder. The thumbnail
 * folder ends up empty, and a stored finished flag makes any later updater finished from the
 * start.
 */
package com.allero.privatebrowser.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric, since its logging goes to android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class MediaUpdaterImplTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Reverses the bytes of a file; a file named "bad*" fails as an unreadable one would. */
    private final LegacyCrypto reversingCrypto = file -> {
        if (file.getName().startsWith("bad")) throw new IOException("cannot authenticate");
        byte[] b = Files.readAllBytes(file.toPath());
        byte[] r = new byte[b.length];
        // Index i takes byte length-1-i, so {1, 2, 3} becomes {3, 2, 1}. An empty file gives an
        // empty stream.
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return new ByteArrayInputStream(r);
    };

    /**
     * Set by each call to updater, so a test reads the backup folder of the latest updater it
     * built.
     */
    private File backup;
    private final Map<String, Object> store = new HashMap<>();
    /**
     * Keeps values in the test's own map, so tests can read the finished flag directly and clear
     * it between updaters.
     */
    private final IDao dao = new IDao() {
        @SuppressWarnings("unchecked") @Override public <T> T get(String key, Class<T> ofClass) { return (T) store.get(key); }
        @Override public <T> void set(String key, T value) { store.put(key, value); }
    };

    /**
     * Passes the single thumbnail folder as a one-element array. Each call takes a new temporary
     * folder for the last File argument, so two updaters in one test never share it.
     */
    private MediaUpdaterImpl updater(File media, File fullThumbs, File thumbs) throws IOException {
        backup = new File(tmp.getRoot(), "backup");
        return new MediaUpdaterImpl(f -> f.invoke(), media, fullThumbs,
                reversingCrypto, dao, new File[] {thumbs}, backup, tmp.newFolder(), new NoOpTracker());
    }

    private static void awaitFinished(MediaUpdater u) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, then asserts. A stuck updater
        // fails the test instead of hanging it.
        for (int i = 0; i < 500 && u.getState() != Finished.INSTANCE; i++) Thread.sleep(10);
        assertSame(Finished.INSTANCE, u.getState());
    }

    @Test
    public void nothingToDoFinishesAndStoresTheFlag() throws Exception {
        // a fresh install may have no media folder yet
        awaitFinished(updater(new File(tmp.getRoot(), "none"), tmp.newFolder("f0"), tmp.newFolder("t0")));
        assertEquals(Boolean.TRUE, store.get(MediaUpdater.FINISHED));
        // Without clearing, the second updater would see the first one's flag and finish without
        // scanning its folders.
        store.clear();
        MediaUpdaterImpl u = updater(tmp.newFolder("media"), tmp.newFolder("full"), tmp.newFolder("thumbs"));
        awaitFinished(u);
        assertEquals(Boolean.TRUE, store.get(MediaUpdater.FINISHED));
        // a later start sees the flag and is finished at once
        assertSame(Finished.INSTANCE, updater(tmp.newFolder("m2"), tmp.newFolder("f2"), tmp.newFolder("t2")).getState());
    }

    @Test
    public void decryptsFilesKeepsBackupsAndLeavesUnreadableOnesAsTheyWere() throws Exception {
        File media = tmp.newFolder("media"), full = tmp.newFolder("full"), thumbs = tmp.newFolder("thumbs");
        Files.write(new File(media, "a.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(media, "bad.mp4").toPath(), new byte[] {7, 8});
        Files.write(new File(full, "f.jpg").toPath(), new byte[] {4, 5});
        Files.write(new File(thumbs, "a.jpg").toPath(), new byte[] {9});
        MediaUpdaterImpl u = updater(media, full, thumbs);
        // With files waiting in its folders, the updater is expected to report possible work
        // before it is awaited.
        assertTrue(u.workPossible());
        awaitFinished(u);
        assertArrayEquals(new byte[] {3, 2, 1}, Files.readAllBytes(new File(media, "a.jpg").toPath()));
        // The full-size folder is processed too: {4, 5} becomes {5, 4}.
        assertArrayEquals(new byte[] {5, 4}, Files.readAllBytes(new File(full, "f.jpg").toPath()));
        // The unreadable file keeps its bytes {7, 8}, yet it is still copied to the backup. So a
        // backup is expected whether or not decryption succeeds.
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(new File(media, "bad.mp4").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(backup, "a.jpg").toPath()));
        assertTrue(new File(backup, "bad.mp4").exists());
        assertEquals(0, thumbs.list().length);
        assertEquals(Boolean.TRUE, store.get(MediaUpdater.FINISHED));
    }
}
