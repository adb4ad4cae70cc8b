/*
 * Plain JUnit checks of TimeZones: findTimeZone returns the fallback instance itself for an
 * unknown or empty ID and the zone with that ID otherwise, and formatOffset writes millisecond
 * offsets as signed hours and minutes.
 */
package at.zendavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.TimeZone;

import org.junit.Test;

public class TimeZonesTest {

    @Test
    public void findTimeZoneFallsBackForUnknownIds() {
        TimeZone fallback = TimeZone.getTimeZone("Europe/Vienna");
        assertSame(fallback, TimeZones.findTimeZone("Mars/Olympus", fallback));
        assertSame(fallback, TimeZones.findTimeZone("", fallback));
        assertEquals("Europe/London", TimeZones.findTimeZone("Europe/London", fallback).getID());
        assertEquals("Asia/Kolkata", TimeZones.findTimeZone("Asia/Kolkata", fallback).getID());
    }

    @Test
    public void formatOffsetKeepsHalfHoursAndSign() {
        // 19800000 ms is 5.5 hours, so five hours and thirty minutes with a plus sign.
        assertEquals("+5:30", TimeZones.formatOffset(19800000));
        assertEquals("-3:30", TimeZones.formatOffset(-12600000));
        assertEquals("+1:00", TimeZones.formatOffset(3600000));
        // Minus thirty minutes keeps its sign even though the hour part is 0.
        assertEquals("-0:30", TimeZones.formatOffset(-1800000));
    }
}
