// Working replacement for library SimpleNoSQL (com.colintmiller.simplenosql), written from this app's callers.
package com.colintmiller.simplenosql;

/** Told on the main thread when a QueryBuilder operation has finished. */
public interface OperationObserver {
    void hasFinished();
}
