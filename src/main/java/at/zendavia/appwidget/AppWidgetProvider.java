/*
 * Routes the framework's home-screen widget broadcasts to subclass hooks. On update it compares
 * the ids the manager holds for the provider component with the ids in the broadcast, deletes host
 * ids for extra ones whose stored widget config is invalid, reads the manager's ids again and
 * hands them to onValidWidgets and then updateWidgets. On delete it drops each widget's indexed
 * preferences. On disable it stops the services from getServiceIntents and clears the widget
 * preferences. Each callback catches its exceptions and logs them.
 */
package at.zendavia.appwidget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import at.zendavia.billing.BillingManager;
import at.zendavia.preference.PreferenceUtils;
import at.zendavia.solar.widget.WidgetSettingsActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract app widget provider.
 *
 */
public abstract class AppWidgetProvider extends android.appwidget.AppWidgetProvider {
    private static final String TAG = "AppWidgetProvider";

    /**
     * Removes widgets w/o valid widget preferences.
     */
    private static int[] removeZombieWidgets (final Context context, final int[] appWidgetIds) {
        // The list keeps first-seen order and, through the contains check, skips an id that
        // appears twice in the input.
        final List<Integer> ids = new ArrayList<>();
        for (final int appWidgetId: appWidgetIds)
            if (!ids.contains(appWidgetId)) {
                // The config is read from stored preferences for this id; only ids whose config is
                // valid are kept.
                final WidgetSettingsActivity.WidgetConfig widgetPref = new WidgetSettingsActivity.WidgetConfig(context, appWidgetId);
                if (widgetPref.isValid())
                    ids.add(appWidgetId);
                else
                    try {
                        // delete the zombie widget identifier
                        final AppWidgetHost widgetHost = new AppWidgetHost(context, appWidgetId);
                        // Failures are swallowed so one id that cannot be deleted does not stop
                        // the rest of the loop.
                        widgetHost.deleteAppWidgetId(appWidgetId);
                        Log.i(TAG, String.format("Delete zombie app widget #%s", appWidgetId));
                    } catch (final Exception e) {
                    }
            }

        // Copies the kept ids into a primitive array in the same order.
        final int[] validWidgetIds = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++)
            validWidgetIds[i] = ids.get(i);

        return validWidgetIds;
    }

    /**
     * Gets the widget provider's component.
     */
    protected abstract ComponentName getProviderComponent (Context context);

    /**
     * Gets the provider service intents.
     */
    protected abstract Intent[] getServiceIntents (Context context);

    /**
     * Performs widget content update.
     */
    protected abstract void updateWidgets (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds);

    /**
     * Called when valid widget identifiers have been gathered.
     */
    protected abstract void onValidWidgets (Context context, int[] appWidgetIds);

    @Override
    public void onDeleted (final Context context, final int[] appWidgetIds) {
        try {
            Log.i(TAG, String.format("Delete app widget %s", BillingManager.intArrayToString(appWidgetIds, false)));
            // delete widget preferences
            for (final int appWidgetId: appWidgetIds) {
                // Removes every preference key tied to this widget index and returns how many were
                // dropped; the isLoggable check skips formatting when debug logging is off.
                final int count = PreferenceUtils.removeKeysWithIndex(context, appWidgetId);
                if (count > 0 && Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, String.format("Drop %s app widget #%s preferences", count, appWidgetId));
            }
        } catch (Exception e) {
            Log.e(TAG, "On delete error: " + e);
            e.printStackTrace();
        } finally {
            // Runs in finally so the framework callback still completes if preference cleanup
            // throws.
            super.onDeleted(context, appWidgetIds);
        }
    }

    @Override
    public void onDisabled (final Context context) {
        try {
            Log.i(TAG, String.format("Disable app widget provider %s", getClass().getName()));
            // When this returns null or an empty array, no service is stopped and the preferences
            // are not cleared either, because both steps sit inside this check.
            final Intent[] serviceIntents = getServiceIntents(context);
            if (serviceIntents != null && serviceIntents.length > 0) {
                // stop widget services
                for (final Intent serviceIntent: serviceIntents) {
                    // Null entries are skipped; stopService is true only if a running service was
                    // actually stopped, so only those stops are logged.
                    if (serviceIntent != null && context.stopService(serviceIntent))
                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG, String.format("Stop app widget service %s", serviceIntent.getComponent()));
                }

                // delete widget preferences
                final int count = PreferenceUtils.clearPreferences(context);
                // The count of cleared preferences is logged only at debug level.
                if (count > 0 && Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, String.format("Drop %s app widget preferences", count));
            }
        } catch (Exception e) {
            Log.e(TAG, "On enable error: " + e);
            e.printStackTrace();
        } finally {
            super.onDisabled(context);
        }
    }

    @Override
    public void onUpdate (final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        try {
            final ComponentName provider = getProviderComponent(context);

            // These are all ids bound to this provider, which may be more than the ids carried by
            // the update broadcast.
            final int[] allWidgets = appWidgetManager.getAppWidgetIds(provider);
            int[] invalidWidgets = new int[0];
            // If either array is null or empty, no candidates are collected and nothing is
            // removed.
            if (allWidgets != null && allWidgets.length > 0 && appWidgetIds != null && appWidgetIds.length > 0) {
                final Set<Integer> validIds = new HashSet<>();
                for (final int appWidgetId: appWidgetIds)
                    validIds.add(appWidgetId);

                final List<Integer> invalidIds = new ArrayList<>();
                // Candidates are ids the manager knows but the broadcast lacks: with manager
                // {3,5,8} and broadcast {3,5}, only 8 is checked, and it is deleted only if its
                // config is invalid.
                for (final int appWidgetId: allWidgets)
                    if (!validIds.contains(appWidgetId))
                        invalidIds.add(appWidgetId);

                // assemble list of invalid widget ids
                invalidWidgets = new int[invalidIds.size()];
                for (int i = 0; i < invalidWidgets.length; i++)
                    invalidWidgets[i] = invalidIds.get(i);
            }

            if (invalidWidgets.length > 0)
                removeZombieWidgets(context, invalidWidgets);

            // Queried again after the deletions so the list reflects removed ids; it can still
            // include ids outside the broadcast whose config was valid.
            final int[] validWidgets = appWidgetManager.getAppWidgetIds(provider);
            // The log prints "{all}" when the broadcast and the valid list have the same length.
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, String.format("On update or create %s valid %s", BillingManager.intArrayToString(appWidgetIds, false), (appWidgetIds.length == validWidgets.length ? "{all}" : BillingManager.intArrayToString(validWidgets, false))));

            // Subclasses see the valid ids before updateWidgets redraws them.
            onValidWidgets(context, validWidgets);

            updateWidgets(context, appWidgetManager, validWidgets);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failing update does not crash the
            // broadcast.
            Log.e(TAG, "On update error: " + e);
            e.printStackTrace();
        }
    }
}
