/*
 * Checks Dao on Robolectric: values of each supported type read back as written, a missing key or
 * unsupported type reads as null, and the upsell metric moves from not ready to ready to consumed
 * as events are recorded.
 */
package com.allero.privatebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.allero.privatebrowser.toolbox.AppMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    /**
     * JUnit builds a new test instance per method, so each test has its own Dao.
     */
    private final Dao dao = new Dao(RuntimeEnvironment.getApplication());

    @Test
    public void typedValuesComeBackAsStoredAndAbsentOnesAsNull() {
        assertNull(dao.get("s", String.class));
        dao.set("s", "text");
        dao.set("i", 3);
        dao.set("l", 4L);
        dao.set("f", 1.5f);
        dao.set("b", true);
        assertEquals("text", dao.get("s", String.class));
        // A primitive class token reads back as the boxed value.
        assertEquals(Integer.valueOf(3), dao.get("i", int.class));
        assertEquals(Long.valueOf(4L), dao.get("l", long.class));
        assertEquals(Float.valueOf(1.5f), dao.get("f", float.class));
        assertEquals(Boolean.TRUE, dao.get("b", boolean.class));
        // a type it cannot store reads as null
        assertNull(dao.get("s", Double.class));
    }

    @Test
    public void upsellIsReadyOnceEveryCountIsMetAndConsumedAfter() {
        AppMetrics upsell = AppMetrics.ProUpgradeUpsell;
        dao.thingHappened("searched_for_something");
        // Nine browses plus one search leave it NOT_READY, and the tenth browse makes it READY, so
        // the test pins the browse count at ten.
        for (int i = 0; i < 9; i++) dao.thingHappened("site_browsed");
        assertEquals(AppMetrics.NOT_READY, dao.getAppMetricState(upsell));
        dao.thingHappened("site_browsed");
        assertEquals(AppMetrics.READY, dao.getAppMetricState(upsell));
        dao.consumed(upsell);
        assertEquals(AppMetrics.CONSUMED, dao.getAppMetricState(upsell));
    }
}
