package at.zendavia.license;

import android.content.Context;

/**
 * A license whose status and texts are shown by LicenseStatusView.
 */
public interface License {

	/**
	 * PENDING shows the wait screen. NOT_LICENSED and CONFLICT show an action button, and LICENSED
	 * hides it.
	 */
	public enum LicenseStatus {
		PENDING,
		LICENSED,
		NOT_LICENSED,
		CONFLICT
	};

	/**
	 * Returns the name of this license.
	 * 
	 * @param context
	 *            The context to load translations.
	 * @return the name.
	 */
	public String getName(Context context);

	/**
	 * Returns the status of this license
	 * 
	 * @param context
	 *            The context to load the status.
	 * @return the status of this license
	 */
	public LicenseStatus getStatus(Context context);

	/**
	 * Returns the summary of this license.
	 * 
	 * @param context
	 *            The context to load translations.
	 * @param status
	 *            The status of the license.
	 * @return the summary.
	 */
	public String getSummary(Context context, LicenseStatus status);
	
	/**
	 * Returns the description of this license.
	 * 
	 * @param context
	 *            The context to load translations.
	 * @param status
	 *            The status of the license.
	 * @return the description.
	 */
	
	public String getDescription(Context context, LicenseStatus status);
	
	public String getActionText();
}
