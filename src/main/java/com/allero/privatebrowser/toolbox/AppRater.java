package com.allero.privatebrowser.toolbox;

import android.content.SharedPreferences;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.allero.privatebrowser.Dao;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class AppRater {
    // tracks boolean of whether the dialog has been shown
    public static final String APP_RATER_DIALOG_HAS_BEEN_SHOWN = "app-rater_dialog_has_been_shown";
    public static final String TAG = "com.allero.privatebrowser.toolbox.AppRater";

    public enum State {
        DIALOG_NOT_READY, // there are other things the user needs to do before showing the dialog
        DIALOG_SHOULD_BE_SHOWN, // the dialog's conditions are met and the app rating dialog should be shown
        DIALOG_HAS_BEEN_SHOWN // the dialog has already been shown to the user
    }

    @NonNull
    Dao dao;
    /**
     * List of thing-type keys to how many times they need to happen before the dialog
     * can be shown.
      */
    List<Pair<String, Integer>> categoriesAndMins;

    public AppRater(@NonNull Dao dao, Pair<String, Integer>... categoriesAndMins) {
        this.dao = dao;
        this.categoriesAndMins = new LinkedList<>();
        Collections.addAll(this.categoriesAndMins, categoriesAndMins);
    }

    /**
     * The prefix keeps the counters apart from other keys in the same preferences.
     */
    private String categoryToKeyStr(String category) {
        return "app-rater-category_" + category;
    }

    /**
     * Only categories listed in categoriesAndMins are reset to 0. Counts recorded by thingHappened
     * for other names stay.
     */
    public void clearState() {
        SharedPreferences.Editor editor = dao.getSharedPreferences().edit();
        editor.putBoolean(APP_RATER_DIALOG_HAS_BEEN_SHOWN, false);
        for (Pair<String, Integer> pair : categoriesAndMins) {
            editor.putInt(categoryToKeyStr(pair.first), 0);
        }
        editor.apply();
    }

    public void dialogShown() {
        dao.getSharedPreferences().edit()
                .putBoolean(APP_RATER_DIALOG_HAS_BEEN_SHOWN, true)
                .apply();
    }

    @NonNull
    public State getState() {
        // The shown flag outranks the counts. Once dialogShown sets it, only clearState brings
        // back the other states.
        if (dao.getSharedPreferences().getBoolean(APP_RATER_DIALOG_HAS_BEEN_SHOWN, false))
            return State.DIALOG_HAS_BEEN_SHOWN;
        // Every category must reach its minimum, and the first one short returns NOT_READY. A
        // missing counter reads as 0. With no categories this always yields
        // DIALOG_SHOULD_BE_SHOWN.
        for (Pair<String, Integer> pair : categoriesAndMins) {
            String key = categoryToKeyStr(pair.first);
            int value = dao.getSharedPreferences().getInt(key, 0);
            if (value < pair.second) {
                Timber.d(key + " has not been met: " + value  + " < " + pair.second);
                return State.DIALOG_NOT_READY;
            }
        }
        return State.DIALOG_SHOULD_BE_SHOWN;
    }

    /**
     * Counts any category name, listed or not. Example: nine calls with "site_browsed" store 9,
     * which is still below a minimum of 10.
     */
    public void thingHappened(String category) {
        String key = categoryToKeyStr(category);
        int count = dao.getSharedPreferences().getInt(key, 0);
        dao.getSharedPreferences().edit()
                .putInt(key, count + 1)
                .apply();
    }
}
