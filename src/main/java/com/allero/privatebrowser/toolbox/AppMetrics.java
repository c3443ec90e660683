/*
 * Defines metric entries, each holding a consumed key and a list of name-to-integer pairs, plus
 * three int constants grouped as an @IntDef state type.
 */
package com.allero.privatebrowser.toolbox;

import android.util.Pair;

import androidx.annotation.IntDef;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public enum AppMetrics {
    /**
     * Sole entry: searched_for_something paired with 1, site_browsed with 10.
     */
    ProUpgradeUpsell("app_metric_upsell",
            new Pair<>("searched_for_something", 1),
            new Pair<>("site_browsed", 10))
    ;

    public static final int NOT_READY = 0;
    public static final int READY = 1;
    public static final int CONSUMED = 2;

    @IntDef({NOT_READY, READY, CONSUMED})
    public @interface State {}

    List<Pair<String, Integer>> dimensions;
    String consumedKey;

    /**
     * Copies the varargs into a new LinkedList, which getDimensions returns directly rather than
     * copying.
     */
    @SafeVarargs AppMetrics(String consumedKey, Pair<String, Integer>... dimensions) {
        this.dimensions = new LinkedList<>();
        Collections.addAll(this.dimensions, dimensions);
        this.consumedKey = consumedKey;
    }

    public String getConsumedKey() {
        return consumedKey;
    }

    public List<Pair<String, Integer>> getDimensions() {
        return dimensions;
    }
}
