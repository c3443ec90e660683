/*
 * Sets up process-wide state in onCreate and exposes it through static getters that read the
 * INSTANCE field. In order, onCreate publishes INSTANCE, creates the media folders and empties the
 * cache folder. It then records the first-load date that AdManager reads, creates one downloads
 * album in each bucket of BUCKETS once, and runs media recovery once. Last, it selects the albums
 * bucket and builds the dependency supplier. The getters for AdManager, BillingManager,
 * MediaManager and Picasso go through that supplier, so they work only after onCreate has reached
 * that point.
 */
package com.allero.privatebrowser;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.allero.privatebrowser.crypto.MediaManager;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.Bookmark;
import com.allero.privatebrowser.toolbox.CrashReportingTree;
import com.allero.privatebrowser.util.DiskUtils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.colintmiller.simplenosql.QueryBuilder;
import com.github.browep.dsdi.DependencySupplier;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.HandroidLoggerAdapter;

import timber.log.Timber;

public class Application extends MultiDexApplication implements DependencySupplier.CanInject {

    public static final int MEDIA_UPDATED_RESULT_CODE = 1001;
    public static final String BOOKMARK_BUCKET = "bookmarks";
    public static final String ALBUMS_BUCKET = "albums";
    public static final String ALBUMS_DECOY_BUCKET = "albums_decoy";
    public static final String BREAK_IN_BUCKET = "break_ins";
    public static final String CHECKED_FOR_RECOVERABLE_MEDIA = "checked_for_recoverable_media";
    public static final String TAG = Application.class.getCanonicalName();
    public static final String ALBUM_ID = "album_id";
    public static final String SELECTED_MEDIA = "selected_media";
    public static final String CONFIRMED_IMPORT = "confirmed_import";
    public static final String PIN_KEY = "pin";
    public static final String PIN_KEY_DECOY = "pin_decoy";
    private static final Logger logger = LoggerFactory.getLogger(Application.class);
    /**
     * Album sets that each get their own downloads album on first start; getAlbumQueryBuilder
     * reads whichever one setBucketId selected.
     */
    public static final String[] BUCKETS = new String[] {
            ALBUMS_BUCKET,
            ALBUMS_DECOY_BUCKET
    };
    public static final String ENCRYPTED = "encrypted";
    public static final String DEFAULT_EXPORT_BUCKET_ID = "Camera";
    public static final String FIRST_ALBUM_CREATED = "first_album_created";
    public static final String MEDIA_PATH = "media_path";
    public static final String MEDIA_INDEX = "media_index";
    /**
     * Set at the start of onCreate; every static getter dereferences it, so they fail if used
     * before then.
     */
    private static Application INSTANCE;

    /**
     * Selects the bucket for album queries; null until onCreate sets ALBUMS_BUCKET, and changed
     * only through setBucketId.
     */
    private String bucketId = null;

    /**
     * Filled by dependencySupplier.inject(this) in onCreate and passed to the LifecycleHandler
     * right after.
     */
    @Inject
    Dao dao;
    private ProductionDependencySupplier dependencySupplier;
    private boolean appRatingNeedsToBeShown = false;

    public static AdManager getAdManager() {
        return INSTANCE.dependencySupplier.getAdManager();
    }

    /**
     * Scopes album queries to the currently selected bucket, so changing bucketId changes which
     * album set every later query sees.
     */
    public static QueryBuilder<Album> getAlbumQueryBuilder() {
        return NoSQL.with(INSTANCE).using(Album.class).bucketId(getBucketId());
    }

    public static BillingManager getBillingManager() {
        return INSTANCE.dependencySupplier.getBillingManager();
    }

    public static QueryBuilder<Bookmark> getBookmarkQueryBuilder() {
        return NoSQL.with(INSTANCE).using(Bookmark.class).bucketId(BOOKMARK_BUCKET);
    }

    public static Application getInstance() {
        return INSTANCE;
    }

    /**
     * Lies under the app's private files folder; onCreate creates it along with the other three
     * media folders.
     */
    public File getBreakInReportMediaDir() {
        return new File(getFilesDir(), "media/break_in_reports");
    }

    public static String getBucketId() {
        return INSTANCE.bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public File getFullSizeThumbsMediaDir() {
        return new File(getFilesDir(), "media/full_thumbs");
    }

    public MediaManager getMediaManager() {
        return dependencySupplier.getMediaManager();
    }

    public File getOrigMediaDir() {
        return new File(getFilesDir(), "media/orig");
    }

    public Picasso getPicassoInstance() {
        return INSTANCE.dependencySupplier.getPicassoInstance();
    }

    public File getThumbsMediaDir() {
        return new File(getFilesDir(), "media/thumbs");
    }

    @Override
    public void inject(Object what) {
        INSTANCE.dependencySupplier.inject(what);
    }

    public boolean isAppRatingNeedsToBeShown() {
        return appRatingNeedsToBeShown;
    }

    public void setAppRatingNeedsToBeShown(boolean appRatingNeedsToBeShown) {
        this.appRatingNeedsToBeShown = appRatingNeedsToBeShown;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HandroidLoggerAdapter.DEBUG = false;

        // Published before the album save below, which reaches the store through
        // getAlbumQueryBuilder and therefore INSTANCE.
        INSTANCE = this;

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Timber.plant(new CrashReportingTree());

        // make sure media directories are present
        List<File> dirList = new LinkedList<>();
        // mkdirs also creates the shared media parent and has no effect on folders that already
        // exist.
        dirList.add(getOrigMediaDir());
        dirList.add(getThumbsMediaDir());
        dirList.add(getFullSizeThumbsMediaDir());
        dirList.add(getBreakInReportMediaDir());
        for (File dir : dirList) {
            dir.mkdirs();
        }

        // delete temp files
        for (String temp : getCacheDir().list()) {
            try {
                new File(getCacheDir(), temp).delete();
                Timber.d("deleted temp file: " + temp);
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        // remember the date of the first app load
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 marks a never-stored date, so the first start's time is kept and later starts leave
        // it alone.
        if (sharedPreferences.getLong(AdManager.APP_FIRST_LOAD_DATE, -1) == -1) {
            sharedPreferences.edit().putLong(AdManager.APP_FIRST_LOAD_DATE, System.currentTimeMillis()).apply();
        }

        // store download album
        if (!sharedPreferences.getBoolean(FIRST_ALBUM_CREATED, false)) {
            // One downloads album per bucket, each with a random UUID key and the current time as
            // order number.
            List<NoSQLEntity<Album>> albums = new LinkedList<>();
            for (String bucketId : BUCKETS) {
                Album downloadAlbum = new Album();
                downloadAlbum.setOrderNumber(System.currentTimeMillis());
                downloadAlbum.setName(getString(R.string.download_album_name));
                downloadAlbum.setIsDownloads(true);
                albums.add(new NoSQLEntity<>(bucketId, UUID.randomUUID().toString(), downloadAlbum));
            }
            // bucketId is still null at this point, since setBucketId runs further down; each
            // entity carries its own bucket from BUCKETS.
            getAlbumQueryBuilder().addObserver(new OperationObserver() {
                @Override
                public void hasFinished() {
                    Timber.d("finished creating first album");
                }
            }).save(albums);
            // The flag is committed synchronously right after the save is requested, before
            // hasFinished reports completion, so later starts never repeat the creation.
            sharedPreferences.edit().putBoolean(FIRST_ALBUM_CREATED, true).commit();
            Timber.d("created first albums");
        }

        // The flag is stored before recovery runs, so recovery is tried at most once unless
        // preferences are cleared, even if recoverMedia does not finish.
        synchronized (this) {
            if (!sharedPreferences.getBoolean(CHECKED_FOR_RECOVERABLE_MEDIA, false)) {
                sharedPreferences.edit().putBoolean(CHECKED_FOR_RECOVERABLE_MEDIA, true).apply();
                RecoverMediaManager recoverMediaManager = new RecoverMediaManager(this);
                recoverMediaManager.recoverMedia();
            } else {
                Timber.i("not recovering media, we've already done that.");
            }
        }

        // Album queries made after onCreate see the main albums bucket until setBucketId changes
        // it.
        setBucketId(ALBUMS_BUCKET);

        // Built after preferences and folders are in place; from here the supplier-backed getters
        // can be used.
        ProductionDependencySupplier dependencySupplier = new ProductionDependencySupplier(this);
        this.dependencySupplier = dependencySupplier;
        dependencySupplier.inject(this);
        // Must follow inject, which fills dao.
        registerActivityLifecycleCallbacks(new LifecycleHandler(dao));
        // Disk space figures are only logged; false and true select the internal and external
        // figures, and any exception from DiskUtils is logged without stopping startup.
        try {
            int internalTotal = DiskUtils.totalSpace(false);
            int internalFree = DiskUtils.freeSpace(false);
            int externalTotal = DiskUtils.totalSpace(true);
            int externalFree = DiskUtils.freeSpace(true);

            Timber.v("external, total space: " + externalTotal);
            Timber.v("external, start free disk space: " + externalFree);
            Timber.v("internal, total space: " + internalTotal);
            Timber.v("internal, start free disk space: " + internalFree);
            Timber.v("total space all: " + (internalTotal + externalTotal));
            Timber.v("total space free: " + (internalFree + externalFree));

        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
