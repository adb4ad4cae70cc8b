package at.zendavia.solar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsActivityTest {

    @Test
    public void opensBothPanesUnderTheWidgetsKeys() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WidgetSettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        ActivityController<WidgetSettingsActivity> controller =
                Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup();
        WidgetSettingsActivity activity = controller.get();

        assertNotNull(activity.findPreference("#7_phone_location_checkbox"));
        assertNotNull(activity.findPreference("#7_location_name_text"));
        assertNotNull(activity.findPreference("#7_layout_appearance_list"));
        assertNotNull(activity.findPreference("#7_layout_style_list"));
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
    }
}
