/*
 * Takes an authenticated POST to /upload and writes the request body to a temp file in the cache
 * directory, reading up to Content-Length bytes and naming the file with an extension looked up
 * from the Content-Type. It then starts EncryptionService with that file's URI, the albumId
 * parameter and a delete-after flag, and answers 200 without waiting for the service. An
 * IOException while writing gives a server error instead.
 */
package com.allero.privatebrowser.net.webserver.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.allero.privatebrowser.net.webserver.HttpRequest;
import com.allero.privatebrowser.service.EncryptionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.app.VelocityEngine;

import timber.log.Timber;

public class PostMediaUpload extends CallHandler {
    public static final String TAG = "com.allero.privatebrowser.net.webserver.handlers.PostMediaUpload";

    public static final String BOUNDARY_KEY = "boundary=";

    @Override
    public boolean handles(String method, String path) {
        return "POST".equals(method) && "/upload".equals(path);
    }

    @Override
    public Response handle(VelocityEngine velocityEngine, Context context, HttpRequest request) {
        // A non-null result from checkAuth means the request is rejected; that response is
        // returned unchanged and the body is never read.
        Response authRsp = checkAuth(velocityEngine, context, request);
        if (authRsp != null) {
            return authRsp;
        }
        Response response;

        try {
            final String albumId = request.getParam("albumId");
            final long uploadSize = Long.parseLong(request.getHeader("Content-Length"));
            Timber.d("uploadSize: " + uploadSize);
            Timber.d("albumId: " + albumId);

            // open stream and create temp file in the app's cache dir with correct extension
            final File filedest = File.createTempFile("upload",
                    "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(request.getHeader("Content-Type")),
                    context.getCacheDir());
            Timber.d("reading to file " + filedest.getAbsolutePath());
            final FileOutputStream fos = new FileOutputStream(filedest);

            // Offset 0 and length uploadSize make the copy stop after Content-Length bytes rather
            // than waiting for the stream to end; a header of 1048576 copies at most that many
            // bytes.
            IOUtils.copyLarge(request.getInputStream(), fos, 0, uploadSize);
            // The stream is closed before the service starts so that all written bytes are flushed
            // when the service reads the file.
            IOUtils.closeQuietly(fos);

            Timber.v("starting EncryptionService");
            final Intent encServiceIntent = new Intent(context, EncryptionService.class);
            encServiceIntent.putExtra("album_id", albumId);
            // With this flag set, the service deletes the temp file after the album is saved.
            encServiceIntent.putExtra(EncryptionService.DELETE_POST_ENCRYPT, true);

            final List<String> filesToEncrypt = new LinkedList<String>();
            filesToEncrypt.add(Uri.fromFile(filedest).toString());
            encServiceIntent.putExtra(EncryptionService.URIS, filesToEncrypt.toArray(new String[filesToEncrypt.size()]));
            context.startService(encServiceIntent);

            // 200 only means the service was started; its success or failure comes later as local
            // broadcasts.
            response = new Response(200, null, null);
        } catch (final IOException ex) {
            Timber.e(ex);
            response = serverError();
        }

        return response;
    }
}
