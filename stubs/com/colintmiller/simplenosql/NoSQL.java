// Working replacement for library SimpleNoSQL (com.colintmiller.simplenosql), written from this app's callers.
package com.colintmiller.simplenosql;

import android.content.Context;

/**
 * Entry point: NoSQL.with(context).using(Type.class) gives a QueryBuilder over the SQLite store.
 */
public class NoSQL {
    private final Context context;

    private NoSQL(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NoSQL with(Context context) {
        return new NoSQL(context);
    }

    public <T> QueryBuilder<T> using(Class<T> clazz) {
        return new QueryBuilder<>(context, clazz);
    }
}
