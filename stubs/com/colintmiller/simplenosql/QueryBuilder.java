// Working replacement for library SimpleNoSQL (com.colintmiller.simplenosql), written from this app's callers.
package com.colintmiller.simplenosql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.colintmiller.simplenosql.db.SimpleNoSQLDBHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One query or write. Bucket, entity id, order and observers are set by chaining; retrieve, save
 * and delete then run on one background thread (so operations stay in call order), and the
 * callback and observers run on the main thread. A null entity id means the whole bucket.
 */
public class QueryBuilder<T> {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "simplenosql");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final Class<T> clazz;
    private final List<OperationObserver> observers = new ArrayList<>();
    private String bucketId;
    private String entityId;
    private DataComparator<T> comparator;

    QueryBuilder(Context context, Class<T> clazz) {
        this.context = context;
        this.clazz = clazz;
    }

    public QueryBuilder<T> bucketId(String bucketId) {
        this.bucketId = bucketId;
        return this;
    }

    public QueryBuilder<T> entityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public QueryBuilder<T> orderBy(DataComparator<T> comparator) {
        this.comparator = comparator;
        return this;
    }

    public QueryBuilder<T> addObserver(OperationObserver observer) {
        observers.add(observer);
        return this;
    }

    public void retrieve(final RetrievalCallback<T> callback) {
        WORKER.execute(() -> {
            GsonSerialization serialization = new GsonSerialization();
            final List<NoSQLEntity<T>> results = new ArrayList<>();
            try (SQLiteDatabase db = new SimpleNoSQLDBHelper(context).getReadableDatabase();
                 Cursor cursor = db.query(SimpleNoSQLDBHelper.TABLE, new String[]{"entityid", "data"},
                         where(), whereArgs(), null, null, null)) {
                while (cursor.moveToNext()) {
                    T data = serialization.deserialize(cursor.getString(1), clazz);
                    if (data instanceof BaseModel) {
                        ((BaseModel) data).setId(cursor.getString(0));
                    }
                    results.add(new NoSQLEntity<>(bucketId, cursor.getString(0), data));
                }
            }
            if (comparator != null) {
                Collections.sort(results, comparator);
            }
            onMainThread(() -> callback.retrievedResults(results));
        });
    }

    public void save(NoSQLEntity<T> entity) {
        save(Collections.singletonList(entity));
    }

    /** Each entity is stored under its own bucket id, not the builder's. */
    public void save(final List<NoSQLEntity<T>> entities) {
        WORKER.execute(() -> {
            GsonSerialization serialization = new GsonSerialization();
            try (SQLiteDatabase db = new SimpleNoSQLDBHelper(context).getWritableDatabase()) {
                db.beginTransaction();
                for (NoSQLEntity<T> entity : entities) {
                    ContentValues values = new ContentValues();
                    values.put("bucketid", entity.getBucket());
                    values.put("entityid", entity.getId());
                    values.put("data", serialization.serialize(entity.getData()));
                    db.insertWithOnConflict(SimpleNoSQLDBHelper.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            onMainThread(null);
        });
    }

    public void delete() {
        WORKER.execute(() -> {
            try (SQLiteDatabase db = new SimpleNoSQLDBHelper(context).getWritableDatabase()) {
                db.delete(SimpleNoSQLDBHelper.TABLE, where(), whereArgs());
            }
            onMainThread(null);
        });
    }

    private String where() {
        return entityId == null ? "bucketid = ?" : "bucketid = ? AND entityid = ?";
    }

    private String[] whereArgs() {
        return entityId == null ? new String[]{bucketId} : new String[]{bucketId, entityId};
    }

    /** Runs the result delivery, if any, then every observer, on the main thread. */
    private void onMainThread(final Runnable result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result != null) {
                result.run();
            }
            for (OperationObserver observer : observers) {
                observer.hasFinished();
            }
        });
    }
}
