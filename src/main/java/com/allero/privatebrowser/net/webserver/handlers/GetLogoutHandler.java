/*
 * Logs out on GET /logout: it replaces the server-wide cookie value with a random UUID and
 * redirects the browser to /Login.html with a 302.
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.content.Context;

import com.allero.privatebrowser.net.webserver.HttpRequest;
import com.allero.privatebrowser.net.webserver.WebServer;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.velocity.app.VelocityEngine;

public class GetLogoutHandler extends CallHandler {

  @Override
  public Response handle(VelocityEngine engine, Context context, HttpRequest request) {
    // a new cookie ends the session, whoever still holds the old one
    WebServer.COOKIE = UUID.randomUUID ().toString ();
    List<String> headers = new LinkedList<String> ();
    // Sets the client's cookie to the literal value deleted, while the Location header gives the
    // 302 its target.
    headers.add ("Set-Cookie: deleted");
    headers.add ("Location: /Login.html");

    return new Response (302, headers, new byte[0]);
  }

  @Override
  public boolean handles(String method, String path) {
    return "GET".equals (method) && "/logout".equals (path);
  }
}
