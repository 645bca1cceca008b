/*
 * Unit-checks StampUtils's static helpers: the stamped filter over the cached fetch result, the
 * distance rule for stamping, and the calendar check. Every spot built here sits at one fixed
 * point and each test location differs from it only in latitude, so the distances follow from
 * latitude alone.
 */
package com.quatefen.open.seltato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;

import api.model.Event;
import api.model.GeoLocation;
import app.calendar.view2.EventItem;
import app.event.recur.EventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampUtilsTest {

    /**
     * Builds a spot whose stamp field is the given string; every spot shares the same coordinates,
     * which are held as strings.
     */
    private static Event spot(String id, String stamp) {
        Event e = new Event();
        e.id = id;
        e.stamp = stamp;
        e.geolocation = new GeoLocation();
        e.geolocation.latitude = "34.3955";
        e.geolocation.longitude = "132.4536";
        return e;
    }

    private static Location at(double lat, double lng) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void stampedListKeepsOnlyStampedSpotsAndLeavesTheCacheWhole() {
        EventLoader.FetchResult all = new EventLoader.FetchResult();
        all.code = 5;
        // Stamps "true", "false" and null cover the cases, and only the first should pass. The
        // ArrayList wrapper makes the list growable, which Arrays.asList alone is not.
        all.events = new ArrayList<>(Arrays.asList(spot("a", "true"), spot("b", "false"), spot("c", null)));
        StampUtils.setCache(all);

        EventLoader.FetchResult stamped = StampUtils.filterStamped();
        assertEquals(1, stamped.events.size());
        assertEquals("a", stamped.events.get(0).id);
        // The filtered result carries code 0, not the cache's 5, and the cache keeps all three
        // events, so the filter builds a new result instead of trimming the cache.
        assertEquals(0, stamped.code);
        assertEquals(3, StampUtils.getCache().events.size());
    }

    @Test
    public void stampIsAllowedOnlyWithin500MetresOfTheSpot() {
        Event s = spot("a", null);
        // One thousandth of a degree of latitude is about 111 m. An offset of 0.003° gives about
        // 333 m and 0.006° about 667 m, which fall either side of the 500 m limit.
        assertTrue(StampUtils.isNearby(at(34.3985, 132.4536), s));   // about 330 m north
        assertFalse(StampUtils.isNearby(at(34.4015, 132.4536), s));  // about 670 m north
    }

    @Test
    public void onlyEventsOfTheSpotCalendarAreTargets() {
        EventData d = new EventData();
        // Only this fixed sync id counts as the spot calendar; any other id is refused.
        d.calendarSyncId = "58b66696e4b050c3f7426332";
        assertTrue(StampUtils.isTargetCalendar(new EventItem(d)));
        d.calendarSyncId = "another";
        assertFalse(StampUtils.isTargetCalendar(new EventItem(d)));
    }
}
