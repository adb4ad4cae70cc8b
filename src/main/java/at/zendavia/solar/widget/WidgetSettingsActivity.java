/*
 * Settings screen for one app widget, identified by getAppWidgetId(). It builds the location and
 * appearance preferences, either in one pane through setupPanes or as two header fragments. A
 * changed location name runs LocationLookupTask and TimezoneLookupTask, and the phone-timezone
 * checkbox's summary is kept current. Preferences live under keys indexed by the widget id, and
 * WidgetConfig reads them back with defaults. While started, the activity binds WidgetService and
 * asks it to publish on pause; finish either marks the configuration done and redraws the widget,
 * or drops the widget's indexed keys.
 */
package at.zendavia.solar.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import at.zendavia.appwidget.AppWidgetSettingsActivity;
import at.zendavia.billing.BillingManager;
import at.zendavia.preference.CheckBoxPreference;
import at.zendavia.preference.EditTextPreference;
import at.zendavia.preference.PreferenceUtils;
import at.zendavia.preference.PreferenceUtils.ValueType;
import at.zendavia.service.ServiceBinding;
import at.zendavia.solar.R;
import at.zendavia.util.TimeZones;

import java.util.List;
import java.util.TimeZone;

public class WidgetSettingsActivity extends AppWidgetSettingsActivity
{
	/**
	 * Returns true if it bound the checkbox, false if this checkbox was already bound. Both
	 * setupPanes and LocationPreferenceFragment call this; a location fragment that is opened again
	 * brings new preferences, which are bound in place of the old ones.
	 */
	protected final boolean bindCheckboxPreference(Preference targetPref, Preference dependPref)
	{
		boolean alreadyBound = phoneTimezoneCheckbox == targetPref;
		if (!alreadyBound)
		{
			phoneTimezoneCheckbox = (CheckBoxPreference) targetPref;
			phoneTimezoneCheckbox.setDependencyAndNotify(dependPref.getKey(), true);
			
			// The listener goes on the phone-location preference, not on the checkbox, so a change
			// there is copied onto the checkbox.
			dependPref.setOnPreferenceChangeListener(new PhoneTimezoneChangeListener(this));
			// The summary is built at once, so the checkbox shows the location and offset before
			// any change.
			updateSummary();
		}
		
		return !alreadyBound;
	}
	
	@Override
	public void finish()
	{
		// Guards against a second call while the activity is already finishing, so the flag write,
		// widget update and key removal each run once.
		if (!isFinishing())
		{
			int resultCode = getResultCode();
			Intent resultIntent = getResultIntent();
			
			// The exit counts as valid only when a result other than cancel was set and
			// getResultIntent returned an intent.
			boolean ok = ((resultCode != RESULT_CANCELED) && (resultIntent != null));
			
			if (ok)
			{
				try
				{
					SharedPreferences.Editor prefsEditor = PreferenceUtils.getPreferences(this).edit();
					// WidgetConfig.isValid reads this flag and defaults to false, so a widget that
					// never got past this point counts as not configured.
					prefsEditor.putBoolean(PreferenceUtils.encodeIndexedKey("finish_configuration", getAppWidgetId()), true);
					prefsEditor.commit();
					
					// Redraws the widget at once with the settings just saved.
					WidgetProvider.WidgetUpdater.updateWidget(this, null, getAppWidgetId());
				}
				catch (Exception e) { }
				
				Log.i("WidgetSettingsActivity", String.format("Exit app widget settings #%s (valid: %s)", getAppWidgetId(), ok));
			}
			else
			{
				Log.w("WidgetSettingsActivity", String.format("Exit app widget settings #%s (valid: %s)", getAppWidgetId(), ok));
				// A cancelled or resultless exit discards the preferences saved under this
				// widget's id; the log prints the value that removeKeysWithIndex returns.
				Log.i("WidgetSettingsActivity", String.format("Drop %s app widget #%s preferences", PreferenceUtils.removeKeysWithIndex(this, getAppWidgetId()), getAppWidgetId()));
			}
			
			// super.finish sits inside the guard, so a repeated call does nothing.
			super.finish();
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected final void addHeaders(List<Header> target) { loadHeadersFromResource(R.xml.widget_pref_headers, target); }
	
	/**
	 * Builds the checkbox's off-state summary from the stored location name and the offset of the
	 * location's zone against the phone's zone. With a name and a nonzero offset, the text is the
	 * off description followed by " (", the name, a space, the formatted offset and ")". With
	 * neither, only the off description remains. The on summary is not touched.
	 */
	protected final void updateSummary()
	{
		// Null until bindCheckboxPreference has run, so calls made before binding do nothing.
		if (phoneTimezoneCheckbox != null)
		{
			StringBuilder sb = new StringBuilder();
			
			String locationName = getSettings().getLocationName();
			if (locationName != null) sb.append(locationName);
			
			// When compareOffsets returns 0, no offset text is added.
			int offset = TimeZones.compareOffsets(getSettings().getLocationTimeZone(), TimeZone.getDefault());
			if (offset != 0)
			{
				if (sb.length() > 0) sb.append(" ");
				sb.append(TimeZones.formatOffset(offset));
			}
			
			if (sb.length() > 0)
			{
				// The parentheses are added only around a non-empty detail, so an empty one leaves
				// no bare "()".
				sb.insert(0, " (");
				sb.append(")");
			}
			else sb.setLength(0);
			
			sb.insert(0, getString(R.string.pref_descr_phone_timezone_off));
			phoneTimezoneCheckbox.setSummaryOff(sb.toString());
		}
	}
	
	/**
	 * Single-screen setup: it adds the location and appearance preferences to one screen, with a
	 * category heading between them, and repeats the per-widget indexing and listener binding that
	 * the two fragments do.
	 */
	@Override
	protected final void setupPanes()
	{
		int appWidgetId = getAppWidgetId();
		
		// Location pane
		
		addPreferencesFromResource(R.xml.widget_pref_location);
		
		// Each preference is tied to this widget's id, which matches the indexed keys that
		// WidgetConfig and onSharedPreferenceChanged use.
		Preference usePhoneLocationPref = PreferenceUtils.setPreferenceIndex(findPreference("phone_location_checkbox"), appWidgetId);
		Preference timeZonePhonePref = PreferenceUtils.setPreferenceIndex(findPreference("phone_timezone_checkbox"), appWidgetId);
		bindCheckboxPreference(timeZonePhonePref, usePhoneLocationPref);
		
		Preference locationNamePref = PreferenceUtils.setPreferenceIndex(findPreference("location_name_text"), appWidgetId);
		((EditTextPreference) locationNamePref).setDependencyKey(usePhoneLocationPref.getKey());
		PreferenceUtils.bindChangeListener(locationNamePref);
		
		// Appearance pane
		
		PreferenceCategory appearanceCategory = new PreferenceCategory(this);
		appearanceCategory.setTitle(R.string.pref_header_appearance_and_style);
		// The category is added before the appearance resource, so that resource's preferences
		// follow the heading.
		getPreferenceScreen().addPreference(appearanceCategory);
		
		addPreferencesFromResource(R.xml.widget_pref_appearance);
		
		PreferenceUtils.setPreferenceIndex(findPreference("show_location_checkbox"), appWidgetId);
		PreferenceUtils.setPreferenceIndex(findPreference("show_time_offset_checkbox"), appWidgetId);
		
		Preference appearancePref = PreferenceUtils.setPreferenceIndex(findPreference("layout_appearance_list"), appWidgetId);
		PreferenceUtils.bindChangeListener(appearancePref);
		
		Preference stylePref = PreferenceUtils.setPreferenceIndex(findPreference("layout_style_list"), appWidgetId);
		PreferenceUtils.bindChangeListener(stylePref);
	}
	
	@Override
	protected void onPause()
	{
		// The binding exists only after onStart and the service may not be connected yet, so both
		// are checked before asking it to publish.
		if (serviceBinding != null)
		{
			WidgetService service = (WidgetService) serviceBinding.getService();
			if (service != null) service.tryPublish(false);
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// At most one toast is shown: a combined message when both permissions are missing,
		// otherwise one that names the single missing permission.
		boolean hasNetPerm = BillingManager.hasNetworkPermissions(this);
		boolean hasLocatingPerm = BillingManager.hasLocationPermission(this);
		
		if (!hasNetPerm && !hasLocatingPerm)
			Toast.makeText(this, R.string.no_network_and_locating_permissions, Toast.LENGTH_LONG).show();
		
		else if (!hasNetPerm)
			Toast.makeText(this, R.string.no_network_permission, Toast.LENGTH_LONG).show();
		
		else if (!hasLocatingPerm)
			Toast.makeText(this, R.string.no_locating_permission, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, String key)
	{
		// The widget-id index is stripped so that the bare preference name can be compared.
		String bareKey = PreferenceUtils.stripIndexPrefix(key);
		
		if ("location_name_text".equals(bareKey))
		{
			// The four keys are rebuilt from this activity's widget id rather than taken from the
			// incoming key.
			int appWidgetId = getAppWidgetId();
			
			final String addressKey = PreferenceUtils.encodeIndexedKey("location_name_text", appWidgetId);
			final String timezoneKey = PreferenceUtils.encodeIndexedKey("location_timezone_id", appWidgetId);
			final String latitudeKey = PreferenceUtils.encodeIndexedKey("location_latitude", appWidgetId);
			final String longitudeKey = PreferenceUtils.encodeIndexedKey("location_longitude", appWidgetId);
			
			String address = prefs.getString(key, "");
			// An empty name clears the name, coordinates and zone together; showLocationResult
			// with a null address then shows the request for a valid value.
			if (address.isEmpty())
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(addressKey);
				editor.remove(timezoneKey);
				editor.remove(latitudeKey);
				editor.remove(longitudeKey);
				editor.commit();
				
				showLocationResult(null, false, false);
			}
			else
			{
				// The typed address is both the last constructor argument and the search input;
				// the task clears and rewrites the coordinates and zone when the search returns.
				LocationLookupTask task = new LocationLookupTask(this, this, getString(R.string.location_search_address),
																prefs, timezoneKey, latitudeKey, longitudeKey, address);
				task.execute(new String[] { address });
			}
		}
	}
	
	/**
	 * A null or empty address asks for a valid value. Otherwise the toast reports whether the
	 * address, and then its coordinates and time zone, were found. The summary is refreshed in
	 * every case.
	 */
	final void showLocationResult(String address, boolean addressResolved, boolean coordinatesResolved)
	{
		// For example, an address found without a position, (true, false), shows the
		// position-not-found toast.
		if ((address != null) && !address.isEmpty())
		{
			if (!addressResolved) Toast.makeText(this, R.string.location_address_not_found, Toast.LENGTH_LONG).show();
			else
			{
				if (!coordinatesResolved) Toast.makeText(this, R.string.location_position_not_found, Toast.LENGTH_LONG).show();
				else Toast.makeText(this, R.string.pref_location_updated_msg, Toast.LENGTH_SHORT).show();
			}
		}
		else Toast.makeText(this, R.string.to_demand_valid_value, Toast.LENGTH_SHORT).show();
		
		updateSummary();
	}
	
	@Override
	protected void onStart()
	{
		// The binding is created once and reused across restarts, and it is bound before
		// super.onStart.
		if (serviceBinding == null) serviceBinding = new ServiceBinding(WidgetService.class, getApplicationContext());
		serviceBinding.bind(false);
		
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Unbound on each stop, so the service is held only while the activity is started.
		if (serviceBinding != null) serviceBinding.unbind();
	}
	
	/**
	 * Cached by getSettings on first use. WidgetConfig keeps only the context and id and reads
	 * preferences on every call, so the cached object never holds stale values.
	 */
	private WidgetConfig settings;
	/**
	 * Package-visible because PhoneTimezoneChangeListener reads and sets it;
	 * bindCheckboxPreference replaces it.
	 */
	CheckBoxPreference phoneTimezoneCheckbox;
	/**
	 * Created in onStart and used by onPause to reach WidgetService.
	 */
	private ServiceBinding serviceBinding;
	
	private WidgetConfig getSettings()
	{
		if (settings == null) settings = new WidgetConfig(this, getAppWidgetId());
		return settings;
	}
	
	// =============================================================================================
	// Preference fragments
	// =============================================================================================
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class LocationPreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// The host must be a WidgetSettingsActivity, or the cast fails.
			WidgetSettingsActivity activity = (WidgetSettingsActivity) getActivity();
			final int appWidgetId = activity.getAppWidgetId();
			
			// Same steps as the location half of setupPanes, for the header-based layout.
			addPreferencesFromResource(R.xml.widget_pref_location);
			
			Preference usePhoneLocationPref = PreferenceUtils.setPreferenceIndex(findPreference("phone_location_checkbox"), appWidgetId);
			Preference timeZonePhonePref = PreferenceUtils.setPreferenceIndex(findPreference("phone_timezone_checkbox"), appWidgetId);
			activity.bindCheckboxPreference(timeZonePhonePref, usePhoneLocationPref);
			
			Preference locationNamePref = PreferenceUtils.setPreferenceIndex(findPreference("location_name_text"), appWidgetId);
			((EditTextPreference) locationNamePref).setDependencyKey(usePhoneLocationPref.getKey());
			PreferenceUtils.bindChangeListener(locationNamePref);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AppearancePreferenceFragment extends PreferenceFragment
	{		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			WidgetSettingsActivity activity = (WidgetSettingsActivity) getActivity();
			int appWidgetId = activity.getAppWidgetId();
			
			// Same steps as the appearance half of setupPanes, without the category heading.
			addPreferencesFromResource(R.xml.widget_pref_appearance);
			
			PreferenceUtils.setPreferenceIndex(findPreference("show_location_checkbox"), appWidgetId);
			PreferenceUtils.setPreferenceIndex(findPreference("show_time_offset_checkbox"), appWidgetId);
			
			Preference pref = PreferenceUtils.setPreferenceIndex(findPreference("layout_appearance_list"), appWidgetId);
			PreferenceUtils.bindChangeListener(pref);
			
			pref = PreferenceUtils.setPreferenceIndex(findPreference("layout_style_list"), appWidgetId);
			PreferenceUtils.bindChangeListener(pref);
		}
	}
	
	// =============================================================================================
	// WidgetSettingsActivity.WidgetConfig
	// =============================================================================================
	
	public static final class WidgetConfig
	{
		/**
		 * Each getter reads one per-widget preference on every call, building its key from a bare
		 * name and this id; nothing is cached here.
		 */
		private final Context context;
		private final int appWidgetId;
		
		public WidgetConfig(Context context, int appWidgetId)
		{
			this.context = context;
			this.appWidgetId = appWidgetId;
		}
		
		public final boolean showTimeOffset()
		{
			String key = PreferenceUtils.encodeIndexedKey("show_time_offset_checkbox", appWidgetId);
			// Defaults to true, so the offset is shown unless it is turned off.
			return (Boolean) PreferenceUtils.getTypedValue(context, key, ValueType.BOOLEAN, true);
		}
		
		public final boolean showLocation()
		{
			String key = PreferenceUtils.encodeIndexedKey("show_location_checkbox", appWidgetId);
			return (Boolean) PreferenceUtils.getTypedValue(context, key, ValueType.BOOLEAN, true);
		}
		
		public final int getAppearance()
		{
			String key = PreferenceUtils.encodeIndexedKey("layout_appearance_list", appWidgetId);
			// The default 1 matches no case in WidgetRemoteViews' switch, so it takes the default
			// branch: rise time, span as a duration, then set time.
			return (Integer) PreferenceUtils.getTypedValue(context, key, ValueType.INT, 1);
		}
		
		public final Double getLatitude()
		{
			String key = PreferenceUtils.encodeIndexedKey("location_latitude", appWidgetId);
			// Null until a search stores coordinates; when the phone location is not used,
			// WidgetRemoteViews then shows the location-unknown message.
			return (Double) PreferenceUtils.getTypedValue(context, key, ValueType.DOUBLE, null);
		}
		
		public final Double getLongitude()
		{
			String key = PreferenceUtils.encodeIndexedKey("location_longitude", appWidgetId);
			return (Double) PreferenceUtils.getTypedValue(context, key, ValueType.DOUBLE, null);
		}
		
		public final String getLocationName()
		{
			String key = PreferenceUtils.encodeIndexedKey("location_name_text", appWidgetId);
			return (String) PreferenceUtils.getTypedValue(context, key, ValueType.String, null);
		}
		
		public final TimeZone getTimeZone()
		{
			String key = PreferenceUtils.encodeIndexedKey("phone_timezone_checkbox", appWidgetId);
			// The phone-timezone checkbox defaults to false, so the location's zone is used unless
			// the box is checked.
			return ((Boolean) PreferenceUtils.getTypedValue(context, key, ValueType.BOOLEAN, false)) ? TimeZone.getDefault() : getLocationTimeZone();
		}
		
		public final TimeZone getLocationTimeZone()
		{
			String key = PreferenceUtils.encodeIndexedKey("location_timezone_id", appWidgetId);
			String tzStr = (String) PreferenceUtils.getTypedValue(context, key, ValueType.String, null);
			// TimeZone.getDefault() is passed as the fallback for the stored id, which may be
			// absent.
			return TimeZones.findTimeZone(tzStr, TimeZone.getDefault());
		}
		
		public final boolean usePhoneLocation()
		{
			String key = PreferenceUtils.encodeIndexedKey("phone_location_checkbox", appWidgetId);
			// Defaults to true, so a new widget follows the phone's location until the box is
			// cleared.
			return (Boolean) PreferenceUtils.getTypedValue(context, key, ValueType.BOOLEAN, true);
		}
		
		/**
		 * Specifies whether this settings field is valid.
		 * Once the widget settings activity has been closed successfully,
		 * {@code finish_configuration} is set to {@code true}. This way
		 * it can be used to determine whether actual settings have been
		 * performed.
		 * 
		 * @return	{@code true} if the settings activity finished properly
		 * 			{@code false} otherwise
		 */
		public final boolean isValid()
		{
			String key = PreferenceUtils.encodeIndexedKey("finish_configuration", appWidgetId);
			return (Boolean) PreferenceUtils.getTypedValue(context, key, ValueType.BOOLEAN, false);
		}
		
		public final int getLayout()
		{
			String key = PreferenceUtils.encodeIndexedKey("layout_style_list", appWidgetId);
			int resId;
			// A stored style of 1 to 3 picks its layout; 0 and any other value fall back to
			// widget_layout_0.
			switch ((Integer) PreferenceUtils.getTypedValue(context, key, ValueType.INT, 0))
			{
				case 1: resId = R.layout.widget_layout_1; break;
				case 2: resId = R.layout.widget_layout_2; break;
				case 3: resId = R.layout.widget_layout_3; break;
				default: resId = R.layout.widget_layout_0;
			}
			return resId;
		}
	}
}
