package at.zendavia.solar;

import at.zendavia.billing.BillingManager;

import java.util.Date;
import java.util.TimeZone;

/**
 * Start, noon and end of daylight for one day and place; spanMillis is the non-negative length
 * from sunrise to sunset.
 */
public final class SunTimes {
	public final Date startDate, noonDate, endDate;
	public final long spanMillis;

	/**
	 * Create new <code>SunTimes</code> instance for the day in a year with
	 * latitude, longitude and timezone specified.
	 * 
	 * @param year The year.
	 * @param dayInYear The day of year.
	 * @param lat The latitude.
	 * @param lng The longitude.
	 * @param tz The timezone.
	 */
	public SunTimes(int year, int dayInYear, double lat, double lng, TimeZone tz) {
		startDate =
				BillingManager.getSunriseTime(year, dayInYear, lat, lng, tz)
						.getTime();
		// Noon takes only the longitude. Latitude does not move solar noon.
		noonDate =
				BillingManager.getSolarNoonTime(year, dayInYear, lng, tz)
						.getTime();
		endDate =
				BillingManager.getSunsetTime(year, dayInYear, lat, lng, tz)
						.getTime();
		// The difference is taken in whichever order gives a non-negative span, so an end before
		// the start still gives a positive length.
		spanMillis =
				(startDate.before(endDate) ? endDate.getTime() - startDate.getTime()
					: startDate.getTime() - endDate.getTime());
	}

}
