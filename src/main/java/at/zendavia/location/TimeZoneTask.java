package at.zendavia.location;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import at.zendavia.http.HttpRequestTask;
import at.zendavia.solar.R;
import at.zendavia.util.TimeZones;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks the Google Maps time zone service for the zone at a location. When no zone comes back and a
 * title was given, the user picks one from a list instead.
 */
public abstract class TimeZoneTask extends HttpRequestTask
{
    private ProgressDialog progressDialog;

    // Users specific date
    Date date;
    // Users specific title
    private String title;

    public TimeZoneTask(Context context, String progressText)
    {
        super(context);

        // No dialog is made for null or empty text, so createProgressDialog then returns null.
        if ((progressText != null) && (!progressText.isEmpty()))
        {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage(progressText);
        }
    }

    @Override
    protected final ProgressDialog createProgressDialog()
    {
        return (this.progressDialog);
    }

    private void showChoiceDialog(List<TimeZones.TimeZoneEntry> entries)
    {
        // With no entries, the client gets null at once.
        boolean canShowChoices = ((entries != null) && (!entries.isEmpty()));

        if (canShowChoices)
        {
            int index = entries.size();
            int zeroIndex = -1;
            CharSequence choices[] = new CharSequence[index];

            // Walks from the end, so among several zero-offset zones the lowest index is
            // preselected. If there are none, -1 preselects nothing.
            while(index-- > 0)
            {
                TimeZones.TimeZoneEntry entry = entries.get(index);

                // Get string choice to show
                choices[index] = entry.displayName;

                if (entry.timeZone.getRawOffset() == 0)
                {
                    // Mark index of time zone with offset 0
                    // to be selected
                    zeroIndex = index;
                }
            }

            // Create choice dialog builder
            AlertDialog.Builder choiceDialog = new AlertDialog.Builder(getContext());

            choiceDialog.setSingleChoiceItems(choices, zeroIndex, new TimeZoneChoiceListener(this, entries));
            choiceDialog.setNegativeButton(android.R.string.cancel, new CancelChoiceListener(this));

            // For a title "Vienna" this gives "Vienna ", then the location_timezone text, then
            // "?".
            StringBuilder dialogTitle = new StringBuilder();
            if (this.title != null)
                dialogTitle.append(this.title).append(" ");

            // Set no matching time zone message as title
            dialogTitle.append(getContext().getResources().getString(R.string.location_timezone)).append("?");
            choiceDialog.setTitle(dialogTitle);

            // Show choice dialog
            choiceDialog.show();
        }
        else
        {
            onTimeZoneResolved(null);
        }
    }

    /**
     * utcTimestamp is in seconds. For example, 1000 becomes a Date of 1,000,000 ms. Returns the
     * task that fetch returns.
     */
    public final TimeZoneTask requestTimeZone(double latitude, double longitude, boolean useSensor, long utcTimestamp, String title)
    {
        // Get date from UTC time stamp that is in seconds
        this.date = new Date(utcTimestamp * 1000L);
        this.title = title;

        // Prepare request parameters to get time zone for given location
        List<NameValuePair> fields = new ArrayList<>();

        // Assemble request parameters key-value pair
        fields.add(new LocationParam(this, latitude,longitude));
        fields.add(new TimestampParam(this, utcTimestamp));
        // The sensor parameter is always sent as false, whatever useSensor holds.
        fields.add(new SensorParam(this, false));

        // Assemble time zone URL
        return (TimeZoneTask)fetch(System.getProperty("timezone.service.url", "https://maps.googleapis.com/maps/api/timezone/json"), Method.GET, fields);
    }

    @Override
    public final void onResponse(HttpResponse httpResponse)
    {
        String timeZoneId = null;

        // Parsing is skipped when there is no response or an error was already recorded.
        if ((httpResponse != null) && (super.error == null))
        try
        {
            String response = EntityUtils.toString(httpResponse.getEntity());

            if (response != null)
            {
                JSONObject result = new JSONObject(response);

                String status = result.getString("status");

                // Any status other than "OK" is recorded as the task error.
                if ("OK".equals(status))
                {
                    timeZoneId = result.getString("timeZoneId");

                    double dstOffset = result.getDouble("dstOffset");
                    double rawOffset = result.getDouble("rawOffset");
                }
                else
                {
                    super.error = new RuntimeException(String.format("Unexpected service response %s", status));
                }
            }
        }
        catch(Exception e)
        {
            // Any parse failure, including a missing field, becomes the task error.
            super.error = new RuntimeException("Proccess response failed", e);
        }

        // With a title, a failed lookup falls back to manual choice and the error is cleared.
        // Without a title, the client gets the code, or null.
        if ((timeZoneId == null) && (this.title != null))
        {
            // Single choice required?
            if (super.error != null)
            {
                Log.i("TimeZoneTask", String.format("Ignore %s (%s) and start single choice time zone selection dialog ..."
                        , super.error.getClass().getSimpleName(), super.error.getMessage()));

                // Reset error
                super.error = null;
            }

            // List all available
            // time zones according
            // given date for single
            // choice
            List<TimeZones.TimeZoneEntry> entries = TimeZones.listTimeZones(this.date);
            // The list is built for the requested date.
            showChoiceDialog(entries);
        }
        else
        {
            // Return zone ID to client
            onTimeZoneResolved(timeZoneId);
        }
    }

    /**
     * Must be implemented by client class to receive
     * the resolved time zone
     * @param timeZoneId time zone ID, or null if none was resolved
     */
    public abstract void onTimeZoneResolved(String timeZoneId);
}
