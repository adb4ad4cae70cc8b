/*
 * Receiver owned by WidgetService that logs the change and asks the service to refresh its widgets
 * when an action listed in WidgetService.timeChangeFilter arrives.
 */
package at.zendavia.solar.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class TimeConfigReceiver extends BroadcastReceiver
{
	TimeConfigReceiver(WidgetService service) { this.service = service; }
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		// Actions outside the filter are ignored without logging.
		if (WidgetService.timeChangeFilter.hasAction(action))
		{
			Log.i("WidgetService", String.format("Time configuration update: %s", action));
			service.refreshWidgets();
		}
	}
	
	private WidgetService service;
}
