/*
 * Receives files shared from other apps and queues them for encryption into the downloads album.
 * onCreate posts doCopy to the main thread's queue. doCopy copies each shared content URI into a
 * temp file, then looks up albums asynchronously and passes the temp file URIs to
 * EncryptionService for the first downloads album found. Whether or not that album exists, it then
 * opens the download gallery, behind PinPromptActivity when the pin-lock preference is on.
 */
package com.allero.privatebrowser.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.service.EncryptionService;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.RetrievalCallback;
import com.github.browep.dsdi.DependencySupplier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class ShareReceiveActivity extends AppCompatActivity {

    private static final String TAG = ShareReceiveActivity.class.getCanonicalName();

    @Inject
    Dao dao;

    private void doCopy() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        List<Uri> importUris;

        Timber.d("action: " + action);
        Timber.d("type: " + type);

        // ACTION_SEND carries a single stream URI, wrapped here as a one-element list. Both
        // branches need a non-null MIME type. Any other action gives an empty list, so nothing is
        // copied, but the album lookup and gallery launch still happen.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            importUris = Arrays.asList(uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            importUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else {
            Timber.e("not sure what to do with these action/types: " + action + "/" + type);
            importUris = new LinkedList<>();
        }

        // copy to a temp file then delete the temp file after import
        final LinkedList<Uri> fileUris = new LinkedList<>();

        for (Uri uri : importUris) {
            try {
                // The temp file's extension comes from the content's MIME type; for example
                // image/jpeg maps to "jpg", giving a name like shared123.jpg in the default temp
                // directory.
                String mimeType = getContentResolver().getType(uri);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String ext = mime.getExtensionFromMimeType(mimeType);

                File tmpFile = File.createTempFile("shared", "." + ext);

                Timber.d("copying: " + uri + " to " + tmpFile.getAbsolutePath());
                // try-with-resources closes both streams even if the copy throws.
                try (InputStream inputStream = getContentResolver().openInputStream(uri);
                     OutputStream outputStream = new FileOutputStream(tmpFile)) {
                    IOUtils.copy(inputStream, outputStream);
                }

                fileUris.add(Uri.fromFile(tmpFile));
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        // find the downloads album
        Application.getAlbumQueryBuilder().retrieve(new RetrievalCallback<Album>() {
            @Override
            public void retrievedResults(List<NoSQLEntity<Album>> results) {
                for (NoSQLEntity<Album> entity : results) {
                    Album album = entity.getData();
                    // The first downloads album receives all the files and the scan stops. finish
                    // only marks this activity to close, so the gallery launch below still runs.
                    if (album.isDownloads()) {
                        handleUris(fileUris, album);
                        finish();
                        break;
                    } else {
                        Timber.e("no download album");
                    }
                }

                Intent galeryIntent = new Intent(ShareReceiveActivity.this, GalleryActivity.class);
                galeryIntent.putExtra("gallery_id", "download_gallery_id");
                galeryIntent.putExtra("gallery_name", ShareReceiveActivity.this.getString(R.string.download_album_name));
                // NEW_TASK together with CLEAR_TASK makes the gallery the root of a fresh task and
                // clears whatever that task held before.
                galeryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // When the pin-lock preference is on, the gallery intent is wrapped as
                // PinPromptActivity's NEXT_INTENT, so the gallery opens only after a correct PIN.
                if (dao.getSharedPreferences().getBoolean(getString(R.string.key_use_pin_lock), false)) {
                    Intent intent = new Intent(ShareReceiveActivity.this, PinPromptActivity.class);
                    intent.putExtra(PinPromptActivity.NEXT_INTENT, galeryIntent);
                    startActivity(intent);
                } else {
                    startActivity(galeryIntent);
                }

            }
        });
    }


    /**
     * Sends the album id, the URIs as a string array and delete_post_encrypt set to true to
     * EncryptionService. The toast counts only the files that were copied: three shared files with
     * one failure give "2 files imported."
     */
    private void handleUris(List<Uri> uris, Album album) {
        for(Uri uri : uris) {
            Timber.d("uri: " + uri);
        }

        Intent intent = new Intent(ShareReceiveActivity.this, EncryptionService.class);
        intent.putExtra("album_id", album.getId());

        LinkedList<String> stringUris = new LinkedList<>();
        for (Uri uri : uris) {
            stringUris.add(uri.toString());
        }
        intent.putExtra("uris", stringUris.toArray(new String[uris.size()]));
        intent.putExtra("delete_post_encrypt", true);

        Timber.v("starting EncryptionService");
        startService(intent);
        Toast.makeText(this, String.format("%d files imported.", stringUris.size()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_receive);
        ((DependencySupplier.CanInject)getApplicationContext()).inject(this);

        // Get intent, action and MIME type
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                doCopy();
            }
        });

    }
}
