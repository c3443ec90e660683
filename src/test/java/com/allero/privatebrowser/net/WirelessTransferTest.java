package com.allero.privatebrowser.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.TestSupport;
import com.allero.privatebrowser.activity.GalleryListActivity;
import com.allero.privatebrowser.activity.WirelessTransferActivity;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.net.webserver.WebServer;
import com.allero.privatebrowser.security.SecurityImpl;
import com.allero.privatebrowser.service.EncryptionService;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.NoSQLEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The wireless transfer screen with its switch on, asked over plain HTTP on its port.
 */
@RunWith(RobolectricTestRunner.class)
public class WirelessTransferTest {

    private static final String PIN = "1234";

    private Application app;
    private WirelessTransferActivity activity;
    private ToggleButton toggle;

    /** An answer: the head's text and the body's bytes. */
    private static class Answer {
        /**
         * Everything up to and including the empty line that ends the headers, decoded as
         * ISO-8859-1.
         */
        String head;
        /**
         * The raw bytes after that empty line. They are kept undecoded so images and zips compare
         * byte for byte.
         */
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    @Before
    public void switchOn() {
        app = Application.getInstance();
        new SecurityImpl(PreferenceManager.getDefaultSharedPreferences(app)).setPin(PIN);
        GalleryListActivity albums = TestSupport.launch(new Intent(app, GalleryListActivity.class));
        shadowOf(albums).clickMenuItem(R.id.wireless_transfer);
        activity = TestSupport.next(albums);
        toggle = activity.findViewById(R.id.toggle);
        TestSupport.click(activity, "Server off");
    }

    @After
    public void switchOff() {
        // Unchecks the switch after each test so the server started in setup is turned off before
        // the next setup starts one again.
        toggle.setChecked(false);
    }

    /** Sends the request on a thread of its own, idling the main looper until the answer is in. */
    private Answer send(String head, byte[] body) {
        // Holds either the response bytes or the IOException, so the waiting thread can tell the
        // two apart. Non-null means the client is done.
        AtomicReference<Object> result = new AtomicReference<>();
        Thread client = new Thread(() -> {
            try (Socket socket = new Socket("127.0.0.1", WirelessTransferActivity.PORT)) {
                // Callers end every header line with CRLF but send no empty line, so this extra
                // CRLF ends the head. For example, "GET / HTTP/1.1\r\n" becomes "GET /
                // HTTP/1.1\r\n\r\n". ISO-8859-1 turns each char into one byte.
                socket.getOutputStream().write((head + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().write(body);
                // Reads until the server closes the connection, so the client finishes only after
                // the server has closed its side.
                result.set(IOUtils.toByteArray(socket.getInputStream()));
            } catch (IOException e) {
                result.set(e);
            }
        });
        client.start();
        TestSupport.await(() -> result.get() != null);
        // A failed connect or read fails the test with the exception as its message.
        if (result.get() instanceof IOException) throw new AssertionError(result.get());
        byte[] bytes = (byte[]) result.get();
        // ISO-8859-1 maps each byte to one char, so a char index found in this string is also the
        // byte index used below to cut out the body.
        String all = new String(bytes, StandardCharsets.ISO_8859_1);
        // the head ends at the first empty line; handlers end lines with "\r\n" or "\n"
        int end = 0;
        // At each pass, end is the start of a line; while that line is not empty, end jumps past
        // its newline. indexOf gives -1 when no newline is left, which makes end 0, and the assert
        // rejects that. For "HTTP/1.0 200 OK\r\nA: b\r\n\r\nx", end goes 17, then 23, and stops at
        // the empty line.
        while (!all.startsWith("\n", end) && !all.startsWith("\r\n", end)) {
            end = all.indexOf('\n', end) + 1;
            assertTrue("no head in: " + all, end > 0);
        }
        // Skips the empty line itself: two bytes for CRLF, one for a bare LF. In the example end
        // becomes 25, and the body is just "x".
        end += all.startsWith("\r\n", end) ? 2 : 1;
        Answer answer = new Answer();
        answer.head = all.substring(0, end);
        answer.body = Arrays.copyOfRange(bytes, end, bytes.length);
        return answer;
    }

    private Answer get(String path, String cookie) {
        // Only the request line and an optional Cookie header; send adds the empty line, and the
        // body is empty.
        return send("GET " + path + " HTTP/1.1\r\n" + (cookie != null ? "Cookie: " + cookie + "\r\n" : ""), new byte[0]);
    }

    private Answer postPin(String pin) {
        // The form body is "pin=" plus the value as given, with no URL-encoding. "1234" gives the
        // 8 bytes "pin=1234", and an empty PIN sends just "pin=".
        byte[] form = ("pin=" + pin).getBytes(StandardCharsets.UTF_8);
        return send("POST /Login.html HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                + form.length + "\r\n", form);
    }

    private static String header(Answer answer, String name) {
        // Splits on LF with an optional CR because answers may use either line end. It returns the
        // value after the first line starting with the exact-case "Name: ", or null when there is
        // none.
        for (String line : answer.head.split("\r?\n")) {
            if (line.startsWith(name + ": ")) return line.substring(name.length() + 2);
        }
        return null;
    }

    private String login() {
        Answer answer = postPin(PIN);
        // A right PIN must answer with a 302 redirect. The Set-Cookie value it returns is what
        // later requests send.
        assertTrue(answer.head, answer.head.startsWith("HTTP/1.0 302"));
        return header(answer, "Set-Cookie");
    }

    private static byte[] png() {
        // A solid-colour 300 by 200 image. Its size differs from the 180 by 180 thumbnail the
        // thumbnail test expects, so resizing shows.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An album holding one PNG, made as the app makes them; returns its id. */
    private String albumWithImage() throws Exception {
        AtomicReference<String> id = new AtomicReference<>();
        // The helper reports the new album's id through a callback; waiting on it ensures the
        // album exists before it is read back.
        Utils.createAndSaveAlbum("Trip", null, false, id::set);
        TestSupport.await(() -> id.get() != null);
        Album album = album(id.get());
        byte[] png = png();
        // The PNG goes through the app's media manager, and the returned file's path is recorded
        // in a MediaFile with a source path and a folder name.
        File file = app.getMediaManager().saveMedia(new ByteArrayInputStream(png), png.length, "image/png", null);
        album.getMediaFiles().add(new MediaFile(file.getAbsolutePath(), "/sdcard/DCIM/trip.png", "Camera"));
        AtomicReference<Boolean> saved = new AtomicReference<>();
        // The observer fires when the save completes. Waiting on it means later album() calls read
        // the list holding this file.
        Application.getAlbumQueryBuilder().addObserver(() -> saved.set(true))
                .save(new NoSQLEntity<>(Application.getBucketId(), id.get(), album));
        TestSupport.await(() -> saved.get() != null);
        return id.get();
    }

    private static Album album(String id) {
        AtomicReference<List<NoSQLEntity<Album>>> found = new AtomicReference<>();
        // Retrieval is asynchronous: the callback stores the list, and the wait ends once it is
        // non-null. The first entity's data is returned.
        Application.getAlbumQueryBuilder().entityId(id).retrieve(found::set);
        TestSupport.await(() -> found.get() != null);
        return found.get().get(0).getData();
    }

    @Test
    public void wrongPinTellsTriesLeftAndRightPinSetsTheCookie() {
        assertEquals("Wireless transfer", activity.getSupportActionBar().getTitle());
        String address = ((TextView) activity.findViewById(R.id.ip_addresses)).getText().toString();
        assertTrue(address, address.startsWith("http://") && address.endsWith(":8080/"));

        // Without a cookie, the root redirects to login and the login page carries the PIN form. A
        // protected page answers with UNAUTHORIZED, and an unknown path gives 404.
        Answer root = get("/", null);
        assertTrue(root.head, root.head.startsWith("HTTP/1.0 302"));
        assertEquals("/Login.html", header(root, "Location"));
        assertTrue(get("/Login.html", null).text().contains("<form method=\"post\" action=\"/Login.html\">"));
        assertTrue(get("/AlbumList.html", null).text().contains("UNAUTHORIZED"));
        assertTrue(get("/nothing", null).head.startsWith("HTTP/1.0 404"));

        // A wrong PIN, an empty one included, still answers 200 with a count of tries left: 4
        // after the first miss and 3 after the second.
        Answer wrong = postPin("9999");
        assertTrue(wrong.head.startsWith("HTTP/1.0 200"));
        assertTrue(wrong.text(), wrong.text().contains("Invalid password. 4 tries remaining"));
        assertTrue(postPin("").text().contains("Invalid password. 3 tries remaining"));

        Answer right = postPin(PIN);
        // The right PIN sets the server's fixed cookie value and redirects to the album list.
        assertEquals(WebServer.COOKIE, header(right, "Set-Cookie"));
        assertEquals("/AlbumList.html", header(right, "Location"));
    }

    @Test
    public void albumListLinksTheAlbumWhosePageShowsItsMedia() throws Exception {
        String id = albumWithImage();
        String cookie = login();

        String list = get("/AlbumList.html", cookie).text();
        // The list links the album's page, shows its title with a media count of one as "Trip
        // (1)", and offers its zip download.
        assertTrue(list, list.contains("<a href=\"/AlbumView.html?albumId=" + id + "\">"));
        assertTrue(list, list.contains("Trip (1)"));
        assertTrue(list, list.contains("/downloadAlbum?albumId=" + id));

        String page = get("/AlbumView.html?albumId=" + id, cookie).text();
        // The album page puts each stored file path into its thumbnail link as it is, without
        // URL-encoding, along with an upload target for the album.
        String path = album(id).getMediaFiles().get(0).getFilePath();
        assertTrue(page, page.contains("/imgTn?photoPath=" + path));
        assertTrue(page, page.contains("/upload?albumId=" + id));
    }

    @Test
    public void thumbnailAndFullImage() throws Exception {
        String id = albumWithImage();
        String cookie = login();
        String path = album(id).getMediaFiles().get(0).getFilePath();

        // The 300 by 200 source comes back as a 180 by 180 PNG thumbnail.
        Answer thumb = get("/imgTn?photoPath=" + path, cookie);
        assertEquals("image/png", header(thumb, "Content-Type"));
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumb.body, 0, thumb.body.length);
        assertEquals(180, bitmap.getWidth());
        assertEquals(180, bitmap.getHeight());

        Answer full = get("/img?photoPath=" + path, cookie);
        assertTrue(full.head.startsWith("HTTP/1.0 200"));
        // The full image is the stored file's bytes, unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get(path)), full.body);

        // without the cookie no image is given
        assertTrue(get("/img?photoPath=" + path, null).head.startsWith("HTTP/1.0 500"));
    }

    @Test
    public void albumZipHoldsItsMedia() throws Exception {
        String id = albumWithImage();
        String cookie = login();
        File file = new File(album(id).getMediaFiles().get(0).getFilePath());

        // The download is named after the album title. It holds exactly one entry, named after the
        // stored file and holding its exact bytes.
        Answer zip = get("/downloadAlbum?albumId=" + id, cookie);
        assertEquals("attachment; filename=\"Trip.zip\"", header(zip, "Content-Disposition"));
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.body));
        ZipEntry entry = entries.getNextEntry();
        assertEquals(file.getName(), entry.getName());
        assertArrayEquals(Files.readAllBytes(file.toPath()), IOUtils.toByteArray(entries));
        assertNull(entries.getNextEntry());

        // without the cookie no album is given
        assertTrue(get("/downloadAlbum?albumId=" + id, null).head.startsWith("HTTP/1.0 500"));
    }

    @Test
    public void unknownAlbumOrLostMediaAnswersAnErrorAndLeavesNoZip() throws Exception {
        String id = albumWithImage();
        String cookie = login();
        // An unknown album id answers 500 on the album page and on the zip route. So does an image
        // request that carries an albumId but no photoPath.
        assertTrue(get("/AlbumView.html?albumId=none", cookie).head.startsWith("HTTP/1.0 500"));
        assertTrue(get("/downloadAlbum?albumId=none", cookie).head.startsWith("HTTP/1.0 500"));
        assertTrue(get("/img?albumId=none", cookie).head.startsWith("HTTP/1.0 500"));

        // the album's file is gone, so its zip fails mid-way
        assertTrue(new File(album(id).getMediaFiles().get(0).getFilePath()).delete());
        assertTrue(get("/downloadAlbum?albumId=" + id, cookie).head.startsWith("HTTP/1.0 500"));
        // After the failed zip, no .zip file remains in the public Downloads folder or the app
        // cache. list returns null for a folder that does not exist, which also counts as none.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        for (File dir : new File[] {downloads, app.getCacheDir()}) {
            String[] zips = dir.list((folder, name) -> name.endsWith(".zip"));
            assertTrue(dir + ": " + Arrays.toString(zips), zips == null || zips.length == 0);
        }
    }

    @Test
    public void uploadLandsInTheAlbumAndOneToAnAlbumThatIsGoneFails() throws Exception {
        String id = albumWithImage();
        String cookie = login();
        byte[] png = png();

        // without the cookie nothing is taken in
        Answer refused = send("POST /upload?albumId=" + id + " HTTP/1.1\r\nContent-Type: image/png\r\nContent-Length: 0\r\n", new byte[0]);
        assertTrue(refused.text().contains("UNAUTHORIZED"));
        // No service was started, so the refused upload never reached the encryption step.
        assertNull(shadowOf(app).peekNextStartedService());

        Answer upload = send("POST /upload?albumId=" + id + " HTTP/1.1\r\nCookie: " + cookie
                + "\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\n", png);
        assertTrue(upload.head.startsWith("HTTP/1.0 200"));

        // the service the handler started, run as the system runs it, and what it says at the end
        AtomicReference<String> ended = new AtomicReference<>();
        IntentFilter endings = new IntentFilter(EncryptionService.ENCRYPTION_SERVICE_FINISHED);
        endings.addAction(EncryptionService.ENCRYPTION_SERVICE_FAILURE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended.set(intent.getAction());
            }
        }, endings);
        // The upload must start the encryption service with the album id as an extra. Robolectric
        // only records started services, so the test builds one from that intent and runs its
        // start command itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(id, service.getStringExtra("album_id"));
        // Flags 0 and start id 1; the second upload below uses start id 2.
        Robolectric.buildService(EncryptionService.class, service).create().startCommand(0, 1);
        TestSupport.await(() -> ended.get() != null);
        assertEquals(EncryptionService.ENCRYPTION_SERVICE_FINISHED, ended.get());

        List<MediaFile> media = album(id).getMediaFiles();
        // The album now holds two files, the first image and then the upload, whose stored bytes
        // equal the PNG that was sent.
        assertEquals(2, media.size());
        assertArrayEquals(png, Files.readAllBytes(Paths.get(media.get(1).getFilePath())));

        // an upload to an album that is gone since its page was shown fails, and says so
        ended.set(null);
        // The HTTP answer is still 200; the failure shows only in the service's broadcast.
        // Clearing ended first keeps the earlier FINISHED from ending this wait.
        assertTrue(send("POST /upload?albumId=gone HTTP/1.1\r\nCookie: " + cookie
                + "\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\n", png).head.startsWith("HTTP/1.0 200"));
        Robolectric.buildService(EncryptionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        TestSupport.await(() -> ended.get() != null);
        assertEquals(EncryptionService.ENCRYPTION_SERVICE_FAILURE, ended.get());
    }

    @Test
    public void logoutDropsTheCookie() throws Exception {
        String session = login();
        Answer logout = get("/logout", session);
        assertTrue(logout.head.startsWith("HTTP/1.0 302"));
        assertEquals("/Login.html", header(logout, "Location"));
        // the browser now sends the cookie the logout set
        String cookie = header(logout, "Set-Cookie");
        assertTrue(get("/AlbumList.html", cookie).text().contains("UNAUTHORIZED"));
        // nor does the one the login set
        assertTrue(get("/AlbumList.html", session).text().contains("UNAUTHORIZED"));
    }

    @Test
    public void aClosedScreenLeavesNoReceiver() {
        Intent stop = new Intent(WebServer.STOP_SERVER_BROADCAST);
        // Counts the receivers for the server's stop broadcast before a second copy of the screen
        // runs its whole lifecycle. An unchanged count shows the screen unregisters whatever it
        // registers.
        int receivers = shadowOf(app).getReceiversForIntent(stop).size();
        Robolectric.buildActivity(WirelessTransferActivity.class, activity.getIntent()).setup().pause().stop().destroy();
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(stop).size());
    }

    @Test
    public void fiveWrongPinsSwitchTheServerOff() throws Exception {
        // Misses one to four count the remaining tries down from 4 to 1; the fifth miss hits the
        // limit.
        for (int i = 1; i < 5; i++) {
            assertTrue(postPin("0000").text().contains((5 - i) + " tries remaining"));
        }
        assertTrue(postPin("0000").text().contains("max number of tries"));
        // Advances the main looper's clock by two seconds so work posted with a delay of up to
        // that length runs, then idles what remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idle();

        assertFalse(toggle.isChecked());
        // A refused connection is the expected outcome; any other IOException escapes and fails
        // the test.
        try {
            new Socket("127.0.0.1", WirelessTransferActivity.PORT).close();
            fail("the server still listens");
        } catch (ConnectException expected) {
        }
    }
}
