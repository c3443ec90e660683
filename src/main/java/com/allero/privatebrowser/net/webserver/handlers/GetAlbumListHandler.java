/*
 * Serves the album list page once the cookie passes. It asks NoSQL for every album in the "albums"
 * bucket, sorted by order number, and collects them in the retrieval callback. The list is handed
 * over through a FutureTask that this thread waits on for up to five seconds. The AlbumList.html
 * template is then merged with the list bound as "albums", and a timeout or failure while waiting
 * gives a 500 reply.
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.content.Context;

import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.net.webserver.HttpRequest;
import com.allero.privatebrowser.net.webserver.WebUtils;
import com.colintmiller.simplenosql.DataComparator;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.AbstractContext;

import timber.log.Timber;

/**
 * Handles "/AlbumList.html"
 */
public class GetAlbumListHandler extends CallHandler {

  @Override
  public boolean handles(String method, String path) {
    return "GET".equals (method) &&
          isAlbumList (path);
  }

  private boolean isAlbumList(String path) {
      return "/AlbumList.html".equals (path);
  }

  @Override
  public Response handle(VelocityEngine engine, final Context context, final HttpRequest request) {
    Response authRsp = checkAuth (engine, context, request);
    if (authRsp != null) {
      return authRsp;
    }

    final AlbumListCallable albumListCallable = new AlbumListCallable ();
    final FutureTask<List<Album>> task = new FutureTask<List<Album>> (albumListCallable);

    final NoSQL noSQL = NoSQL.with (context.getApplicationContext());

    noSQL.using(Album.class).bucketId("albums")
      .orderBy(new DataComparator<Album>() {
        @Override
        public int compare(NoSQLEntity<Album> lhs, NoSQLEntity<Album> rhs) {
          // Compare by order number
          return Long.valueOf(lhs.getData().getOrderNumber()).compareTo(
              Long.valueOf( rhs.getData().getOrderNumber()));
        }
      })
      .retrieve(new RetrievalCallback<Album>() {
        @Override
        public void retrievedResults(List<NoSQLEntity<Album>> entries) {
          Timber.d ("retrieved album count: " + (entries != null ? entries.size() : null));

          List<Album> albums = new ArrayList<Album>();
          // Entities whose data is null are dropped, so the page only gets real albums.
          for (NoSQLEntity<Album> nEntry : entries ) {
            Album album = nEntry.getData();
            if (album != null)
              albums.add (album);
          }

          try {
            // The list must be set before run(), because run() calls the callable once and keeps
            // what it returns for get().
            albumListCallable.albums = albums;
            task.run();
          } catch (Exception e) {
            Timber.e(e);
          }
        }
      });

    // wait here for album list
    List<Album> albums = null;
    try {
      // A TimeoutException after five seconds, or any failure inside the task, falls into the
      // catch and returns 500.
      albums = task.get (5, TimeUnit.SECONDS);
    } catch (Exception e) {
      Timber.e (e);
      return serverError ();
    }

    WebUtils.getTemplateFile (context, "/AlbumList.html");

    WebUtils.getTemplateFile (context, "/AlbumListItem.html");


    Template template = engine.getTemplate (
        WebUtils.getTemplateFile (context, "/AlbumList.html"));
    AbstractContext velocityContext = new VelocityContext ();
    velocityContext.put ("albums", albums);

    StringWriter writer = new StringWriter ();
    template.merge (velocityContext, writer);
    return new Response (200, null, writer.toString ().getBytes ());
  }

  /**
   * Returns whatever list was assigned before the task ran. It only carries the callback's result
   * into the FutureTask.
   */
  public class AlbumListCallable implements Callable<List<Album>> {

    public List<Album> albums;

    @Override
    public List<Album> call() throws Exception {
      return albums;
    }
  }
}
