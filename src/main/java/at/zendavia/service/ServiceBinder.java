package at.zendavia.service;

import android.app.Service;
import android.os.Binder;

/**
 * Service binding helper class.
 */
public abstract class ServiceBinder extends Binder {

	/**
	 * Gets the bound service object.
	 */
	public abstract Service getService();

	/**
	 * Nudges currently bound service.
	 */
	public abstract boolean nudge();
}
