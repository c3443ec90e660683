// Working replacement for library SimpleNoSQL (com.colintmiller.simplenosql), written from this app's callers.
package com.colintmiller.simplenosql;

import java.util.Comparator;

/** Orders retrieved entities (QueryBuilder.orderBy). */
public interface DataComparator<T> extends Comparator<NoSQLEntity<T>> {
}
