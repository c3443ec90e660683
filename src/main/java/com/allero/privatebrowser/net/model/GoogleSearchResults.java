package com.allero.privatebrowser.net.model;

import java.util.List;

/**
 * Search results as the search API's JSON gives them (read with Gson): the items found.
 */
public class GoogleSearchResults {

    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        private String title;
        private String link;
        private String snippet;

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }

        public String getSnippet() {
            return snippet;
        }
    }
}
