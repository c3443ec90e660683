package com.allero.privatebrowser.net.webserver.handlers;

import com.allero.privatebrowser.model.Album;

import java.util.concurrent.Callable;

/**
 * Hands on the album a NoSQL callback sets, for a FutureTask the handler waits on.
 */
public class AlbumCallable implements Callable<Album> {

  public Album album;

  @Override
  public Album call() throws Exception {
    return album;
  }
}
