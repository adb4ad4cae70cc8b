/*
 * Base configuration screen for a widget. onCreate reads the widget id from the launch intent,
 * sets the activity result at once, and finishes straight away when the id is missing. With a
 * valid id the result is OK from the start, so leaving by back or by the done item both confirm
 * the widget. Each later pause triggers a widget refresh.
 */
package at.zendavia.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import at.zendavia.preference.PreferenceActivity;
import at.zendavia.solar.R;
import at.zendavia.solar.widget.WidgetProvider;

/**
 * App widget settings activity.
 *
 */
public abstract class AppWidgetSettingsActivity extends PreferenceActivity {
    private static final String TAG = "AppWidgetSettingsAct";
    /**
     * Saved app widget identifier.
     */
    private int widgetId;
    /**
     * Activity result state code.
     */
    private int resultCode;
    /**
     * Activity result state intent.
     */
    private Intent resultIntent;

    /**
     * Returns the value set in onCreate; before that it is 0.
     */
    public final int getAppWidgetId() {
        return widgetId;
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final Intent getResultIntent() {
        return resultIntent;
    }

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // find app widget id
        final Intent intent = getIntent();
        // A launch without the extra yields INVALID_APPWIDGET_ID.
        widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        resultIntent = new Intent();
        // The result always carries the id, even the invalid one.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // The early return keeps the cancelled result from being overwritten with OK.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish without valid widget id
            resultCode = RESULT_CANCELED;
            setResult(RESULT_CANCELED, resultIntent);
            finish();
            return;
        }

        // report success for a valid widget id
        resultCode = RESULT_OK;
        // Setting OK now means the user needs no explicit save step for the widget to be kept.
        setResult(RESULT_OK, resultIntent);
    }

    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        final int itemId = item.getItemId();
        return switch (itemId) {
            // Finishing is enough because the result was already set in onCreate.
            case R.id.action_done -> {
                finish();
                yield true;
            }
            // False leaves unknown items to other handlers.
            default -> false;
        };
    }

    @Override
    protected void onPause () {
        super.onPause();

        // onPause also runs when the screen only goes to the background, so the widget can be
        // refreshed more than once per session; a cancelled launch never refreshes.
        if (resultCode == RESULT_OK) {
            // update widget
            Log.i(TAG, String.format("Exit settings activity, update app widget %s", widgetId));
            WidgetProvider.WidgetUpdater.refreshWidget(this, widgetId);
        }
    }
}
