/*
 * Keeps the app's widgets current by redrawing them when the time, the time zone, the screen state
 * or the stored location changes. It stops itself once no widget is left. It extends a location
 * service set up with a ten-minute refresh interval and a minimum distance of 10000. Its broadcast
 * receivers are registered in onCreate and removed in onDestroy. The binder hands out this service
 * and lets callers trigger tryPublish.
 */
package at.zendavia.solar.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import at.zendavia.billing.BillingManager;
import at.zendavia.location.LastLocationService;
import at.zendavia.service.ServiceBinder;

/**
 * Service that publish new state to own widgets when something changes for
 * instance time zone, time, screen state or location update.
 */
public class WidgetService extends LastLocationService {

  /**
   * Both filters are static and shared by all instances; the static block below fills them once.
   */
  static final IntentFilter screenOnFilter;
  static final IntentFilter timeChangeFilter;

  private static final float minDistance = 10000.0f;
  /**
   * 1000 * 60 * 10 = 600000 ms, which is ten minutes, passed to the superclass as the refresh
   * interval.
   */
  private static final long refreshIntervalMs = 1000 * 60 * 10;

  private final IBinder binder;
  private final BroadcastReceiver timeChangeReceiver;
  private final BroadcastReceiver screenOnReceiver;

  static {
    screenOnFilter = new IntentFilter();
    screenOnFilter.addAction(Intent.ACTION_SCREEN_ON);
    timeChangeFilter = new IntentFilter();
    timeChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    timeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);
  }

  /**
   * Allocation constructor.
   */
  public WidgetService() {
    super(refreshIntervalMs, minDistance);
    binder = new WidgetServiceBinder();
    timeChangeReceiver = new TimeConfigReceiver(this);
    screenOnReceiver = new ServiceStateReceiver(this);
  }

  final void refreshWidgets() {
    int[] widgetIds;
    Intent callerIntent = getIntent();
    // Ids carried by the current intent come first; otherwise every widget of the provider is
    // redrawn.
    if (callerIntent != null && callerIntent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
      widgetIds = callerIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
    }
    else {
      widgetIds = WidgetProvider.WidgetUpdater.getWidgetIds(this);
    }
    if (widgetIds != null && widgetIds.length > 0) {
      Log.i("WidgetService", String.format("Update app widget %s",
          BillingManager.intArrayToString(widgetIds, false)));
      WidgetProvider.WidgetUpdater.updateWidgets(this, null, widgetIds);
    }
    else {
      // With no widgets to serve, the service ends itself.
      Log.i("WidgetService", "Stop self, because there no listening widgets available");
      stopSelf();
    }
  }

  @Override
  public final void onLocationStored() {
    refreshWidgets();
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    // The receivers are registered before super.onCreate, and onDestroy removes both before
    // super.onDestroy, so registration and removal stay paired.
    registerReceiver(timeChangeReceiver, timeChangeFilter);
    registerReceiver(screenOnReceiver, screenOnFilter);
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(timeChangeReceiver);
    unregisterReceiver(screenOnReceiver);
    super.onDestroy();
  }

  public final class WidgetServiceBinder extends ServiceBinder {
    /**
     * Holds the enclosing service, so getService and nudge both reach the same instance.
     */
    private WidgetService owner;

    public WidgetServiceBinder() {
      super();
      owner = WidgetService.this;
    }

    @Override
    public final Service getService() {
      return owner;
    }

    @Override
    public final boolean nudge() {
      // Forwards to tryPublish(true) and returns its result as the outcome of the nudge.
      return owner.tryPublish(true);
    }

  }

}
