// Working replacement for library SimpleNoSQL (com.colintmiller.simplenosql), written from this app's callers.
package com.colintmiller.simplenosql;

/**
 * Base of stored models. The id is not part of the stored JSON: retrieval sets it from the entity id.
 */
public class BaseModel {
    private transient String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
