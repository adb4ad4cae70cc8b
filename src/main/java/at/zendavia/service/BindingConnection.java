/*
 * Serves as the ServiceBinding's connection callback: it writes the bound service into the owner's
 * package-private field on connect and clears it on disconnect. When the owner's nudgeOnConnect
 * flag was set by bind, the service is nudged once connected. A binder that is not a ServiceBinder
 * leaves the field unchanged.
 */
package at.zendavia.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Service binding connection.
 *
 */
final class BindingConnection implements ServiceConnection {
    /**
     * Binding owner.
     */
    private ServiceBinding owner;

    /**
     * Keeps the owner for its whole lifetime so callbacks can update the owner's state.
     */
    BindingConnection (final ServiceBinding owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected (final ComponentName name, final IBinder binder) {
        try {
            if (binder instanceof ServiceBinder) {
                final ServiceBinder serviceBinder = (ServiceBinder) binder;
                if (serviceBinder != null) {
                    // Once this is set, ServiceBinding.bind stops issuing new bind calls, because
                    // it binds only while the service is null.
                    owner.service = serviceBinder.getService();
                    // check flag to nudge service on connect
                    if (owner.nudgeOnConnect) {
                        Log.d("ServiceBridge", String.format("Nudge %s on service connect", name.getClassName()));
                        // nudge service
                        serviceBinder.nudge();
                    }
                }
            }
        } catch (final ClassCastException e) {
        }
    }

    @Override
    public final void onServiceDisconnected (final ComponentName name) {
        // Clearing the field lets a later bind call connect again.
        owner.service = null;
    }
}
