/*
 * Serves the transfer pages over plain HTTP/1.0. start opens a ServerSocket and an accept thread
 * that hands each connection to a new worker thread. On that thread, answer reads an HttpRequest,
 * route picks a handler, and the socket is closed. Call handlers return a Response that write
 * turns into a status line, headers and an HTML body, while media handlers write to the stream
 * themselves. The Velocity engine, context and handler lists are built once in the constructor and
 * shared by every worker, and start and stop may alternate because stop waits for the accept
 * thread to end.
 */
package com.allero.privatebrowser.net.webserver;

import android.content.Context;

import com.allero.privatebrowser.net.webserver.handlers.CallHandler;
import com.allero.privatebrowser.net.webserver.handlers.GetAlbumHandler;
import com.allero.privatebrowser.net.webserver.handlers.GetAlbumListHandler;
import com.allero.privatebrowser.net.webserver.handlers.GetDownloadAlbumHandler;
import com.allero.privatebrowser.net.webserver.handlers.GetImageHandler;
import com.allero.privatebrowser.net.webserver.handlers.GetLoginHandler;
import com.allero.privatebrowser.net.webserver.handlers.GetLogoutHandler;
import com.allero.privatebrowser.net.webserver.handlers.MediaHandler;
import com.allero.privatebrowser.net.webserver.handlers.PostLoginHandler;
import com.allero.privatebrowser.net.webserver.handlers.PostMediaUpload;
import com.allero.privatebrowser.security.Security;
import com.github.browep.dsdi.DependencySupplier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;

import timber.log.Timber;

/**
 * The wireless transfer server: accepts connections on its own thread and answers each on a worker
 * thread, as the handlers block until NoSQL calls back on the main thread.
 */
public class WebServer {

  /**
   * The session cookie a right PIN sets; made anew each time the app starts and at each logout.
   */
  public static volatile String COOKIE = UUID.randomUUID ().toString ();
  public static final String STOP_SERVER_BROADCAST = "com.allero.privatebrowser.mobile/stop_server";

  /**
   * Set by the inject call in the constructor. That call comes before the handler list is built,
   * so PostLoginHandler is handed the injected instance.
   */
  @Inject
  Security security;

  private final int port;
  private final Context context;
  /**
   * Initialised once in the constructor and then used by every worker thread's call handlers.
   */
  private final VelocityEngine engine = new VelocityEngine ();
  private final List<CallHandler> callHandlers;
  private final List<MediaHandler> mediaHandlers;
  /**
   * Null means not listening, and start and stop read and write it only under the server's lock.
   */
  private ServerSocket serverSocket;
  private Thread acceptThread;

  /**
   * @param context the screen running the server, handed to the handlers
   */
  public WebServer(int port, Context context) {
    this.port = port;
    this.context = context;
    ((DependencySupplier.CanInject) context.getApplicationContext ()).inject (this);

    Properties p = new Properties ();
    // Velocity's own log output is discarded, and templates load by name from the cache folder
    // that WebUtils.getTemplateFile copies assets into.
    p.setProperty (RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName ());
    p.setProperty (RuntimeConstants.FILE_RESOURCE_LOADER_PATH, WebUtils.getTemplateDir (context).getAbsolutePath ());
    engine.init (p);

    // one PostLoginHandler for the server's life, as it counts the wrong PINs
    callHandlers = Arrays.asList (new GetLoginHandler (), new PostLoginHandler (security), new GetLogoutHandler (),
        new GetAlbumListHandler (), new GetAlbumHandler (), new PostMediaUpload ());
    // These handlers get the output stream and write the whole response themselves, so write is
    // never called for them.
    mediaHandlers = Arrays.asList (new GetImageHandler (), new GetDownloadAlbumHandler ());
  }

  /**
   * Starts listening, unless already running. A port that can't be opened is only logged.
   */
  public synchronized void start() {
    // A second start while running is a no-op.
    if (serverSocket != null) {
      return;
    }
    try {
      // If binding fails, the field stays null, so a later start tries again.
      serverSocket = new ServerSocket (port);
    } catch (IOException e) {
      Timber.e (e);
      return;
    }
    // The loop keeps its own reference, since stop sets the field to null and a later start may
    // replace it.
    final ServerSocket listening = serverSocket;
    acceptThread = new Thread (new Runnable () {
      @Override
      public void run() {
        try {
          while (true) {
            // Throws once stop closes the socket, which is the loop's only way out.
            final Socket connection = listening.accept ();
            new Thread (new Runnable () {
              @Override
              public void run() {
                // There is one unpooled thread per connection, and answer closes the socket
                // itself.
                answer (connection);
              }
            }).start ();
          }
        } catch (IOException e) {
          // stop() closed the socket
        }
      }
    }, "WebServer");
    acceptThread.start ();
  }

  /**
   * Stops listening; harmless when not running. Returns once the port is free, so start may
   * follow at once.
   */
  public synchronized void stop() {
    // Closing makes the blocked accept() throw; closeQuietly ignores a null socket when never
    // started.
    IOUtils.closeQuietly (serverSocket);
    serverSocket = null;
    if (acceptThread != null) {
      // the socket is released only when the accept thread leaves accept()
      try {
        // The accept thread never takes this lock, so joining while holding it cannot deadlock.
        // Worker threads are not joined and may still be answering after stop returns.
        acceptThread.join ();
      } catch (InterruptedException e) {
        Timber.e (e);
      }
      acceptThread = null;
    }
  }

  private void answer(Socket connection) {
    try {
      PrintStream out = new PrintStream (new BufferedOutputStream (connection.getOutputStream ()));
      // An IOException from opening the streams or building the request skips route and writes
      // nothing; finally still closes the socket.
      HttpRequest request = new HttpRequest (new BufferedInputStream (connection.getInputStream ()));
      try {
        route (request, out);
      } catch (Exception e) {
        Timber.e (e);
        WebUtils.writeServerError (out);
      }
      // The bytes sit in the BufferedOutputStream until flushed; closing the socket would not
      // flush the PrintStream wrapped around it.
      out.flush ();
    } catch (IOException e) {
      Timber.e (e);
    } finally {
      IOUtils.closeQuietly (connection);
    }
  }

  /**
   * Matching order is "/" first, then each call handler in list order, then media handlers, and
   * the first match wins. For example, GET "/" gets a 302 to /Login.html with an empty body, and
   * an unmatched path gets a 404.
   */
  private void route(HttpRequest request, PrintStream out) throws IOException {
    String path = request.getPath ();
    if ("/".equals (path)) {
      write (out, new CallHandler.Response (302, Collections.singletonList ("Location: /Login.html"), null));
      return;
    }
    for (CallHandler handler : callHandlers) {
      if (handler.handles (request.method, path)) {
        write (out, handler.handle (engine, context, request));
        return;
      }
    }
    for (MediaHandler handler : mediaHandlers) {
      if (handler.handles (request.method, path)) {
        handler.handle (context, request, out);
        return;
      }
    }
    write (out, new CallHandler.Response (404, null, null));
  }

  /**
   * A null body is sent as zero bytes, and every response, redirects and 404s included, is
   * labelled text/html. Handler headers come without line endings, and CRLF is added here.
   * Response(404, null, null) writes "HTTP/1.0 404 Not Found", Content-Type, "Content-Length: 0"
   * and a blank line.
   */
  private void write(PrintStream out, CallHandler.Response response) throws IOException {
    byte[] body = response.bytes != null ? response.bytes : new byte[0];
    out.print ("HTTP/1.0 " + response.code + " " + reason (response.code) + "\r\n");
    if (response.headers != null) {
      for (String header : response.headers) {
        out.print (header + "\r\n");
      }
    }
    out.print ("Content-Type: text/html; charset=UTF-8\r\n");
    out.print ("Content-Length: " + body.length + "\r\n\r\n");
    out.write (body);
  }

  /**
   * Any code not listed, such as 401 or 500, gets "Internal Server Error" as its reason phrase.
   */
  private static String reason(int code) {
    switch (code) {
      case 200: return "OK";
      case 302: return "Found";
      case 404: return "Not Found";
      default: return "Internal Server Error";
    }
  }
}
