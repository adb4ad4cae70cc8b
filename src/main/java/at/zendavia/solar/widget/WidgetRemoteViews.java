package at.zendavia.solar.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import at.zendavia.billing.BillingManager;
import at.zendavia.license.License;
import at.zendavia.location.LastLocationService;
import at.zendavia.solar.DaylightSwitch;
import at.zendavia.solar.R;
import at.zendavia.solar.SunTimes;
import at.zendavia.solar.license.PremiumLicenseManager;
import at.zendavia.solar.widget.WidgetSettingsActivity.WidgetConfig;
import at.zendavia.util.TimeZones;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Remote views of an app widget showing the solar times of its configured location.
 */
@SuppressLint("ViewConstructor")
public final class WidgetRemoteViews extends RemoteViews
{
	
	private final Context context;
	private final WidgetConfig settings;
	private final TimeZone timeZone;
	private final DateFormat timeFormat;
	private final int dayOfYear;
	private final int year;
	private Double latitude = null;
	private Double longitude = null;

	/**
	 * Creates a new instance.
	 * 
	 * @param context the context
	 * @param settings the settings to apply
	 */
	public WidgetRemoteViews(Context context, WidgetConfig settings)
	{
		this(context, settings, settings.getLayout());
	}
	
	/**
	 * Creates a new instance and refreshes the UI components of this RemoteViews.
	 * 
	 * @param context the context of the receiver
	 * @param settings the settings to apply
	 * @param layoutResourceId the layout resId
	 */
	private WidgetRemoteViews(Context context, WidgetConfig settings, int layoutResourceId)
	{
		super(context.getPackageName(), layoutResourceId);
		this.context = context;
		this.settings = settings;
		timeZone = settings.getTimeZone();
		
		// Local date format based on this.timeZone
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		timeFormat.setTimeZone(timeZone);
		
		Locale locale = Locale.getDefault();
		Calendar calendar = Calendar.getInstance(timeZone, locale);
		
		// Day and year are taken in the widget's zone, so near midnight the date follows the
		// configured location rather than the phone.
		dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		year = calendar.get(Calendar.YEAR);
		
		boolean ok = true;
		PremiumLicenseManager lm = PremiumLicenseManager.getInstance();
		License.LicenseStatus status = lm.getStatus(context);
		
		switch (status)
		{
			case LICENSED:
				// Licensed builds compute times only for the years 2008 to 2027; outside that
				// range a message replaces the times.
				ok = (year >= 2008) && (year <= 2027);
				if (!ok) showMessage(context.getResources().getString(R.string.year_out_of_range, year));
			break;
			
			// Any status other than LICENSED shows the upper-cased license summary instead of
			// times.
			default:
				ok = false;
				showMessage(lm.getSummary(context, status).toUpperCase(locale));
			break;
		}
		
		if (ok)
		{
			String address;
			// Stays 0 for phone location, so no offset is shown in that case.
			int offset = 0;
			
			if (settings.usePhoneLocation())
			{
				LastLocationService.LastLocationStore store = new LastLocationService.LastLocationStore(this.context);
				address = store.getLastLocationName();
				latitude = store.getLatitude();
				longitude = store.getLongitude();
			}
			else
			{
				address = settings.getLocationName();
				latitude = settings.getLatitude();
				longitude = settings.getLongitude();

				offset = TimeZones.compareOffsets(settings.getLocationTimeZone(), TimeZone.getDefault());
			}
			
			StringBuilder sb = new StringBuilder();
			// A missing name is shown as a placeholder whenever the location is shown.
			if (settings.showLocation()) sb.append((address != null) ? address : context.getResources().getString(R.string.location_no_city_name_available));
			if ((offset != 0) && settings.showTimeOffset())
			{
				// With a name the offset goes in parentheses after it; without one it stands
				// alone.
				if (sb.length() > 0) sb.append(" (").append(TimeZones.formatOffset(offset)).append(")");
				else sb.append(TimeZones.formatOffset(offset));
			}
			
			if (sb.length() > 0) setTextAndVisibility(R.id.tc_text, sb.toString(), View.VISIBLE);
			else setViewVisibility(R.id.tc_text, View.GONE);
			
			// Without both coordinates, the message replaces the location text set above and hides
			// the time views.
			ok = ((latitude != null) && (longitude != null));
			if (!ok) showMessage(context.getResources().getString(R.string.location_unknown));
			else
			{
				// 0: start and end. 2: start, noon and end. 3, 4 and 5: range start and end, with
				// the center showing nothing, the duration or the midpoint. Any other value,
				// including 1: start, duration and end.
				switch (settings.getAppearance())
				{
					case 0:
					{
						SunTimes st = BillingManager.createSunTimes(this.year, dayOfYear, latitude, longitude, timeZone);
						setTextAndVisibility(R.id.bl_text, formatTime(st.startDate, 0), View.VISIBLE);
						setTextAndVisibility(R.id.bc_text, null, View.GONE);
						setTextAndVisibility(R.id.br_text, formatTime(st.endDate, 0), View.VISIBLE);
					}
					break;
					
					case 2:
					{
						SunTimes st = BillingManager.createSunTimes(this.year, dayOfYear, latitude, longitude, timeZone);
						setTextAndVisibility(R.id.bl_text, formatTime(st.startDate, 0), View.VISIBLE);
						setTextAndVisibility(R.id.bc_text, formatTime(st.noonDate, 0), View.VISIBLE);
						setTextAndVisibility(R.id.br_text, formatTime(st.endDate, 0), View.VISIBLE);
					}
					break;
					
					case 3:
					{
						// The daylight switch takes a Calendar in the widget's zone rather than
						// the zone itself.
						DaylightSwitch ds = BillingManager.createDaylightSwitch(this.year, dayOfYear, latitude, longitude, Calendar.getInstance(timeZone));
						setTextAndVisibility(R.id.bl_text, formatTime(ds.rangeStart, 0), View.VISIBLE);
						setTextAndVisibility(R.id.bc_text, null, View.GONE);
						// Only the range end carries the DST offset annotation.
						setTextAndVisibility(R.id.br_text, formatTime(ds.rangeEnd, ds.dstOffset), View.VISIBLE);
					}
					break;
					
					case 4:
					{
						DaylightSwitch ds = BillingManager.createDaylightSwitch(this.year, dayOfYear, latitude, longitude, Calendar.getInstance(timeZone));
						setTextAndVisibility(R.id.bl_text, formatTime(ds.rangeStart, 0), View.VISIBLE);
						setTextAndVisibility(R.id.bc_text, formatDuration(ds.rangeMillis), View.VISIBLE);
						setTextAndVisibility(R.id.br_text, formatTime(ds.rangeEnd, ds.dstOffset), View.VISIBLE);
					}
					break;
					
					case 5:
					{
						DaylightSwitch ds = BillingManager.createDaylightSwitch(this.year, dayOfYear, latitude, longitude, Calendar.getInstance(timeZone));
						setTextAndVisibility(R.id.bl_text, formatTime(ds.rangeStart, 0), View.VISIBLE);
						setTextAndVisibility(R.id.bc_text, formatTime(ds.midDate, 0), View.VISIBLE);
						setTextAndVisibility(R.id.br_text, formatTime(ds.rangeEnd, ds.dstOffset), View.VISIBLE);
					}
					break;
					
					default:
					{
						SunTimes st = BillingManager.createSunTimes(this.year, dayOfYear, latitude, longitude, timeZone);
						setTextAndVisibility(R.id.bl_text, formatTime(st.startDate, 0), View.VISIBLE);
						setTextAndVisibility(R.id.bc_text, formatDuration(st.spanMillis), View.VISIBLE);
						setTextAndVisibility(R.id.br_text, formatTime(st.endDate, 0), View.VISIBLE);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Whole days are dropped and seconds are truncated. For example, 45,900,000 ms gives "12h
	 * 45'", 90,000,000 ms (25 h) gives "1h", and anything under a minute gives an empty string.
	 */
	private static String formatDuration(long ms)
	{
		StringBuilder buffer = new StringBuilder();
		ms %= DateUtils.DAY_IN_MILLIS;
		
		long hours = ms / DateUtils.HOUR_IN_MILLIS;
		ms %= DateUtils.HOUR_IN_MILLIS;
		long minutes = ms / DateUtils.MINUTE_IN_MILLIS;
		
		if (hours > 0)
		{
			buffer.append(hours).append("h");
			if (minutes > 0) buffer.append(" ");
		}
		
		if (minutes > 0) buffer.append(minutes).append("'");
		return buffer.toString();
	}
	
	/**
	 * Gets a local time with DST based on the current time zone.
	 * 
	 * @param dt the date to format
	 * @param offset the daylight saving time offset
	 * @return the formatted time
	 */
	private String formatTime(Date dt, float offset)
	{
		StringBuilder buffer = new StringBuilder();
		// A missing date is shown as "00:00" rather than left blank.
		if (dt != null) buffer.append(timeFormat.format(dt));
		else buffer.append("00:00");
		
		// The offset is appended with its sign, so 1.0 gives " (+1)" and -0.5 gives " (-0.5)".
		// Zero adds nothing.
		if (offset > 0) buffer.append(" (+").append(trimFloat(offset)).append(")");
		else if (offset < 0) buffer.append(" (-").append(trimFloat(-offset)).append(")");
		return buffer.toString();
	}
	
	/**
	 * Configures a text view and sets a specific visibility for this object.
	 * 
	 * @param viewId the view id
	 * @param text the text to set
	 * @param visibility the visibility to set
	 */
	private void setTextAndVisibility(int viewId, CharSequence text, int visibility)
	{
		if (text == null) text = "";
		setTextViewText(viewId, text);
		setViewVisibility(viewId, visibility);
	}
	
	/**
	 * Shows a description of an error message instead of the calculated solar date and time.
	 * 
	 * @param errorMessage the message to show
	 */
	private void showMessage(String errorMessage)
	{
		// A null message leaves the views unchanged.
		if (errorMessage != null)
		{
			setTextAndVisibility(R.id.tc_text, errorMessage, View.VISIBLE);
			setViewVisibility(R.id.bl_text, View.GONE);
			setViewVisibility(R.id.bc_text, View.GONE);
			setViewVisibility(R.id.br_text, View.GONE);
		}
	}
	
	
	// =============================================================================================
	// Utility functions
	// =============================================================================================
	
	/**
	 * Converts a floating point value to a locale independent string and
	 * drops trailing zeros and a trailing decimal point.
	 * 
	 * @param f the float value to trim
	 * @return the target string
	 */
	private static String trimFloat(float f)
	{
		String s = Float.toString(f);
		
		// Trimming runs only when there is a decimal point, so digits of a whole number are never
		// cut. For example, "1.0" becomes "1" and "0.5" stays as it is.
		if (s.indexOf(".") > 0)
		{
			while (s.endsWith("0"))
				s = s.substring(0, s.length() - 1);
		
			if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
		}
		
		return s;
	}


}
