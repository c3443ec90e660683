// Working replacement for library SimpleNoSQL (com.colintmiller.simplenosql), written from this app's callers.
package com.colintmiller.simplenosql;

import com.google.gson.Gson;

/**
 * JSON form of the stored data.
 */
public class GsonSerialization {
    private final Gson gson = new Gson();

    public String serialize(Object data) {
        return gson.toJson(data);
    }

    public <T> T deserialize(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
