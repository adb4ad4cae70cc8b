/*
 * Click handler for the items of the time zone choice dialog. It maps the clicked position to the
 * entry list that filled the dialog, reports that zone's ID to the task and always closes the
 * dialog.
 */
package at.zendavia.location;

import android.content.DialogInterface;

import at.zendavia.util.TimeZones;

import java.util.List;
import java.util.TimeZone;

final class TimeZoneChoiceListener implements DialogInterface.OnClickListener
{
    private TimeZoneTask task;
    private final List<TimeZones.TimeZoneEntry> choices;

    TimeZoneChoiceListener(TimeZoneTask task, List<TimeZones.TimeZoneEntry> choices)
    {
        this.task = task;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int whichButton)
    {
        try
        {
            // whichButton is the item position, matching the list order; a position outside the
            // list throws and is handled below.
            TimeZone tz = this.choices.get(whichButton).timeZone;

            this.task.onTimeZoneResolved(tz.getID());
        }
        catch(Exception e)
        {
            // Any failure, such as a bad position, is reported as no zone.
            this.task.onTimeZoneResolved(null);
        }
        finally
        {
            // Runs on success and failure alike, so the dialog never stays open.
            dialogInterface.cancel();
        }
    }
}
