package com.allero.privatebrowser.net.webserver.handlers;

import com.allero.privatebrowser.model.Album;

import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * Hands on the album a NoSQL callback sets, for a FutureTask the handler waits on. With no album
 * set (no album has the id) the task fails.
 */
public class AlbumCallable implements Callable<Album> {

  public Album album;

  @Override
  public Album call() throws Exception {
    if (album == null) {
      throw new NoSuchElementException ("no such album");
    }
    return album;
  }
}
