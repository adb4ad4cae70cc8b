/*
 * Supplies the "sensor" request parameter, its value being the text "true" or "false".
 */
package at.zendavia.location;

import org.apache.http.NameValuePair;

final class SensorParam implements NameValuePair
{
    private final boolean sensor;

    SensorParam(TimeZoneTask task, boolean sensor)
    {
        this.sensor = sensor;
    }

    @Override
    public final String getName()
    {
        return "sensor";
    }

    @Override
    public final String getValue()
    {
        // Boolean text as produced by String.valueOf.
        return String.valueOf(sensor);
    }
}
