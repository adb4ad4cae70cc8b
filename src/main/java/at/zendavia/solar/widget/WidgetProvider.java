package at.zendavia.solar.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import at.zendavia.appwidget.AppWidgetProvider;
import at.zendavia.billing.BillingManager;
import at.zendavia.license.License;
import at.zendavia.service.ServiceBinding;
import at.zendavia.solar.R;
import at.zendavia.solar.license.PremiumLicenseManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of App Widget over <code>BroadcastReceiver</code>.
 */
public class WidgetProvider extends AppWidgetProvider {

  @Override
  protected final ComponentName getProviderComponent(Context context) {
    return WidgetUpdater.getComponentName(context);
  }

  @Override
  protected final Intent[] getServiceIntents(Context context) {
    return WidgetUpdater.getServiceIntents(context);
  }

  /**
   * Each hook delegates to WidgetUpdater, so the service and the activities share the same update
   * path.
   */
  @Override
  protected final void updateWidgets(final Context context,
      AppWidgetManager manager, int[] appWidgetIds) {
    WidgetUpdater.updateWidgets(context, manager, appWidgetIds);
  }

  @Override
  protected final void onValidWidgets(final Context context,
      final int[] appWidgetIds) {
    WidgetUpdater.startWidgetServices(context, appWidgetIds);
  }

  /**
   * Individual builder for remote views widget content.
   */
  public static final class WidgetUpdater {

    /**
     * Maps each service Intent to its ServiceBinding. It is filled once and shared across all
     * callers.
     */
    private static Map<Intent, ServiceBinding> serviceIntentMap;
    private static int[] statusIndexCache;

    /**
     * Get a component name for widget provider in a given context.
     * 
     * @param context The context.
     * @return the provider component name.
     */
    public static ComponentName getComponentName(Context context) {
      return new ComponentName(context.getApplicationContext(),
          WidgetProvider.class);
    }

    /**
     * Get array of intents for widget services.
     * 
     * @param context The context.
     * @return the intents.
     */
    public static Intent[] getServiceIntents(Context context) {
      // lazy initialization of a static ServiceBinding map.
      if (serviceIntentMap == null) {
        // Built on first call only, so the context of that first call is the one the binding
        // keeps.
        serviceIntentMap = new HashMap<>();
        serviceIntentMap.put(new Intent(context.getApplicationContext(),
            WidgetService.class), new ServiceBinding(WidgetService.class,
            context));
      }
      // The array holds the map's own key objects, which later serve as lookup keys.
      Intent[] keys = new Intent[serviceIntentMap.size()];
      return serviceIntentMap.keySet().toArray(keys);
    }

    /**
     * Get app widget ids in a context (retrieving from
     * {@link AppWidgetManager#getAppWidgetIds(ComponentName)}).
     * 
     * @param context The context.
     * @return the widget ids.
     */
    public static int[] getWidgetIds(Context context) {
      return AppWidgetManager.getInstance(context.getApplicationContext())
          .getAppWidgetIds(getComponentName(context));
    }

    /**
     * Update the widget in one context.
     * 
     * @param context The context.
     * @param manager The <code>AppWidgetManager</code> object (maybe {@code
     *        null}).
     * @param widgetId The widget identifier.
     */
    public static void updateWidget(Context context, AppWidgetManager manager,
        int widgetId) {
      // Keyguard widgets on API 17 and later get no click action. Below 17 the keyguard check is
      // skipped.
      PendingIntent onClickIntent = null;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isKeyguardWidget(context, widgetId)) {
        Intent clickIntent = null;
        // Licensed opens the settings. Not licensed or conflict opens the billing screen. Pending
        // or an unmapped status leaves the widget without a click action.
        switch (getStatusIndex()[PremiumLicenseManager.getInstance().getStatus(
            context).ordinal()]) {
        case 2 /* LICENSED */:
          clickIntent = new Intent(context, WidgetSettingsActivity.class);
          break;
        case 3 /* NOT_LICENSED */:
        case 4 /* CONFLICT */:
          clickIntent = new Intent(context, WidgetBillingActivity.class);
          break;
        }
        if (clickIntent != null) {
          clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
          // The widget id as request code keeps one PendingIntent per widget. FLAG_UPDATE_CURRENT
          // refreshes its extras.
          onClickIntent = PendingIntent.getActivity(context, widgetId,
              clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
      }
      // A null manager is allowed and replaced by the application-wide instance.
      if (manager == null) {
        manager =
            AppWidgetManager.getInstance(context.getApplicationContext());
      }
      WidgetSettingsActivity.WidgetConfig config =
          new WidgetSettingsActivity.WidgetConfig(context, widgetId);
      RemoteViews widgetView = new WidgetRemoteViews(context, config);
      if (onClickIntent != null) {
        widgetView.setOnClickPendingIntent(R.id.widget_layout, onClickIntent);
      }
      manager.updateAppWidget(widgetId, widgetView);
    }

    /**
     * Update the widgets given by their identifiers. Delegate for each of them
     * {@link #updateWidget(Context, AppWidgetManager, int)}.
     * 
     * @param context The context.
     * @param manager The <code>AppWidgetManager</code> object (maybe {@code
     *        null}).
     * @param appWidgetIds The widget identifiers.
     */
    public static void updateWidgets(Context context, AppWidgetManager manager,
        int[] appWidgetIds) {
      // appWidgetIds must not be null. An empty array does nothing.
      for (int appWidgetId : appWidgetIds) {
        updateWidget(context, manager, appWidgetId);
      }
    }

    /**
     * Ask services given by {@link #getServiceIntents(Context)} to redraw given
     * widgets when they are available.
     * 
     * @param context The context.
     * @param appWidgetIds The widget identifiers.
     */
    public static void startWidgetServices(final Context context,
        final int[] appWidgetIds) {
      // Each started service is also bound and asked to publish at once, so widgets redraw without
      // waiting for the next location or time event.
      Intent[] serviceIntents = getServiceIntents(context);
      if (serviceIntents != null && serviceIntents.length > 0) {
        for (Intent serviceIntent : serviceIntents) {
          if (serviceIntent != null) {
            // The extra is put on the cached Intent itself. A later call with null ids therefore
            // still carries the ids from an earlier call.
            if (appWidgetIds != null) {
              serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                  appWidgetIds);
            }
            // start and get running service.
            ComponentName component = context.startService(serviceIntent);
            // startService returns null when the service cannot be found. This is only logged.
            if (component == null) {
              Log.w(
                  "WidgetManager",
                  String.format("Unable to start service %s %s",
                      (serviceIntent.getComponent() != null ? serviceIntent.getComponent().getClassName() : serviceIntent.getClass().getName()),
                      BillingManager.intArrayToString(appWidgetIds, false)));
            }
            else {
              // get service binding and reference to running service: publish.
              ServiceBinding binding =
                  serviceIntentMap.get(serviceIntent);
              if (binding != null) {
                Service runningService = binding.bind(true).getService();
                if (runningService instanceof WidgetService) {
                  ((WidgetService) runningService).tryPublish(true);
                }
              }
            }
          }
        }
      }
    }

    /**
     * Refresh the widget given by the identifier. Delegate for
     * {@link #updateWidget(Context, AppWidgetManager, int)} with default
     * <code>AppWidgetManager</code> object.
     * 
     * @param context The context.
     * @param appWidgetId The widget identifier.
     */
    public static void refreshWidget(Context context, int appWidgetId) {
      updateWidget(context, null, appWidgetId);
    }

    /**
     * Check if the widget with given identifier is a keyguard widget and return
     * true in this case.
     * 
     * @param context The context.
     * @param widgetId The widget identifier.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isKeyguardWidget(final Context context, int widgetId) {
      boolean isKeyguard = false;
      // Any failure while reading the options counts as not keyguard.
      try {
        Bundle appOptions =
            AppWidgetManager.getInstance(context.getApplicationContext())
                .getAppWidgetOptions(widgetId);
        // A missing category yields -1, which never equals the keyguard category.
        isKeyguard =
            (appOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
      }
      catch (Exception ex) {
      }
      return isKeyguard;
    }

    /**
     * @return the static statusIndexCache
     */
    private static int[] getStatusIndex() {
      // Same ordinal-to-case table as in PremiumLicenseManager. Both must match the case numbers
      // used in updateWidget.
      int[] index = statusIndexCache;
      if (index == null) {
        index = new int[License.LicenseStatus.values().length];
        try {
          index[License.LicenseStatus.CONFLICT.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {
        }
        try {
          index[License.LicenseStatus.LICENSED.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
          index[License.LicenseStatus.NOT_LICENSED.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
        }
        try {
          index[License.LicenseStatus.PENDING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        statusIndexCache = index;
      }
      return index;
    }

  }

}
