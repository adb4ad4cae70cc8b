/*
 * Supplies the "location" request parameter as "latitude,longitude" text for the time zone query.
 */
package at.zendavia.location;

import org.apache.http.NameValuePair;

final class LocationParam implements NameValuePair
{
    private final double latitude;
    private final double longitude;

    LocationParam(TimeZoneTask task, double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final String getName()
    {
        return "location";
    }

    @Override
    public final String getValue()
    {
        // Each coordinate uses Double.toString, so 48.2 and 16.37 give "48.2,16.37".
        return String.format("%s,%s", String.valueOf(this.latitude), String.valueOf(this.longitude));
    }
}
