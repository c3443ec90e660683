/*
 * Lets Picasso load images from URIs whose scheme is "encrypted", handing the URI path and the
 * request's size, scaling and bitmap-config options to the application's media manager, which
 * returns the bitmap that load wraps as a disk result.
 */
package com.allero.privatebrowser;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

class EncryptedRequestHandler extends RequestHandler {

  public static final String TAG = "com.allero.privatebrowser.EncryptedRequestHandler";
  final Context context;

  EncryptedRequestHandler(Context context) {
    this.context = context;
  }

  @Override
  public boolean canHandleRequest(Request data) {
    // A URI without a scheme yields null here, and comparing from the literal side then returns
    // false.
    String scheme = data.uri.getScheme();
    return ("encrypted".equals(scheme));
  }


  protected Bitmap decodeContentStream(Request data) throws IOException {
    String path = data.uri.getPath();
    int targetWidth = data.targetWidth;
    int targetHeight = data.targetHeight;
    boolean centerInside = data.centerInside;
    Bitmap.Config config = data.config;

    // True only when the request set a target width or height, so an unsized request asks for no
    // matrix transform.
    boolean needsMatrixTransform = data.hasSize();

    return Application.getInstance().getMediaManager().getSizedBitmap(path, targetWidth, targetHeight, centerInside, config, needsMatrixTransform);

  }

  @Override
  public Result load(Request data) throws IOException {
    Bitmap bitmap = decodeContentStream(data);
    return new Result(bitmap, Picasso.LoadedFrom.DISK);
  }

}
