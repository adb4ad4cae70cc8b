/*
 * Checks the sun computations against expected local clock times, with five minutes of tolerance:
 * SunTimes' start, noon and end, BillingManager's sunrise, sunset and day period helpers, and
 * DaylightSwitch's night range across midnight and the year end, plus its dstOffset on nights when
 * the clocks change. Every time is given for a year, a day of the year and a position, and read in
 * the zone passed.
 */
package at.zendavia.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.zendavia.billing.BillingManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunTimesTest {
    private static final double LAT = 48.2082, LNG = 16.3738;
    private static final TimeZone VIENNA = TimeZone.getTimeZone("Europe/Vienna");

    /**
     * The expected text is read in the given zone and may differ by up to 5 * 60000 ms, five
     * minutes; the message shows both times in that zone.
     */
    private static void assertNear(String expected, Date actual, TimeZone zone) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(zone);
        long diff = Math.abs(format.parse(expected).getTime() - actual.getTime());
        assertTrue(expected + " vs " + format.format(actual), diff <= 5 * 60000);
    }

    /**
     * Calendar months count from zero, so 5 is June and 0 January; clear() first leaves seconds
     * and milliseconds at zero.
     */
    private static Calendar vienna(int year, int month, int day, int hour, int minute) {
        Calendar now = Calendar.getInstance(VIENNA);
        now.clear();
        now.set(year, month, day, hour, minute);
        return now;
    }

    @Test
    public void sunTimesMatchPublishedValues() throws Exception {
        // The second argument is the day of the year.
        SunTimes june = new SunTimes(2026, 172, LAT, LNG, VIENNA);
        assertNear("2026-06-21 04:53", june.startDate, VIENNA);
        assertNear("2026-06-21 12:56", june.noonDate, VIENNA);
        assertNear("2026-06-21 20:58", june.endDate, VIENNA);
        SunTimes december = new SunTimes(2026, 355, LAT, LNG, VIENNA);
        assertNear("2026-12-21 07:42", december.startDate, VIENNA);
        assertNear("2026-12-21 11:53", december.noonDate, VIENNA);
        assertNear("2026-12-21 16:03", december.endDate, VIENNA);

        TimeZone india = TimeZone.getTimeZone("Asia/Kolkata");
        // The result is in the zone passed, here Asia/Kolkata.
        assertNear("2026-06-21 05:24", BillingManager.getSunriseTime(2026, 172, 28.6139, 77.2090, india).getTime(), india);
        assertNear("2026-06-21 19:22", BillingManager.getSunsetTime(2026, 172, 28.6139, 77.2090, india).getTime(), india);
        // Tokyo's sunrise on 1 January falls on the evening before in Vienna.
        assertNear("2025-12-31 22:51", BillingManager.getSunriseTime(2026, 1, 35.6762, 139.6503, VIENNA).getTime(), VIENNA);
    }

    @Test
    public void dayPeriodAroundSunTimes() {
        // Each row is {hour, minute, expected period}; the pairs straddle that day's events by
        // minutes: 4:45 gives 1 and 5:05 gives 2 around the 04:53 sunrise, 12:45 and 13:05 around
        // the 12:56 noon, 20:50 and 21:05 around the 20:58 sunset.
        int[][] times = {{4, 45, 1}, {5, 5, 2}, {12, 45, 2}, {13, 5, 3}, {20, 50, 3}, {21, 5, 4}};
        for (int[] t : times)
            assertEquals(t[0] + ":" + t[1], t[2], BillingManager.getDayPeriod(vienna(2026, 5, 21, t[0], t[1]), LAT, LNG));
    }

    @Test
    public void nightRangeCrossesMidnightAndYearEnd() throws Exception {
        // At 3:00 on the first day of a year the current night began in the previous year, so
        // rangeStart falls on the year's last evening.
        Calendar now = vienna(2027, 0, 1, 3, 0);
        DaylightSwitch night = new DaylightSwitch(2027, 1, LAT, LNG, now);
        assertNear("2026-12-31 16:10", night.rangeStart, VIENNA);
        assertNear("2027-01-01 07:45", night.rangeEnd, VIENNA);
        assertNear("2026-12-31 23:57", night.midDate, VIENNA);
        // rangeMillis is exactly the range's length.
        assertEquals(night.rangeEnd.getTime() - night.rangeStart.getTime(), night.rangeMillis);

        // At midday the range is the coming night, ending the next morning.
        night = new DaylightSwitch(2026, 172, LAT, LNG, vienna(2026, 5, 21, 12, 0));
        assertNear("2026-06-21 20:58", night.rangeStart, VIENNA);
        assertNear("2026-06-22 04:53", night.rangeEnd, VIENNA);
        // The third argument of these asserts is the allowed delta; 0 here means no clock change
        // in this night.
        assertEquals(0, night.dstOffset, 0);
    }

    @Test
    public void dstNoteOnTheNightOfAChange() throws Exception {
        // The spring night gains an hour, +1; the autumn one loses an hour, -1.
        DaylightSwitch spring = new DaylightSwitch(2026, 87, LAT, LNG, vienna(2026, 2, 28, 22, 0));
        assertNear("2026-03-29 06:40", spring.rangeEnd, VIENNA);
        assertEquals(1, spring.dstOffset, 0);
        DaylightSwitch autumn = new DaylightSwitch(2026, 298, LAT, LNG, vienna(2026, 9, 25, 3, 0));
        assertNear("2026-10-24 17:50", autumn.rangeStart, VIENNA);
        assertEquals(-1, autumn.dstOffset, 0);
    }
}
