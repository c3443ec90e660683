// Working replacement for library SimpleNoSQL (com.colintmiller.simplenosql), written from this app's callers.
package com.colintmiller.simplenosql;

/**
 * One stored object: its data, keyed by bucket and entity id.
 */
public class NoSQLEntity<T> {
    private final String bucket;
    private final String id;
    private final T data;

    public NoSQLEntity(String bucket, String id, T data) {
        this.bucket = bucket;
        this.id = id;
        this.data = data;
    }

    public String getBucket() {
        return bucket;
    }

    public String getId() {
        return id;
    }

    public T getData() {
        return data;
    }
}
