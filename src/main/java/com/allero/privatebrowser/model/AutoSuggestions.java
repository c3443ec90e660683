package com.allero.privatebrowser.model;

public class AutoSuggestions {

    @SuppressWarnings("unused")
    public static final String TAG = AutoSuggestions.class.getName();

}
