package com.allero.privatebrowser.net.webserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * One request read from a connection: the request line and headers are read here, the body is
 * left in the stream for the handler.
 */
public class HttpRequest {

  final String method;
  private final String path;
  private final InputStream in;
  private final Map<String, String> params = new HashMap<String, String> ();
  private final Map<String, String> headers = new HashMap<String, String> ();
  private String body;

  HttpRequest(InputStream in) throws IOException {
    this.in = in;
    String[] requestLine = readLine ().split (" ");
    method = requestLine[0];
    String[] target = requestLine[1].split ("\\?", 2);
    path = target[0];
    if (target.length > 1) {
      for (String pair : target[1].split ("&")) {
        String[] nameValue = pair.split ("=", 2);
        params.put (URLDecoder.decode (nameValue[0], "UTF-8"),
            nameValue.length > 1 ? URLDecoder.decode (nameValue[1], "UTF-8") : "");
      }
    }
    for (String line = readLine (); !line.isEmpty (); line = readLine ()) {
      int colon = line.indexOf (':');
      headers.put (line.substring (0, colon).trim ().toLowerCase (Locale.US), line.substring (colon + 1).trim ());
    }
  }

  /**
   * Reads up to the line end byte by byte, so no body byte is taken from the stream.
   */
  private String readLine() throws IOException {
    StringBuilder line = new StringBuilder ();
    for (int c = in.read (); c != '\n'; c = in.read ()) {
      if (c == -1) {
        throw new EOFException ("connection closed in the request head");
      }
      if (c != '\r') {
        line.append ((char) c);
      }
    }
    return line.toString ();
  }

  /**
   * @return the path, without the query
   */
  public String getPath() {
    return path;
  }

  /**
   * @return the decoded query parameter, or null when absent
   */
  public String getParam(String name) {
    return params.get (name);
  }

  /**
   * @return the header's value (the name in any case), or null when absent
   */
  public String getHeader(String name) {
    return headers.get (name.toLowerCase (Locale.US));
  }

  /**
   * Reads the Content-Length bytes of the body; getBody then gives them as text.
   */
  public void readBody() throws IOException {
    byte[] bytes = new byte[Integer.parseInt (getHeader ("Content-Length"))];
    IOUtils.readFully (in, bytes);
    body = new String (bytes, "UTF-8");
  }

  public String getBody() {
    return body;
  }

  /**
   * @return the connection's stream, at the first body byte
   */
  public InputStream getInputStream() {
    return in;
  }
}
