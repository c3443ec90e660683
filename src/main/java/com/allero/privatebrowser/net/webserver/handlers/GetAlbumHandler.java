/*
 * Renders one album as an HTML page for GET /AlbumView.html or /album, after the cookie check. The
 * album is fetched from the NoSQL "albums" bucket by the albumId query parameter through an
 * asynchronous callback. A FutureTask carries that callback's result back to this thread, and the
 * page comes from the AlbumView.html template with the album bound as "album".
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.content.Context;

import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.net.webserver.HttpRequest;
import com.allero.privatebrowser.net.webserver.WebUtils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.AbstractContext;

import timber.log.Timber;

public class GetAlbumHandler extends CallHandler {

  @Override
  public Response handle(VelocityEngine engine, Context context, HttpRequest request) {
    Response authRsp = checkAuth (engine, context, request);
    if (authRsp != null) {
      return authRsp;
    }

    String albumId = request.getParam ("albumId");
    final AlbumCallable albumCallable = new AlbumCallable ();
    final FutureTask<Album> albumFutureTask = new FutureTask<Album> (albumCallable);

    // The callback stores the first entity's data, or null if none matched, in the callable, and
    // only then runs the task, so get() below returns once the callback has fired.
    NoSQL.with (context).using (Album.class)
      .bucketId("albums")
      .entityId(albumId)
      .retrieve (new RetrievalCallback<Album> () {
        @Override
        public void retrievedResults(List<NoSQLEntity<Album>> entities) {
          Album album = entities.isEmpty () ? null : entities.get (0).getData ();
          Timber.v ("album fetched");
          albumCallable.album = album;
          albumFutureTask.run ();
        }
      });
    try {
      // Waits with no timeout. Any failure while waiting or rendering becomes a 500 reply.
      Album album = albumFutureTask.get ();
      Template template = engine.getTemplate (
          WebUtils.getTemplateFile (context, "/AlbumView.html"));
      AbstractContext velocityContext = new VelocityContext ();
      velocityContext.put ("album", album);

      StringWriter writer = new StringWriter ();
      template.merge (velocityContext, writer);
      return new Response (200, null, writer.toString ().getBytes ());
    } catch (Exception e) {
      Timber.e (e);
      return serverError ();
    }

  }

  @Override
  public boolean handles(String method, String path) {
    return "GET".equals (method) &&
          isAlbumView(path);
  }

  private boolean isAlbumView(String path) {
    return "/AlbumView.html".equals (path) ||
          "/album".equals (path);
  }

}
