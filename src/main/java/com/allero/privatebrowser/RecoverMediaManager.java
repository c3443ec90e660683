/*
 * Finds files in the original media directory that no stored album refers to and saves them
 * together as one new album. recoverMedia resets the path-to-album-name map, then asynchronously
 * loads the regular album bucket; its callback adds those paths and loads the decoy bucket, whose
 * callback adds its paths, scans the directory and saves the orphans. The chaining makes sure both
 * buckets are in the map before any file is judged orphaned.
 */
package com.allero.privatebrowser;

import android.content.Context;
import android.util.Pair;

import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.colintmiller.simplenosql.RetrievalCallback;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

/**
 * For finding encrypted files that are not in the db.
 */
public class RecoverMediaManager {


  private static final String TAG = "com.allero.privatebrowser.RecoverMediaManager";
  private Context context;
  /**
   * Maps each media file's absolute path to its album name; it is rebuilt from scratch on each
   * recoverMedia call.
   */
  private Map<String, String> filePathsToAlbumNames;


  public RecoverMediaManager(Context context) {
    this.context = context;
  }

  public void recoverMedia() {

    Timber.i("recovering media");

    // first build up a map of the absolute paths to the album names
    filePathsToAlbumNames = new HashMap<>();

    // The decoy bucket is requested only inside this callback, so the directory scan cannot begin
    // before regular albums are in the map.
    NoSQL.with(context)
        .using(Album.class)
        .bucketId(Application.ALBUMS_BUCKET)
        .retrieve(new RetrievalCallback<Album>() {
          @Override
          public void retrievedResults(List<NoSQLEntity<Album>> entities) {
            fillMapWithFilePaths(entities);

            NoSQL.with(context)
                .using(Album.class)
                .bucketId(Application.ALBUMS_DECOY_BUCKET)
                .retrieve(decoyAlbumRetrieval);

          }
        });

  }

  /**
   * Each media file of each album becomes one entry; a path listed in two albums keeps the name of
   * whichever album is processed last.
   */
  private void fillMapWithFilePaths(List<NoSQLEntity<Album>> entities) {
    for (NoSQLEntity<Album> albumNoSQLEntity : entities) {
      for (MediaFile mediaFile : albumNoSQLEntity.getData().getMediaFiles()) {
        String filePath = mediaFile.getFilePath();
        String name = albumNoSQLEntity.getData().getName();
        Timber.d("album entry, filePath:" + filePath + "->" + name);
        filePathsToAlbumNames.put(filePath, name);
      }
    }
  }

  private RetrievalCallback<Album> decoyAlbumRetrieval = new RetrievalCallback<Album>() {
    @Override
    public void retrievedResults(List<NoSQLEntity<Album>> entities) {

      fillMapWithFilePaths(entities);

      // now iterate through the orig dir and check the files
      List<File> orphanedFiles = new LinkedList<>();
      // Files are matched by exact absolute path string, so a path stored in any other form never
      // matches and its file counts as orphaned.
      for (File file : Application.getInstance().getOrigMediaDir().listFiles()) {
        String absolutePath = file.getAbsolutePath();
        if (filePathsToAlbumNames.containsKey(absolutePath)) {
          Timber.d(absolutePath + " is contained in " + filePathsToAlbumNames.get(absolutePath));
        } else {
          Timber.e(absolutePath + " is orphaned");
          orphanedFiles.add(file);
        }
      }

      // make an album entry
      if (!orphanedFiles.isEmpty()) {
        Album orphanedAlbum = new Album();
        orphanedAlbum.setName(context.getString(R.string.recovered_media));

        for (File orphanedFile : orphanedFiles) {
          // The export path and bucket come from the media type guessed from the file name.
          Pair<String, String> filePathAndBucket = Utils.getExportFilePathAndBucket(UiUtils.getMediaTypeFromFileName(orphanedFile.getAbsolutePath()), orphanedFile.getAbsolutePath());
          orphanedAlbum.getMediaFiles().add(new MediaFile(orphanedFile.getAbsolutePath(),
              filePathAndBucket.first,
              filePathAndBucket.second));
        }

        // The album goes into the regular album bucket under a random UUID key, so each run with
        // orphans adds a separate album; because it lists the recovered paths, a later run finds
        // them in the map and does not recover them again.
        NoSQL.with(context)
            .using(Album.class)
            .addObserver(new OperationObserver() {
              @Override
              public void hasFinished() {
                Timber.i("orphaned album saved");
              }
            })
            .save(new NoSQLEntity<Album>(Application.ALBUMS_BUCKET, UUID.randomUUID().toString(), orphanedAlbum));

      }
    }
  };


}
