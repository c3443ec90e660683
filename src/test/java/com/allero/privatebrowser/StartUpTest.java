package com.allero.privatebrowser;

import static com.allero.privatebrowser.TestSupport.albums;
import static com.allero.privatebrowser.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ProgressBar;

import com.allero.privatebrowser.activity.MediaUpdateActivity;
import com.allero.privatebrowser.activity.WebBrowserActivity;
import com.allero.privatebrowser.domain.Finished;
import com.allero.privatebrowser.domain.MediaUpdater;
import com.allero.privatebrowser.legacy.LegacyCryptoImpl;
import com.allero.privatebrowser.legacy.LegacyCryptoUtils;
import com.allero.privatebrowser.model.Album;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    static final byte[] PLAIN = "plain media bytes".getBytes(StandardCharsets.UTF_8);

    /** An install of an older version: a Conceal-format file in media/orig, in no album, and its key under the PIN. */
    public static class OlderInstall extends Application {
        @Override
        public void onCreate() {
            try {
                byte[] key = new byte[16], iv = new byte[12];
                key[0] = 7;
                iv[0] = 3;
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(LegacyCryptoImpl.Companion.getENC_KEYS_PREFIX()
                        + "00000", LegacyCryptoUtils.encrypt(Base64.encodeToString(key, Base64.DEFAULT), "00000")).commit();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
                cipher.updateAAD(new byte[] {1, 1, 'm', 'e', 'd', 'i', 'a'});
                File orig = new File(getFilesDir(), "media/orig");
                orig.mkdirs();
                try (FileOutputStream out = new FileOutputStream(new File(orig, "legacy.jpg"))) {
                    out.write(new byte[] {1, 1});
                    out.write(iv);
                    out.write(cipher.doFinal(PLAIN));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    public static class Injectee {
        @Inject
        MediaUpdater mediaUpdater;
    }

    @Test
    public void startUpMakesTheMediaFoldersAndADownloadsAlbumInEachBucket() {
        Application app = Application.getInstance();
        for (File dir : new File[] {app.getOrigMediaDir(), app.getThumbsMediaDir(), app.getFullSizeThumbsMediaDir(), app.getBreakInReportMediaDir()}) {
            assertTrue(dir.isDirectory());
        }
        for (String bucket : Application.BUCKETS) {
            await(() -> !albums(bucket).isEmpty());
            List<Album> albums = albums(bucket);
            assertEquals(1, albums.size());
            assertTrue(albums.get(0).isDownloads());
            assertEquals("Downloads", albums.get(0).getName());
        }
    }

    @Test
    @Config(application = OlderInstall.class)
    public void anOlderInstallsMediaIsRecoveredAndMigratedBeforeTheBrowserOpens() throws Exception {
        File legacy = new File(Application.getInstance().getOrigMediaDir(), "legacy.jpg");
        await(() -> {
            for (Album album : albums(Application.ALBUMS_BUCKET)) {
                if ("Recovered media".equals(album.getName())) {
                    return album.getMediaFiles().get(0).getFilePath().equals(legacy.getAbsolutePath());
                }
            }
            return false;
        });

        Injectee injectee = new Injectee();
        Application.getInstance().inject(injectee);
        assertTrue(injectee.mediaUpdater.workPossible());
        MediaUpdateActivity activity = Robolectric.buildActivity(MediaUpdateActivity.class).setup().get();
        await(() -> activity.isFinishing());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(WebBrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(injectee.mediaUpdater.getState() == Finished.INSTANCE);
        assertArrayEquals(PLAIN, Files.readAllBytes(legacy.toPath()));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "encrypted_backup/legacy.jpg").exists());
    }
}
