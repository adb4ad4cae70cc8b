/*
 * Robolectric tests for `WidgetService`, which tracks the phone's location and keeps the widget's
 * name text (`tc_text`) current. `startFromWidget` binds widget 5, marks it configured, licenses
 * the app, optionally makes Play services present, and lets `WidgetProvider.onUpdate` start the
 * service before running its first start command. Locations are injected through the shadow
 * `LocationManager`, and the `HostGeocoder` shadow names them from a fixed list of places. Results
 * are read back from `LastLocationStore` and from the widget view.
 */
package at.zendavia.solar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import at.zendavia.location.LastLocationService.LastLocationStore;
import at.zendavia.location.LowLevelLocationProvider;
import at.zendavia.preference.PreferenceUtils;
import at.zendavia.service.ServiceBinding;
import at.zendavia.solar.HostGeocoder;
import at.zendavia.solar.R;
import at.zendavia.solar.TestHost;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class WidgetServiceTest {
    private Application app;
    private AppWidgetManager widgets;
    private ShadowLocationManager host;
    private LastLocationStore store;

    @Before
    public void setUp() {
        TestHost.freshApp();
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
        host = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Without an enabled network provider, simulated locations would not reach the listeners.
        host.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        store = new LastLocationStore(app);
        // The geocoder shadow knows only these two places; one test later sets none to make naming
        // fail.
        HostGeocoder.setPlaces(HostGeocoder.place("Wien", "Austria", 48.2082, 16.3738),
                HostGeocoder.place("Graz", "Austria", 47.0707, 15.4395));
    }

    private ServiceController<WidgetService> startFromWidget(boolean playServices) {
        shadowOf(widgets).bindAppWidgetId(5, new ComponentName(app, WidgetProvider.class));
        // Widget 5 must count as configured, or the provider would not draw it or keep it.
        PreferenceUtils.getPreferences(app).edit().putBoolean("#5_finish_configuration", true).commit();
        TestHost.license(app);
        if (playServices)
            installPlayServices();
        new WidgetProvider().onUpdate(app, widgets, new int[] {5});
        Intent started = shadowOf(app).getNextStartedService();
        // Uses start id 1; a later start command in the fallback test uses id 2.
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * A package named `com.google.android.gms` being installed is what makes Play services count
     * as present.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix is stamped at least 11 minutes of looper time after the previous one. The idle
        // also runs any pending tasks before the fix is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void moveTo(double latitude, double longitude) {
        host.simulateLocation(at(latitude, longitude));
    }

    private String widgetText() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so that any pending widget update is drawn before the label is read.
        return ((TextView) shadowOf(widgets).getViewFor(5).findViewById(R.id.tc_text)).getText().toString();
    }

    private void setName(String name) {
        // Writes the stored name directly, so a test can tell a redraw that re-reads the store
        // (showing this name) from a new publish that geocodes again.
        PreferenceUtils.getPreferences(app).edit().putString("last_location_name", name).commit();
    }

    @Test
    public void followsThePhonesLocationThroughPlayServices() {
        startFromWidget(true);
        moveTo(48.21, 16.37);
        TestHost.idleUntil(() -> "Wien".equals(store.getLastLocationName()));
        // The store keeps the exact fix coordinates, not the coordinates of the matched place.
        assertEquals(48.21, store.getLatitude(), 1e-9);
        assertEquals(16.37, store.getLongitude(), 1e-9);
        assertEquals("Wien", widgetText());
    }

    @Test
    public void fallsBackToLocationManagerUntilPlayServicesConnect() {
        // With no Play services, the service names the last known fix through `LocationManager`.
        host.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(48.21, 16.37));
        ServiceController<WidgetService> service = startFromWidget(false);
        TestHost.idleUntil(() -> "Wien".equals(store.getLastLocationName()));
        installPlayServices();
        // A new start command after Play services appear switches providers, so no
        // `LowLevelLocationProvider` listener is left registered.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        for (LocationListener listener : host.getLocationUpdateListeners())
            assertFalse(listener instanceof LowLevelLocationProvider);
        moveTo(47.07, 15.44);
        TestHost.idleUntil(() -> "Graz".equals(store.getLastLocationName()));
        assertEquals("Graz", widgetText());
    }

    @Test
    public void timeEventsRedrawAndScreenOnPublishes() {
        startFromWidget(true);
        moveTo(48.21, 16.37);
        TestHost.idleUntil(() -> "Wien".equals(store.getLastLocationName()));
        setName("Linz");
        // Time and zone changes only redraw from the stored name (Linz, Enns), while screen-on
        // publishes again and restores the geocoded "Wien".
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals("Linz", widgetText());
        setName("Enns");
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals("Enns", widgetText());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestHost.idleUntil(() -> "Wien".equals(store.getLastLocationName()));
        assertEquals("Wien", widgetText());
    }

    @Test
    public void unnamedLocationMarksTheNameAndStopsPublishing() {
        ServiceController<WidgetService> service = startFromWidget(true);
        moveTo(48.21, 16.37);
        TestHost.idleUntil(() -> "Wien".equals(store.getLastLocationName()));
        HostGeocoder.setPlaces();
        moveTo(47.07, 15.44);
        // When no place matches, the coordinates still update, but the previous name gets a `*`
        // appended, and `tryPublish(true)` then returns false.
        TestHost.idleUntil(() -> "Wien*".equals(store.getLastLocationName()));
        assertEquals(47.07, store.getLatitude(), 1e-9);
        assertFalse(service.get().tryPublish(true));
    }

    @Test
    public void widgetUpdateNudgesTheRunningService() {
        ServiceController<WidgetService> service = startFromWidget(true);
        moveTo(48.21, 16.37);
        TestHost.idleUntil(() -> "Wien".equals(store.getLastLocationName()));
        setName("Linz");
        // Lets `bindService` reach this running instance, so the provider's update can nudge it
        // into publishing again.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class),
                service.get().onBind(service.getIntent()));
        new WidgetProvider().onUpdate(app, widgets, new int[] {5});
        TestHost.idleUntil(() -> "Wien".equals(store.getLastLocationName()));
        assertEquals("Wien", widgetText());
    }

    @Test
    public void stopsItselfWithNoWidgetLeft() {
        // Even an update with no widget ids starts the service, which then stops itself on the
        // next time broadcast.
        new WidgetProvider().onUpdate(app, widgets, new int[0]);
        Intent started = shadowOf(app).getNextStartedService();
        WidgetService service = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bindingAgainAfterUnbindReachesTheServiceRunningNow() {
        ComponentName name = new ComponentName(app, WidgetService.class);
        // Rebinding after unbind must return the newly created service, not the instance cached
        // from the first binding.
        ServiceBinding binding = new ServiceBinding(WidgetService.class, app);
        // as on a device, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        WidgetService first = Robolectric.buildService(WidgetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, first.onBind(null));
        binding.bind(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, binding.getService());
        binding.unbind();

        WidgetService second = Robolectric.buildService(WidgetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, second.onBind(null));
        binding.bind(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, binding.getService());
    }
}
