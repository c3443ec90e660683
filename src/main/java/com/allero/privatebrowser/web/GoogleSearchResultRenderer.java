/*
 * Renders GoogleSearchResults to HTML with an Apache Velocity template. The constructor builds one
 * engine that discards Velocity's logging and roots file lookups at "/". render finds the template
 * file through WebUtils, and merge fills it with the results and the search term.
 */
package com.allero.privatebrowser.web;

import android.content.Context;

import com.allero.privatebrowser.net.model.GoogleSearchResults;
import com.allero.privatebrowser.net.webserver.WebUtils;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;

import timber.log.Timber;

/**
 * Renderes search results from google.
 */
public class GoogleSearchResultRenderer {

    /**
     * Assigned before init, so it stays non-null even when init throws. That failure is only
     * logged.
     */
    private VelocityEngine velocityEngine = null;
    Context context;

    /**
     * @param context The application context.
     */
    public GoogleSearchResultRenderer(Context context) {
        this.context = context.getApplicationContext();

        try {
            velocityEngine = new VelocityEngine();
            Properties p = new Properties();
            // NullLogChute discards Velocity's own logging.
            p.setProperty(org.apache.velocity.runtime.RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
            // Templates are named by absolute path (WebUtils.getTemplateFile), whatever the working directory.
            p.setProperty(org.apache.velocity.runtime.RuntimeConstants.FILE_RESOURCE_LOADER_PATH, "/");
            velocityEngine.init(p);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * The template can use two names, $results and $searchTerm. A fresh context for each call
     * keeps renders independent.
     */
    static String merge(Template t, String searchTerm, GoogleSearchResults results) {
        VelocityContext context = new VelocityContext();

        context.put("results", results);
        context.put("searchTerm", searchTerm);

        StringWriter out = new StringWriter();
        t.merge(context, out);

        return out.toString();
    }

    /**
     * Renders a set of google search results.
     *
     * @return The html representing the document.
     */
    public String render(GoogleSearchResults results, String searchTerm) throws Exception {
        // The template is looked up again on every call. Errors from lookup or merge reach the
        // caller, unlike those in the constructor.
        final Template te = velocityEngine.getTemplate(WebUtils.getTemplateFile(context, "google-search-results", "/google-search-results.html"));
        return merge(te, searchTerm, results);
    }
}
