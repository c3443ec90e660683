// Working replacement for the GifDecoderView of the "animated GIFs" tutorial (eu.andlabs), written from this app's callers.
package eu.andlabs.tutorial.animatedgifs.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Shows a GIF, animated by the platform's ImageDecoder (Android 9+); older versions show its first
 * frame.
 */
public class GifDecoderView extends ImageView {

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playGif(InputStream stream) {
        try (InputStream in = stream) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(IOUtils.toByteArray(in))));
                setImageDrawable(drawable);
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            } else {
                setImageBitmap(BitmapFactory.decodeStream(in));
            }
        } catch (IOException e) {
            Log.e("GifDecoderView", "cannot play GIF", e);
        }
    }
}
