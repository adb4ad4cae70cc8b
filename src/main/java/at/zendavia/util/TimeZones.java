package at.zendavia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Time zone helper class.
 */
public final class TimeZones {
	/**
	 * Greenwich Mean Time.
	 */
	private static TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * Compares two time zone offsets (raw offsets).
     *
     * @param timeZone1 the first time zone to compare.
     * @param timeZone2 the second time zone to compare.
     * @return the raw offsets diff, i.e. {@code (timeZone1 - timeZone2)}.
     */
    public static int compareOffsets (final TimeZone timeZone1, final TimeZone timeZone2) {
        if (timeZone1 != null && timeZone2 != null) {
            // The difference is in milliseconds and ignores DST. For example, UTC+1 against GMT
            // gives 3600000. A null argument gives 0, the same as equal offsets.
            return timeZone1.getRawOffset() - timeZone2.getRawOffset();
        } else
            return 0;
    }

    /**
     * Gets the time zone with specified identifier.
     *
     * @param timeZoneId the time zone identifier.
     * @param fallback the fallback time zone.
     * @return the time zone with specified identifier.
     */
	public static TimeZone findTimeZone (final String timeZoneId, final TimeZone fallback) {
        if (timeZoneId == null || timeZoneId.isEmpty())
            // use fallback for empty time zone id
            return fallback;
        // getTimeZone falls back to GMT for unknown ids. A zero-offset result is therefore checked
        // against the available ids before it is accepted.
        final TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        if (GMT.getRawOffset() == timeZone.getRawOffset()) {
            final String[] timeZoneIds = TimeZone.getAvailableIDs();
            boolean found = false;
            for (final String zoneId: timeZoneIds)
                if (timeZoneId.equals(zoneId)) {
                    found = true;
                    break;
                }
            if (!found)
                // use fallback time zone
                return fallback;
        }
		return timeZone;
	}

	/**
	 * Lists all named time zones, ordered by raw offset.
	 *
	 * @return all time zones.
	 */
	public static List<TimeZoneEntry> listTimeZones (Date date) {
		// use current date
        if (date == null)
            date = new Date();
        // check duplicate names
		Map<String, TimeZone> timeZonesByName = new HashMap<>();
		// time zones as array
		final String[] timeZoneIds = TimeZone.getAvailableIDs();
		// Display names depend on the default locale and on DST at date. Names starting with GMT
		// or UTC are skipped, and the first zone found for each prefixed name wins.
		for (final String zoneId: timeZoneIds) {
            final TimeZone timeZone = TimeZone.getTimeZone(zoneId);
            if (timeZone != null) {
                // format local time zone name according to DST
                String displayName = timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.LONG);
                // skip time zones named by offset only
                if (!displayName.startsWith("GMT") && !displayName.startsWith("UTC")) {
                    // append time zone offset
                    displayName = new StringBuilder("GMT").append(formatOffset(timeZone.getRawOffset())).append(" ").append(displayName).toString();
                    // skip duplicate names
                    if (!timeZonesByName.containsKey(displayName))
                        timeZonesByName.put(displayName, timeZone);
                }
            }
		}
		// The HashMap gives no set order. The stable sort keeps that unordered sequence among
		// zones with equal offsets.
		final List<TimeZoneEntry> timeZones = new ArrayList<>();
		// by now all duplicates should have been removed
		for (final String displayName: timeZonesByName.keySet())
			timeZones.add(new TimeZoneEntry(timeZonesByName.get(displayName), displayName));
		// sort array, natural ordering
		Collections.sort(timeZones);

		return timeZones;
	}

	/**
	 * Format offset.
	 *
	 * @param offset the offset to format.
	 * @return the formatted offset.
	 */
	public static String formatOffset (final int offset) {
        // Hours are not zero-padded. For example, 19800000 gives "+5:30" and -12600000 gives
        // "-3:30".
        int hours = offset / (60 * 1000 * 60);
        int minutes = Math.abs(offset / (60 * 1000)) % 60;
        return (offset >= 0 ? "+" : "-") + Math.abs(hours) + ":" + (minutes < 10 ? "0" : "") + minutes;
	}

	/**
	 * Time zone entry.
	 *
	 */
	public final static class TimeZoneEntry implements Comparable<TimeZoneEntry> {
		/**
		 * Time zone.
		 */
		public final TimeZone timeZone;
		/**
		 * Display name.
		 */
		public final String displayName;

		/**
		 * Instantiates a new time zone entry.
		 *
		 * @param timeZone time zone.
		 * @param displayName display name.
		 */
		public TimeZoneEntry (TimeZone timeZone, String displayName) {
			this.timeZone = timeZone;
			this.displayName = displayName;
		}

		@Override
		public final int compareTo (TimeZoneEntry timeZoneEntry) {
			// Orders by raw offset only. A non-TimeZoneEntry argument throws ClassCastException.
			return timeZone.getRawOffset() > timeZoneEntry.timeZone.getRawOffset() ? 1 : timeZone.getRawOffset() < timeZoneEntry.timeZone.getRawOffset() ? -1 : 0;
		}
	}
}
