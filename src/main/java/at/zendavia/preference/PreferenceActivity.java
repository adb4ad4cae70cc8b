/*
 * Settings screen base that adapts its layout to the device. On phones headers are skipped and the
 * subclass builds its panes after creation; elsewhere headers come from addHeaders, with two panes
 * only on large screens. The activity listens for shared preference changes only between onResume
 * and onPause.
 */
package at.zendavia.preference;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import at.zendavia.billing.BillingManager;

import java.util.List;

public abstract class PreferenceActivity extends android.preference.PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Called only when the device is not a phone.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected abstract void addHeaders(List<Header> target);

    /**
     * Called only on phones, after onPostCreate of the base class.
     */
    protected abstract void setupPanes();

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List target)
    {
        if (!BillingManager.isPhone(this))
        {
            addHeaders(target);
        }
    }

    @Override
    public boolean onIsMultiPane()
    {
        // Two panes need a large screen that is also not a phone; a phone always gets a single
        // pane.
        return BillingManager.isLargeScreen(this) && !BillingManager.isPhone(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregister shared preferences listener
        PreferenceUtils.getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (BillingManager.isPhone(this))
        {
            setupPanes();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Register shared preferences listener
        PreferenceUtils.getPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }
}
