/*
 * Plays one widget's life through under Robolectric and prints what the user would see at each
 * step: the widget is bound, its settings screen is opened and given a place name, the update
 * broadcast is sent, and the widget is clicked, following whichever activity it opens.
 * HostGeocoder knows only the place from the property, and TestHost starts the time-zone service
 * and waits for background work. Nothing is asserted; the run fails only when a wait in TestHost
 * times out.
 */
package at.zendavia.solar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.zendavia.preference.PreferenceUtils;
import at.zendavia.solar.widget.WidgetBillingActivity;
import at.zendavia.solar.widget.WidgetProvider;
import at.zendavia.solar.widget.WidgetSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the widget app with Robolectric as the host, doing the home screen's and the
 * user's part only. The place comes from -Dplace="Name[, Country]:latitude,longitude".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class HomeScreen {
    /**
     * The widget id, also the index in its preference keys, such as "#1_location_name_text".
     */
    private static final int WIDGET_ID = 1;

    @Test
    public void run() throws Exception {
        String place = System.getProperty("place", "Wien, Austria:48.2082,16.3738");
        // Splits at the last ':'; "Wien, Austria:48.2082,16.3738" gives the name ["Wien",
        // "Austria"] and the position ["48.2082", "16.3738"]; the limit of 2 keeps further commas
        // in the country, a name without a comma gets country "", and a value without ':' throws
        // StringIndexOutOfBoundsException.
        String[] name = place.substring(0, place.lastIndexOf(':')).split(",\\s*", 2);
        String[] position = place.substring(place.lastIndexOf(':') + 1).split(",");
        Application app = RuntimeEnvironment.getApplication();

        TestHost.freshApp();
        TestHost.startTimeZoneService();
        HostGeocoder.setPlaces(HostGeocoder.place(name[0], name.length > 1 ? name[1] : "",
                Double.parseDouble(position[0].trim()), Double.parseDouble(position[1].trim())));
        // Grants the network and location permissions up front, as an installed app would hold
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ComponentName provider = new ComponentName(app, WidgetProvider.class);
        // Binds the id to the provider, as a home screen does when the widget is placed.
        shadowOf(manager).bindAppWidgetId(WIDGET_ID, provider);

        System.out.println("== Widget #" + WIDGET_ID + " placed; configuring it for " + name[0]);
        // The configure intent a home screen sends after placing the widget.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetSettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, configure).setup().get();
        // Phone location is switched off before the name is typed, the same order
        // LocationLookupTest's setup uses.
        TestHost.userSets(settings.findPreference(PreferenceUtils.encodeIndexedKey("phone_location_checkbox", WIDGET_ID)), false);
        TestHost.userSets(settings.findPreference(PreferenceUtils.encodeIndexedKey("location_name_text", WIDGET_ID)), name[0]);
        // With one known place the dialog asks for confirmation, and its positive button accepts
        // the place.
        AlertDialog dialog = TestHost.awaitDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + String.join(" | ", shadowOf(dialog).getItems()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // Prints this widget's stored location entries, sorted, or "nothing" when there are none.
        System.out.println("Stored: " + PreferenceUtils.getPreferences(app).getAll().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("#" + WIDGET_ID + "_location"))
                .map(Object::toString).sorted().reduce((a, b) -> a + ", " + b).orElse("nothing"));
        CheckBoxPreference phoneZone = (CheckBoxPreference) settings.findPreference(
                PreferenceUtils.encodeIndexedKey("phone_timezone_checkbox", WIDGET_ID));
        // The summary shown when the phone's zone is not used names the place's zone.
        System.out.println("Phone time zone: " + phoneZone.getSummaryOff());
        // The done menu item closes the configuration.
        shadowOf(settings).clickMenuItem(R.id.action_done);

        System.out.println("== Home screen sends the widget update");
        // The update broadcast a home screen sends, addressed to the provider with this widget's
        // id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
        // Delivers the broadcast so the provider can build the widget's views.
        shadowOf(Looper.getMainLooper()).idle();
        View widget = shadowOf(manager).getViewFor(WIDGET_ID);
        System.out.println("Widget shows: " + texts(widget));

        System.out.println("== User clicks the widget");
        widget.findViewById(R.id.widget_layout).performClick();
        // The activity the click started, or null if it started none.
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("Opens: " + (opened == null ? "nothing" : opened.getComponent().getShortClassName()));
        // A click may open the licence screen or the widget's settings; each is started and
        // reported differently.
        if (opened != null && opened.getComponent().getClassName().equals(WidgetBillingActivity.class.getName())) {
            WidgetBillingActivity billing = Robolectric.buildActivity(WidgetBillingActivity.class, opened).setup().get();
            // Waits until the licence screen hides its waiting view, so the printed texts are
            // final.
            TestHost.idleUntil(() -> billing.findViewById(R.id.screen_wait).getVisibility() == View.GONE);
            System.out.println("Licence screen: " + texts(billing.findViewById(android.R.id.content)));
        } else if (opened != null) {
            Robolectric.buildActivity(WidgetSettingsActivity.class, opened).setup();
            System.out.println("Settings opened for widget #" + opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
    }

    /** The visible, non-empty texts of a view tree, in order. */
    private static String texts(View view) {
        // Hidden subtrees add nothing; each non-empty TextView adds "[text] ", so two labels A and
        // B give "[A] [B] ".
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().length() > 0 ? "[" + ((TextView) view).getText() + "] " : "";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
