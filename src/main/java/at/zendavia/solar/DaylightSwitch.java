package at.zendavia.solar;

import android.util.Log;

import at.zendavia.billing.BillingManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper class for holding date and time range of the sunset to sunrise
 * switch taking daylight saving time into account.
 */
public final class DaylightSwitch {
	/**
	 * The night range runs from a sunset to a sunrise, so it can cross midnight. rangeMillis is
	 * never negative, and dstOffset is in hours.
	 */
	public final Date rangeStart, rangeEnd, midDate;
	public final long rangeMillis;
	public final float dstOffset;
	
	/**
	 * Create new instance with switch information.
	 * @param year The year.
	 * @param dayInYear The day in year.
	 * @param lat The location latitude.
	 * @param lng The location longitude.
	 * @param nowCal The current date time.
	 */
	public DaylightSwitch(int year, int dayInYear, double lat, double lng, Calendar nowCal) {

		// get the day period
		int period = BillingManager.getDayPeriod(nowCal, lat, lng);

		// get current timezone
		final TimeZone tz = nowCal.getTimeZone();

		// calculate actual day start (sunset time)
		Calendar todayStartCal =
				BillingManager.getSunsetTime(year, dayInYear, lat, lng, tz);

		// calculate actual day end (sunrise time)
		Calendar todayEndCal =
				BillingManager.getSunriseTime(year, dayInYear, lat, lng, tz);

		// depending on the day period, move to the previous sunset or the next sunrise
		switch (period) {
			// Period 1 moves the start back to the previous day's sunset. Periods 2 to 4 move the
			// end forward to the next day's sunrise. Any other value keeps both on the given day.
			case 1:
				// Stepping through the Calendar before reading YEAR and DAY_OF_YEAR handles year
				// wrap, for example day 1 minus one day gives the last day of the previous year.
				todayStartCal.add(Calendar.DAY_OF_YEAR, -1);
				todayStartCal =
						BillingManager.getSunsetTime(todayStartCal.get(Calendar.YEAR),
							todayStartCal.get(Calendar.DAY_OF_YEAR), lat, lng, tz);
				break;

			case 2:
			case 3:
			case 4:
				todayEndCal.add(Calendar.DAY_OF_YEAR, 1);
				todayEndCal =
						BillingManager.getSunriseTime(todayEndCal.get(Calendar.YEAR),
							todayEndCal.get(Calendar.DAY_OF_YEAR), lat, lng, tz);
				break;
		}

		rangeStart = todayStartCal.getTime();
		rangeEnd = todayEndCal.getTime();

		// Same absolute difference as in SunTimes. The midpoint below is counted from the earlier
		// instant, so it always lies between the two.
		rangeMillis =
				(rangeEnd.before(rangeStart) ? rangeStart.getTime() - rangeEnd.getTime() : rangeEnd.getTime() - rangeStart.getTime());
		Calendar dstCal = Calendar.getInstance(tz);
		dstCal.setTimeInMillis(Math.min(rangeStart.getTime(), rangeEnd.getTime()) + rangeMillis / 2);
		midDate = dstCal.getTime();

		// if DST has changed between start and end time: get
		// daylight saving time shift in hours
		if (tz.inDaylightTime(rangeStart) != tz.inDaylightTime(rangeEnd)) {

			// the time difference in hours
			BigDecimal diffBD = new BigDecimal(tz.getDSTSavings());
			diffBD.setScale(1, RoundingMode.HALF_UP);
			// Converts milliseconds to hours, for example 3600000 gives 1 and 1800000 gives 0.5.
			diffBD = diffBD.divide(new BigDecimal(1000 * 60 * 60));

			// when tonight's switch is from standard to daylight saving:
			// positive shift
			if (tz.inDaylightTime(rangeEnd)) {
				dstOffset = diffBD.floatValue();
				Log.d("V", String
						.format("Tonight, switch to daylight savings time (summer +%s)",
							dstOffset));
			}
			// when tonight's switch is from daylight saving to standard time:
			// negative shift
			else {
				dstOffset = -diffBD.floatValue();
				Log.d("V", String
						.format("Tonight, switch to regular time (winter %s)",
							dstOffset));
			}
		}
		else {
			dstOffset = 0;
		}

	}

}
