/*
 * Serves the login form for GET Login.html, with or without a leading slash, by rendering the
 * Login.html template with an empty errorMsg. It makes no cookie check, so it can be reached
 * before logging in.
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.content.Context;

import com.allero.privatebrowser.net.webserver.HttpRequest;
import com.allero.privatebrowser.net.webserver.WebUtils;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.AbstractContext;

public class GetLoginHandler extends CallHandler {

  private static final String TAG =  GetLoginHandler.class.getCanonicalName ();

  @Override
  public Response handle(VelocityEngine engine, Context context, HttpRequest request) {
    Template template = engine.getTemplate (
        WebUtils.getTemplateFile (context, "/Login.html"));
    AbstractContext velocityContext = new VelocityContext ();
    // The empty message keeps the template's error area blank, unlike the UNAUTHORIZED text set by
    // checkAuth.
    velocityContext.put ("errorMsg", "");
    StringWriter writer = new StringWriter ();
    template.merge (velocityContext, writer);

    return new Response (200, null, writer.toString ().getBytes ());
  }

  @Override
  public boolean handles(String method, String path) {
    return method.equals ("GET") && (path.equals ("/Login.html") ||
          path.equals ("Login.html"));
  }
}
