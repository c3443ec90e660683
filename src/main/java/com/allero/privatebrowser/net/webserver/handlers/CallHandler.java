/*
 * Base for handlers that build a whole reply in memory. The server asks handles() with the method
 * and path, then calls handle() with a Velocity engine, an Android context and the request, and
 * gets back a Response holding a status, header lines and body bytes. Subclasses call the shared
 * helpers checkAuth and serverError from handle().
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.content.Context;

import com.allero.privatebrowser.net.webserver.HttpRequest;
import com.allero.privatebrowser.net.webserver.WebUtils;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.AbstractContext;

import timber.log.Timber;

public abstract class CallHandler {

  public static final String TAG = CallHandler.class.getCanonicalName();

  public abstract Response handle (VelocityEngine engine, Context context, HttpRequest request);

  public abstract boolean handles(String method, String path);

  /**
   * Returns null when the cookie passes WebUtils.isCookieInvalid, and the caller goes on.
   * Otherwise it returns the rendered Login page with errorMsg set to UNAUTHORIZED, under status
   * 200 rather than an error code, and the caller must return it as is.
   */
  protected Response checkAuth(VelocityEngine engine, Context context, HttpRequest request) {
    if (WebUtils.isCookieInvalid(request)) {
      Timber.d ("invalid cookie: " + request.getHeader ("Cookie"));

      Template template = engine.getTemplate (
          WebUtils.getTemplateFile (context, "/Login.html"));
      AbstractContext velocityContext = new VelocityContext ();
      velocityContext.put ("errorMsg", "UNAUTHORIZED");
      StringWriter writer = new StringWriter ();
      template.merge (velocityContext, writer);

      // getBytes() with no argument encodes with the platform default charset.
      return new Response (200, null, writer.toString ().getBytes ());
    } else {
      return null;
    }
  }


  /**
   * Return a server 500 error response code.
   */
  protected Response serverError() {
    List<String> headers = new LinkedList<String> ();
    headers.add ("Connection: Close");
    return new Response (500, headers, new byte[0]);
  }

  /**
   * A plain holder. headers may be null, as every 200 reply here passes none, and each header
   * entry is a full "Name: value" line.
   */
  public static class Response {
    public byte[] bytes;
    public List<String> headers;
    public int code;

    public Response(int code, List<String> headers, byte[] bytes) {
      this.bytes = bytes;
      this.headers = headers;
      this.code = code;
    }

  }
}
