package com.allero.privatebrowser.model;

import com.colintmiller.simplenosql.BaseModel;

/**
 * A saved page, stored in the bookmarks bucket; order sorts the list.
 */
public class Bookmark extends BaseModel {

    private String url;

    private String title;

    public int order;

    public Bookmark() {
    }

    public Bookmark(String title, String url, int order) {
        this.title = title;
        this.url = url;
        this.order = order;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
