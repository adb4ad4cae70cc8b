/*
 * Supplies the "timestamp" request parameter: the UTC time in whole seconds as decimal text.
 */
package at.zendavia.location;

import org.apache.http.NameValuePair;

final class TimestampParam implements NameValuePair
{
    private final long timestamp;

    TimestampParam(TimeZoneTask task, long timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public final String getName()
    {
        return "timestamp";
    }

    @Override
    public final String getValue()
    {
        // For example 1700000000 becomes "1700000000".
        return String.valueOf(this.timestamp);
    }
}
