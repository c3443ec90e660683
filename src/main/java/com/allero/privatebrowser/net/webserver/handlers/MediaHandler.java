/*
 * Base for handlers that write a raw HTTP/1.0 reply straight to the client stream instead of
 * returning a Response. handles() picks the handler and handle() writes everything. printToStream
 * sends a complete 200 reply for a body held in memory.
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.content.Context;

import com.allero.privatebrowser.net.webserver.HttpRequest;

import java.io.IOException;
import java.io.PrintStream;

public abstract class MediaHandler {
  public abstract void handle(Context context, HttpRequest request, PrintStream output);

  public abstract boolean handles(String method, String path);

  protected void printHeadersToStream(PrintStream out, String mimeType, long contentLength) {
    out.println( "HTTP/1.0 200 OK");
    out.println( "Content-Type: " + mimeType);
    out.println( "Content-Size: " + contentLength);
    out.println( "Connection: Close");
    // The empty line ends the header block, and the body bytes must follow it.
    out.println( "");
  }

  protected void printToStream(PrintStream out, String type, byte[] data) throws IOException {
    // The length comes from the array, so a 1500-byte image is announced as Content-Size: 1500.
    printHeadersToStream(out, type, data.length);
    out.write(data);
    out.flush();
  }


}
