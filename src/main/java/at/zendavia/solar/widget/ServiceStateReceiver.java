/*
 * Receiver owned by WidgetService that asks the service to publish again when a screen-on
 * broadcast arrives; any other action is ignored.
 */
package at.zendavia.solar.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ServiceStateReceiver extends BroadcastReceiver
{
	ServiceStateReceiver(WidgetService service) { this.service = service; }
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (WidgetService.screenOnFilter.hasAction(action)) service.tryPublish(true);
	}
	
	private WidgetService service;
}
