package at.zendavia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Service binding context.
 */
public final class ServiceBinding {
	/**
	 * Service binding connection.
	 */
	private final ServiceConnection connection = new BindingConnection(this);
	/**
	 * Bound service class.
	 */
    private final Class serviceClass;
	/**
	 * Application context.
	 */
    private final Context mContext;
	/**
	 * Service connect nudge state.
	 */
	boolean nudgeOnConnect;
    /**
     * Bound service instance.
     */
    Service service;

    /**
	 * Instantiates a new service binding context.
	 *
	 * @param serviceClass the service to bind.
	 * @param context the current context.
	 */
	public ServiceBinding (final Class serviceClass, final Context context) {
		// The key SeedSource derives depends on AesCipher's package and class names. Moving or
		// renaming AesCipher changes the key, and values stored earlier can then no longer be
		// decrypted.
		this.serviceClass = serviceClass;
        // use application context to bind application service objects
		mContext = context.getApplicationContext();
	}

	/**
	 * Binds specified service.
	 *
     * @param nudgeOnConnect nudge bound service on connect
	 * @return the service binding context.
	 */
    public final ServiceBinding bind (final boolean nudgeOnConnect) {
        // While a service is held, bind does nothing, and the nudge flag keeps its earlier value.
        if (service == null)
		    try {
                this.nudgeOnConnect = nudgeOnConnect;
                final Intent intent = new Intent(mContext, serviceClass);
                // Flag 0 leaves out BIND_AUTO_CREATE, so the connection only completes for a
                // service that is already running. Failures are swallowed and the binding is
                // returned as it was.
                mContext.bindService(intent, connection, 0);

            } catch (final Exception e) {
            }
		return this;
	}

	/**
	 * Gets the bound service.
	 *
	 * @return the bound service.
	 */
    public final Service getService () {
		return service;
	}

	/**
	 * Unbinds currently bound service.
	 *
	 * @return the service binding context.
	 */
	public final ServiceBinding unbind () {
        // Also drops a connection that has not completed yet, and clears service so that a later
        // bind connects again.
		    try {
			    mContext.unbindService(connection);
		    } catch (final Exception e) {
            }
        service = null;
        return this;
	}
}
