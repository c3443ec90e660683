/*
 * Answers /img and /imgTn requests with image bytes, after the cookie check. With an albumId
 * parameter it picks the album's preview and sends it as a square thumbnail, or a placeholder or
 * locked-folder drawable. With photoPath on /imgTn it sends a thumbnail of that file, and with
 * photoPath on /img it sends the full file. Thumbnails are scaled through the media manager,
 * centre-cropped and compressed in memory before printToStream writes the headers and body. Full
 * files are first copied into a temp file, so their length is known before the headers go out.
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.net.webserver.HttpRequest;
import com.allero.privatebrowser.net.webserver.WebUtils;
import com.allero.privatebrowser.util.UiUtils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class GetImageHandler extends MediaHandler {

  public static final String TAG = GetImageHandler.class.getCanonicalName ();

  /**
   * Edge length in pixels of every square thumbnail this class sends.
   */
  public static final int THUMBNAIL_SIZE = 180;

  @Override
  public boolean handles(String method, String path) {
    // startsWith("/img") already matches /imgTn and any other path starting with /img. handle()
    // then serves exact /img and /imgTn only when photoPath is given, and any matched path when
    // albumId is given.
    return "GET".equals (method) &&
          (path.startsWith ("/imgTn") || path.startsWith ("/img"));
  }

  private void printImageToStream(PrintStream out, String path) throws IOException {
    // For a video, the picture comes from its full-size thumbnail in the app's thumbs directory.
    // The MIME type below is therefore guessed from that thumbnail's name, not the video's.
    if (UiUtils.getMediaTypeFromMime (UiUtils.getMimeTypeFromFilePath(path)) == UiUtils.MediaType.VIDEO) {
      path = UiUtils.getFullThumbFilenameFromOrigFilname (path, Application.getInstance ().getFullSizeThumbsMediaDir ());
    }

    Bitmap thumb = Application.getInstance ().getMediaManager ()
        .getSizedBitmap (path, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false, null,true);

    String mimeType = URLConnection.guessContentTypeFromName (new File (path).getName ());
    // Crops the centre to an exact 180 by 180 square, whatever aspect ratio the scaled bitmap had.
    Bitmap outBitmap = ThumbnailUtils.extractThumbnail (thumb, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    thumb.recycle ();

    ByteArrayOutputStream bos = new ByteArrayOutputStream ();
    // Uses quality 100, in the format that matches the guessed MIME type.
    outBitmap.compress (
        UiUtils.compressFormatFromMimeType (mimeType),
        100, bos);

    printToStream (out, mimeType, bos.toByteArray ());

    outBitmap.recycle ();
  }


  /**
   * Sends a bundled drawable as a 180 by 180 PNG, for albums with no usable preview.
   */
  private void returnDrawable(Context context, PrintStream output, int drawableId) throws IOException {
    Bitmap orgBitmap = BitmapFactory.decodeResource(context.getResources (), drawableId);
    Bitmap extracted = ThumbnailUtils.extractThumbnail (orgBitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    orgBitmap.recycle ();
    ByteArrayOutputStream bos = new ByteArrayOutputStream ();
    extracted.compress (
        UiUtils.compressFormatFromMimeType("image/png"),
        100, bos);

    printToStream (output, "image/png", bos.toByteArray());
    extracted.recycle ();
  }

  @Override
  public void handle(final Context context, HttpRequest request, PrintStream output) {
    if (WebUtils.isCookieInvalid (request)) {
      throw new RuntimeException (new IllegalAccessException ("cookie incorrect: " + request.getHeader ("Cookie")));
    }

    String albumId, photoPath;

    albumId = request.getParam ("albumId");
    photoPath = request.getParam ("photoPath");

    // albumId wins over photoPath: when both are present, the album preview is sent whatever the
    // path is.
    if (!TextUtils.isEmpty (albumId)) {
      // get album named by albumId and send its preview image

      final AlbumCallable albumCallable = new AlbumCallable ();
      final FutureTask<Album> albumFutureTask = new FutureTask<Album> (albumCallable);

      NoSQL.with(context).using(Album.class).bucketId("albums")
            .entityId(albumId)
            .retrieve(new RetrievalCallback<Album>() {
              @Override
              public void retrievedResults(List<NoSQLEntity<Album>> entries) {
                Album album = entries.isEmpty () ? null : entries.get (0).getData();
                albumCallable.album = album;
                albumFutureTask.run ();
              }
            });

      try {
        // Waits at most five seconds. A timeout, a null album or any error while drawing ends in a
        // server error reply.
        Album album = albumFutureTask.get (5, TimeUnit.SECONDS);

        // The preview is chosen in this order: a picked preview that has a URI, then the last
        // media entry for LAST_PHOTO, then the last media entry or a placeholder for an
        // unencrypted album not marked LOCK_FOLDER, and otherwise the locked-folder icon. For
        // example, an encrypted LAST_PHOTO album with no media gets the locked icon, while the
        // same album unencrypted gets the placeholder.
        if (album.getPreviewImageType() == Album.PreviewImageType.PICKED &&
              album.getPreviewImageUri () != null) {
          printImageToStream(output, album.getPreviewImagePath());
        } else if (album.getPreviewImageType () == Album.PreviewImageType.LAST_PHOTO &&
              !album.getMediaUriStrs ().isEmpty()) {
          List<String> mediaUriStrs = album.getMediaUriStrs ();
          // The last entry of the URI list is the preview, taken by the path part of its URI.
          Uri url = Uri.parse (mediaUriStrs.get (mediaUriStrs.size () - 1));
          printImageToStream(output, url.getPath());
        } else if (!album.isEncrypted () &&
              album.getPreviewImageType () != Album.PreviewImageType.LOCK_FOLDER) {
          if (!album.getMediaUriStrs ().isEmpty()) {
            List<String> mediaUriStrs = album.getMediaUriStrs ();
            Uri url = Uri.parse (mediaUriStrs.get (mediaUriStrs.size () - 1));
            printImageToStream(output, url.getPath());
          } else {
            returnDrawable(context, output, R.drawable.gallery_image_placeholder);
          }
        } else {
          returnDrawable (context, output, R.drawable.ic_locked_folder);
        }
      } catch (Exception e) {
        Timber.e (e);
        WebUtils.writeServerError(output);
      }

    } else if (!TextUtils.isEmpty (photoPath) &&
          "/imgTn".equals (request.getPath ())) {

      try {
        printImageToStream(output, photoPath);
      } catch (IOException e) {
        // Only IOException is caught here; other exceptions leave this method.
        WebUtils.writeServerError(output);
      }
    } else if (!TextUtils.isEmpty (photoPath) &&
          "/img".equals (request.getPath ())) {

      // Extract encrypted file to temp location
      File tmpDir = context.getCacheDir ();
      try {
        // The temp file keeps the photo's extension and is created in the cache directory.
        File file = File.createTempFile ("tmp", "." + FilenameUtils.getExtension (photoPath), tmpDir);
        Application app = Application.getInstance ();

        // The media manager's stream is copied out in full first, so cnt holds the byte count that
        // is sent as Content-Size.
        InputStream is = app.getMediaManager().getStream (new File(photoPath));

        FileOutputStream fos = new FileOutputStream (file);
        long cnt = IOUtils.copyLarge (is, fos);
        IOUtils.closeQuietly (fos);
        IOUtils.closeQuietly (is);

        output.println( "HTTP/1.0 200 OK");
        output.println( "Content-Type: " + UiUtils.getMimeTypeFromFilePath(photoPath));
        output.println( "Content-Size: " + cnt);
        output.println( "Connection: Close");
        output.println( "");

        FileInputStream tmpIs = new FileInputStream (file);
        IOUtils.copyLarge (tmpIs, output);
        output.flush ();
        IOUtils.closeQuietly (tmpIs);

        file.delete ();

      } catch (IOException e) {
        Timber.e (e);
        WebUtils.writeServerError(output);
      }
    } else {
      // Nothing is written to the output in this case.
      Timber.e ("not sure what to do with " + request.getPath ());
    }

  }
}
