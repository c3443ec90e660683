/*
 * Streams a whole album as a zip download for GET /downloadAlbum. After the cookie check it
 * fetches the album named by the albumId parameter from the "albums" NoSQL bucket, waiting on a
 * FutureTask that the retrieval callback runs. Each media file of the album is read through the
 * media manager's stream and added as an entry to a temporary zip in the cache directory. Only
 * once the zip is complete are the headers and then the zip bytes written to the client output.
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.content.Context;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.net.webserver.HttpRequest;
import com.allero.privatebrowser.net.webserver.WebUtils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class GetDownloadAlbumHandler extends MediaHandler {
  public static final String TAG = GetDownloadAlbumHandler.class.getCanonicalName ();

  @Override
  public boolean handles(String method, String path) {
    return "GET".equals (method) &&
          isDownloadAlbum (path);
  }

  private boolean isDownloadAlbum(String path) {
    return "/downloadAlbum".equals (path);
  }

  @Override
  public void handle(final Context context, HttpRequest request, PrintStream output) {
    // A bad cookie gets no reply here; the exception goes up to the caller of handle().
    if (WebUtils.isCookieInvalid (request)) {
      throw new RuntimeException (new IllegalAccessException ("cookie incorrect: " + request.getHeader ("Cookie")));
    }

    String albumId = request.getParam ("albumId");

    final AlbumCallable albumCallable = new AlbumCallable ();
    final FutureTask<Album> albumFutureTask = new FutureTask<Album> (albumCallable);

    NoSQL.with(context).using(Album.class).bucketId("albums")
        .entityId(albumId)
        .retrieve(new RetrievalCallback<Album>() {
          @Override
          public void retrievedResults(List<NoSQLEntity<Album>> entries) {
            Album album = entries.isEmpty () ? null : entries.get (0).getData();
            Timber.v ("album fetched");
            albumCallable.album = album;
            albumFutureTask.run ();
          }
        });

    File zipFile = null;
    ZipOutputStream zos = null;
    try {
      Album album = albumFutureTask.get ();

      // The zip is built in full before any header is sent. That way its length is known for
      // Content-Size, and a failure while building still leaves the output empty for the server
      // error reply.
      zipFile = File.createTempFile ("zip", ".zip", context.getCacheDir ());
      zos = new ZipOutputStream (new FileOutputStream (zipFile));

      Timber.d ("zip file: " + zipFile);
      // Entries are named by file name alone. If two media files in different folders share a
      // name, putNextEntry throws a ZipException for the duplicate, and the request ends in the
      // server error reply.
      for (MediaFile mediaFile : album.getMediaFiles ()) {
        InputStream stream;
        File file = new File (mediaFile.getFilePath ());
        Timber.d ("copying: " + file.getAbsolutePath ());
        stream = Application.getInstance ().getMediaManager (). getStream (file);
        zos.putNextEntry (new ZipEntry (file.getName ()));
        IOUtils.copy (stream, zos);
        IOUtils.closeQuietly (stream);
        zos.closeEntry ();
      }
      // Closing writes the zip's central directory, so the file length read below is only final
      // after this.
      zos.close ();
      output.println( "HTTP/1.0 200 OK");
      output.println( "Content-Type: " + "application/zip, application/octet-stream");
      output.println( "Content-Size: " + zipFile.length ());
      // The download name is the album name plus .zip, so an album named Trip becomes Trip.zip.
      output.println ("Content-Disposition: attachment; filename=\"" + album.getName () + ".zip" + "\"");
      output.println( "Connection: Close");
      output.println( "");

      FileInputStream is = new FileInputStream (zipFile);
      IOUtils.copy (is, output);
      IOUtils.closeQuietly (is);
      output.flush();
    } catch (Exception e) {
      Timber.e (e);
      WebUtils.writeServerError (output);
    } finally {
      IOUtils.closeQuietly (zos);
      // the temporary zip holds decrypted media, don't leave it behind
      if (zipFile != null) {
        zipFile.delete ();
      }
    }

  }
}
