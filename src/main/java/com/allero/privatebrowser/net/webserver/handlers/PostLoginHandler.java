/*
 * Checks the PIN posted to Login.html against the Security object. A correct PIN gets a 302 to
 * /AlbumList.html carrying the current server cookie, and a wrong one re-renders the login page
 * with the tries left. The failure counter lives in this handler instance, so every request it
 * serves shares it. On the fifth failure the counter is reset and a broadcast asks the web server
 * to stop two seconds later.
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.allero.privatebrowser.net.webserver.HttpRequest;
import com.allero.privatebrowser.net.webserver.WebServer;
import com.allero.privatebrowser.net.webserver.WebUtils;
import com.allero.privatebrowser.security.Security;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.AbstractContext;

import timber.log.Timber;

public class PostLoginHandler extends CallHandler {
  public static final String TAG = PostLoginHandler.class.getCanonicalName ();
  public static final int MAX_LOGIN_ATTEMPTS = 5;

  Security security;
  /**
   * Counts wrong PINs since the last reset; a successful login does not reset it.
   */
  private int numTries = 0;

  public PostLoginHandler(Security security) {
    this.security = security;
  }

  @Override
  public boolean handles(String method, String path) {
    return method.equals ("POST") && (path.equals ("Login.html") ||
          path.equals ("/Login.html"));
  }

  @Override
  public Response handle(VelocityEngine engine, final Context context, HttpRequest request) {
    try {
      // The body must be read before getBody() has anything to split.
      request.readBody ();
    } catch (IOException e) {
      Timber.e (e);
      return serverError ();
    }

    String strPin;

    // Commons Lang split drops empty tokens, so a body of pin=1234 gives [pin, 1234] and the PIN
    // 1234.
    String[] strings = StringUtils.split (request.getBody (), "=");
    // an empty field sends "pin=" alone
    strPin = strings.length > 1 ? strings[1] : "";

    if (security.validatePin (strPin)) {
      Timber.d("correct pin");

      List<String> headers = new LinkedList<String> ();
      // The client gets the server-wide cookie value, the same value GetLogoutHandler replaces.
      headers.add ("Set-Cookie: " + WebServer.COOKIE);
      headers.add ("Location: /AlbumList.html");

      return new Response (302, headers, new byte[0]);
    }
    numTries++;
    Timber.d("incorrect password");

    Template template = engine.getTemplate (
        WebUtils.getTemplateFile (context, "/Login.html"));
    AbstractContext velocityContext = new VelocityContext ();

    // With five tries allowed, failures one to four show 4, 3, 2 and 1 tries remaining. The fifth
    // resets the counter and shows the restart message.
    if (numTries >= MAX_LOGIN_ATTEMPTS) {
      numTries = 0;
      velocityContext.put ("errorMsg",
          "You have reached the max number of tries to login. To retry, restart the Web Transfer tool on your mobile device.");
      ((Activity)context).runOnUiThread (new Runnable () {
        @Override
        public void run() {
          new Handler ().postDelayed (new Runnable () {
            @Override
            public void run() {
              context.sendBroadcast (new Intent (WebServer.STOP_SERVER_BROADCAST));
            }
          }, 2000);
        }
      });

    } else {
      velocityContext.put ("errorMsg",
          String.format ("Invalid password. %d tries remaining", MAX_LOGIN_ATTEMPTS - numTries));
    }
    StringWriter writer = new StringWriter ();
    template.merge (velocityContext, writer);

    return new Response (200, null, writer.toString ().getBytes ());
  }

}
