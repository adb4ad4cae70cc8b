/*
 * Cancel-button handler of the time zone choice dialog: it reports that no zone was chosen, then
 * closes the dialog.
 */
package at.zendavia.location;

import android.content.DialogInterface;

final class CancelChoiceListener implements DialogInterface.OnClickListener
{
    private TimeZoneTask task;

    CancelChoiceListener(TimeZoneTask task)
    {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        // Forward to client
        this.task.onTimeZoneResolved(null);
        dialog.cancel();
    }
}
