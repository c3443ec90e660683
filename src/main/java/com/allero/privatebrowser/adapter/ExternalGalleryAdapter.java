/*
 * A gallery adapter variant that picks each item's view type from the MIME type the content
 * resolver reports for its URI, and that never saves album changes.
 */
package com.allero.privatebrowser.adapter;

import android.content.Context;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.util.UiUtils;

import timber.log.Timber;

public class ExternalGalleryAdapter extends GalleryAdapter {
    public static final String TAG = ExternalGalleryAdapter.class.getCanonicalName();

    public ExternalGalleryAdapter(final Context context, final RecyclerView view, final Album album,
                                  final PickerMode mode, final ItemSelectedListener listener) {
        super(context, view, album, mode, listener);
    }

    @Override
    public int getItemViewType(final int position) {
        // Resolves the MIME type on every call, using the album and context inherited from
        // GalleryAdapter.
        final String uri = album.getMediaUriStrs().get(position);
        final UiUtils.MediaType mediaType = UiUtils.getMediaTypeFromMime(context.getContentResolver()
                .getType(Uri.parse(uri)));
        // An unrecognised or null MIME type falls back to the IMAGE view type.
        return mediaType != null ? mediaType.ordinal() : UiUtils.MediaType.IMAGE.ordinal();
    }

    @Override
    protected void persistAlbums() {
        Timber.d("not persisting albums");
    }
}
