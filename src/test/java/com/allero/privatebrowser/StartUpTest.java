/*
 * Tests start-up on Robolectric. A plain install gets its media folders and exactly one Downloads
 * album per bucket. Application subclasses seed an older install before the app's own onCreate.
 * Its files are gathered into a "Recovered media" album, and MediaUpdateActivity then updates them
 * with progress before opening the browser. The update's worker threads are steered through the
 * log: a replacement ShadowLog stream blocks each worker on release when it logs a finished file,
 * counts it in held, and counts ended down on the end line.
 */
package com.allero.privatebrowser;

import static com.allero.privatebrowser.TestSupport.albums;
import static com.allero.privatebrowser.TestSupport.await;
import static com.allero.privatebrowser.TestSupport.click;
import static com.allero.privatebrowser.TestSupport.launch;
import static com.allero.privatebrowser.TestSupport.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allero.privatebrowser.activity.LauncherActivity;
import com.allero.privatebrowser.activity.MediaUpdateActivity;
import com.allero.privatebrowser.activity.WebBrowserActivity;
import com.allero.privatebrowser.legacy.LegacyCryptoImpl;
import com.allero.privatebrowser.legacy.LegacyCryptoUtils;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.security.SecurityImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * 17 bytes, so each seeded file is 2 header bytes, a 12-byte IV, 17 ciphertext bytes and a
     * 16-byte tag: 47 bytes. The first update test expects legacy0.jpg to hold them in the clear.
     */
    static final byte[] PLAIN = "plain media bytes".getBytes(StandardCharsets.UTF_8);

    /** Holds each media update worker when it logs a finished file, until the test lets them go. */
    static volatile AtomicInteger held;
    /**
     * A single count; tests release the held workers with it, and letGo does so after every test.
     */
    static volatile CountDownLatch release;
    /** Counted down when the media update logs that its work has ended. */
    static volatile CountDownLatch ended;

    /** An install of an older version: four Conceal-format files in media/orig, in no album, and their key under the PIN. */
    public static class OlderInstall extends Application {
        /**
         * The PIN the key is encrypted and stored under. OlderLockedInstall overrides it and also
         * sets it as the lock PIN.
         */
        String pin() {
            return "00000";
        }

        @Override
        public void onCreate() {
            // Made anew each time this Application is created, so each test starts with no held
            // workers and closed latches.
            held = new AtomicInteger();
            release = new CountDownLatch(1);
            ended = new CountDownLatch(1);
            ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
                @Override
                public void println(String line) {
                    // Checked before the block below, so a line matching both still counts ended
                    // first.
                    if (line.endsWith(": finished")) ended.countDown();
                    if (line.contains("finished:   ")) {
                        held.incrementAndGet();
                        try {
                            // This blocks whichever thread logged the line, and is meant for the
                            // update's workers.
                            release.await();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            };
            try {
                // A 16-byte key gives AES-128, and 12 bytes is GCM's usual IV length.
                byte[] key = new byte[16], iv = new byte[12];
                key[0] = 7;
                iv[0] = 3;
                // commit writes synchronously, so the key is stored before super.onCreate starts
                // the app's start-up.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(LegacyCryptoImpl.Companion.getENC_KEYS_PREFIX()
                        + pin(), LegacyCryptoUtils.encrypt(Base64.encodeToString(key, Base64.DEFAULT), pin())).commit();
                File orig = new File(getFilesDir(), "media/orig");
                orig.mkdirs();
                for (int i = 0; i < 4; i++) {
                    // A new Cipher per file, as Java's GCM refuses to re-initialise one instance
                    // for encryption with the same key and IV.
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
                    // Decryption must supply the same associated data, or GCM's tag check fails.
                    cipher.updateAAD(new byte[] {1, 1, 'm', 'e', 'd', 'i', 'a'});
                    try (FileOutputStream out = new FileOutputStream(new File(orig, "legacy" + i + ".jpg"))) {
                        out.write(new byte[] {1, 1});
                        out.write(iv);
                        out.write(cipher.doFinal(PLAIN));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Runs last so the app's start-up finds the seeded files and key already in place.
            super.onCreate();
        }
    }

    /** The same install with the PIN lock on. */
    public static class OlderLockedInstall extends OlderInstall {
        @Override
        String pin() {
            return "1234";
        }

        @Override
        public void onCreate() {
            // Stored before OlderInstall.onCreate, so the PIN and lock flag are there when the app
            // starts up.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SecurityImpl.Companion.getPIN(), pin())
                    .putBoolean(getString(R.string.key_use_pin_lock), true).commit();
            super.onCreate();
        }
    }

    @Test
    public void startUpMakesTheMediaFoldersAndADownloadsAlbumInEachBucket() {
        Application app = Application.getInstance();
        for (File dir : new File[] {app.getOrigMediaDir(), app.getThumbsMediaDir(), app.getFullSizeThumbsMediaDir(), app.getBreakInReportMediaDir()}) {
            assertTrue(dir.isDirectory());
        }
        for (String bucket : Application.BUCKETS) {
            // The albums are written asynchronously through NoSQL, so this polls until the bucket
            // has one.
            await(() -> !albums(bucket).isEmpty());
            List<Album> albums = albums(bucket);
            // Exactly one, so start-up does not add a second Downloads album.
            assertEquals(1, albums.size());
            assertTrue(albums.get(0).isDownloads());
            assertEquals("Downloads", albums.get(0).getName());
        }
    }

    @After
    public void letGo() {
        // Frees any worker still blocked, even after a failed assertion. Counting down a latch
        // already at zero does nothing, and release is null only if no older install has run.
        if (release != null) release.countDown();
        // Later tests then log without this stream.
        ShadowLog.stream = null;
    }

    /** The update screen, after the held workers are let go, opens the browser and finishes. */
    private static void updateGoesOnToTheBrowser(Activity update) {
        release.countDown();
        // Needs the await, since finishing depends on the worker threads' notifications.
        await(update::isFinishing);
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(WebBrowserActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(application = OlderInstall.class)
    public void anOlderInstallsMediaIsRecoveredThenUpdatedWithProgressBeforeTheBrowserOpens() throws Exception {
        File legacy = new File(Application.getInstance().getOrigMediaDir(), "legacy0.jpg");
        // Waits until all four files are in the recovered album before any screen starts.
        await(() -> {
            for (Album album : albums(Application.ALBUMS_BUCKET)) {
                if ("Recovered media".equals(album.getName())) return album.getMediaFiles().size() == 4;
            }
            return false;
        });

        Activity update = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertTrue(update instanceof MediaUpdateActivity);
        // Three held workers pin a state mid-update: three of four files done, shown as "Updated 3
        // of 4" and 75 on the bar.
        await(() -> held.get() == 3);
        assertEquals("Updated 3 of 4", ((TextView) update.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(75, ((ProgressBar) update.findViewById(R.id.progress_bar)).getProgress());
        updateGoesOnToTheBrowser(update);
        // The file is now plain, and its encrypted form is kept under encrypted_backup.
        assertArrayEquals(PLAIN, Files.readAllBytes(legacy.toPath()));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "encrypted_backup/legacy0.jpg").exists());
    }

    @Test
    @Config(application = OlderInstall.class)
    public void anUpdateThatEndedBeforeItsScreenResumedOpensTheBrowserOnce() throws Exception {
        // Takes the launcher's intent without launching it, and releases the workers at once so
        // none is held.
        Intent intent = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        release.countDown();
        // the main looper is not idled, so the update's notifications wait there as the screen resumes
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        // launch resumes the screen and then idles the looper, delivering the queued notifications
        // after the resume.
        Activity update = launch(intent);
        assertTrue(update.isFinishing());
        assertEquals(WebBrowserActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        // The browser intent was recorded once, even though the screen saw both its resume and the
        // end notice.
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    @Test
    @Config(application = OlderLockedInstall.class)
    public void withThePinLockOnTheUpdateWaitsBehindThePinPrompt() {
        Activity prompt = next(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        // "1111" is a wrong PIN and "1234" the right one. Before each digit no screen has started,
        // so neither the wrong PIN nor the first three right digits move on.
        for (char digit : "11111234".toCharArray()) {
            assertNull(shadowOf(prompt).peekNextStartedActivity());
            click(prompt, String.valueOf(digit));
        }
        // The update screen opens only after the right PIN.
        Activity update = next(prompt);
        assertTrue(update instanceof MediaUpdateActivity);
        updateGoesOnToTheBrowser(update);
    }
}
