/*
 * Shows one media file named by the media_path argument. Images and GIFs are decrypted in the
 * background by DecryptFileTask; a still image goes into a zoomable SubsamplingScaleImageView and
 * a GIF is played by GifDecoderView. For a video, its full-size thumbnail is decrypted and shown
 * instead, plus a play icon that opens VideoDetailActivity with the original path. The decrypted
 * file is recorded in toDelete and removed in onDestroyView; a task that finishes after the view
 * is gone deletes its own file instead.
 */
package com.allero.privatebrowser.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.VideoDetailActivity;
import com.allero.privatebrowser.task.DecryptFileTask;
import com.allero.privatebrowser.util.UiUtils;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import eu.andlabs.tutorial.animatedgifs.views.GifDecoderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import timber.log.Timber;

/**
 * This fragment will show a single image or video in our app's media library. For videos, a play
 * icon opens the video player.
 */
public class ImageDetailFragment extends Fragment {
    public static final String TAG = ImageDetailFragment.class.getSimpleName();

    /**
     * Kept as a field so the task callback, which runs later, can set the image.
     */
    private SubsamplingScaleImageView scaleImageView;

    private ViewGroup rootView;

    /**
     * The decrypted temporary file being displayed; deleted when the view is destroyed.
     */
    private File toDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_image_detail, container, false);

        final String filePath = getArguments().getString("media_path");

        Timber.v("filePath: " + filePath);

        UiUtils.MediaType mediaType = UiUtils.getMediaTypeFromFileName(filePath);

        final ImageView playIcon = rootView.findViewById(R.id.play_icon);
        scaleImageView = rootView.findViewById(R.id.image);

        // For a video path, the file handed to decryption is the full-size thumbnail whose name is
        // derived from that path in the app's thumbs directory; other types use the path itself.
        final File file = (mediaType == UiUtils.MediaType.VIDEO) ? new File(UiUtils.getFullThumbFilenameFromOrigFilname(filePath, Application.getInstance().getFullSizeThumbsMediaDir()))
                : new File(filePath);

        String mimeType = UiUtils.getMimeTypeFromFilePath(filePath);
        // The GIF test uses the mime type of the original path, and this branch decrypts filePath
        // directly rather than file.
        if (mimeType != null && mimeType.contains("gif")) {
            new DecryptFileTask(getActivity()) {
                @Override
                protected void onPostExecute(File decryptedFile) {
                    // A null view means onDestroyView has already run, so its toDelete cleanup can
                    // never reach this file; deleting here keeps the decrypted copy from staying
                    // on disk.
                    if (getView() == null) {
                        // the view was destroyed while decrypting and its cleanup has run
                        decryptedFile.delete();
                        return;
                    }

                    // The file URL is only logged; playback reads the file through a stream.
                    String url = "file://" + decryptedFile.getAbsolutePath();
                    Timber.v("url: " + url);

                    GifDecoderView gifDecoderView = rootView.findViewById(R.id.gif_view);
                    gifDecoderView.setVisibility(View.VISIBLE);
                    try {
                        gifDecoderView.playGif(new FileInputStream(decryptedFile));
                    } catch (FileNotFoundException fnfe) {
                        Timber.e(fnfe);
                    }

                    // Recorded after playback starts, so onDestroyView deletes this copy.
                    toDelete = decryptedFile;

                }
            }.execute(new File(filePath));

        } else {
            // On failure, hide the progress bar and show the error message.
            try {
                // Orientation is taken from EXIF data so rotated photos appear upright.
                scaleImageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                new DecryptFileTask(getActivity()) {
                    @Override
                    protected void onPostExecute(File decryptedFile) {
                        if (getView() == null) {
                            // the view was destroyed while decrypting and its cleanup has run
                            decryptedFile.delete();
                            return;
                        }
                        // The callback returns a decrypted file, so the viewer reads it by file
                        // URI.
                        scaleImageView.setImage(ImageSource.uri(Uri.fromFile(decryptedFile)));
                        toDelete = decryptedFile;
                    }
                }.execute(file);
            } catch (Exception e) {
                // Handles exceptions thrown on this thread while configuring the view or starting
                // the task by hiding the progress bar and showing the message view.
                Timber.e(e);
                rootView.findViewById(com.allero.privatebrowser.mobile.R.id.progress_bar).setVisibility(View.GONE);
                rootView.findViewById(R.id.msg_view).setVisibility(View.VISIBLE);
            }
        }

        // Only videos get a click handler and a visible play icon; for other types the icon stays
        // as the layout left it.
        if (mediaType == UiUtils.MediaType.VIDEO) {
            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
                    // Passes the original path, not the thumbnail, to the player.
                    intent.putExtra("media_path", filePath);
                    startActivity(intent);
                }
            });

            playIcon.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Only one decrypted file is tracked, the one recorded last, and it is removed if it still
        // exists.
        if (toDelete != null && toDelete.exists()) {
            toDelete.delete();
        }
        super.onDestroyView();
    }
}
