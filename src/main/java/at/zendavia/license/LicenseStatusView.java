/*
 * Shows a license's state as a summary, a description and one action button, switching between a
 * wait screen and a main screen. Every constructor inflates the same layout and starts on the wait
 * screen with the pending text. A subclass supplies the License and the upgrade and conflict
 * actions. refresh reads the status and redraws, and a button click runs the action that matches
 * the current status, then refreshes.
 */
package at.zendavia.license;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.zendavia.license.License.LicenseStatus;
import at.zendavia.solar.R;

public abstract  class LicenseStatusView extends LinearLayout implements View.OnClickListener {

	private TextView statusSummaryText;
	private TextView statusDescrText;
	private Button actionButton;
	private View waitScreen;
	private View mainScreen;
	private TextView progressText;
	
	public LicenseStatusView(Context context) {
		super(context);
		init(R.layout.license_status_view);
	}
	
	public LicenseStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.license_status_view);
	}
	
	@TargetApi(11)
	public LicenseStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(R.layout.license_status_view);
	}
	
	/**
	 * Exactly one of the wait and main screens is visible; the progress text is set even when the
	 * main screen is shown, so passing null clears it.
	 */
	private void showMessage(boolean isProgress, String message) {
		
		this.progressText.setText(message);
		this.waitScreen.setVisibility(isProgress ? View.VISIBLE : View.GONE);
		this.mainScreen.setVisibility(isProgress ? View.GONE : View.VISIBLE);
		
	}

	private void init(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the layout's children are added to this LinearLayout, and the
		// returned view is this view itself.
		View layoutView = inflater.inflate(R.layout.license_status_view, this, true);
		
		this.waitScreen = layoutView.findViewById(R.id.screen_wait);
		this.progressText = (TextView) layoutView.findViewById(R.id.progress_view_text);
		this.mainScreen = layoutView.findViewById(R.id.screen_main);
		this.statusDescrText = (TextView) layoutView.findViewById(R.id.status_descr_text);
		this.statusSummaryText = (TextView) layoutView.findViewById(R.id.status_summary_text);
		this.actionButton = (Button) layoutView.findViewById(R.id.action_button);
		this.actionButton.setOnClickListener(this);
		
		// Show pending box
		this.showMessage(true, getContext().getString(R.string.license_status_pending));
	}
	
	protected abstract boolean onUpgradeAction();
	
	protected abstract boolean onConflictAction();
	
	protected abstract License getLicense();
	
	public final void refresh() {
		
		Context context = getContext();
		Resources resources = context.getResources();
		License license = getLicense();
		// The status is read once, and the summary and description are fetched for that same
		// status so all three stay consistent.
		LicenseStatus status = license.getStatus(context);
		
		String summary = license.getSummary(context, status);
		String description = license.getDescription(context, status);
		
		switch (status) {
		case PENDING:
			// Pending keeps the wait screen and shows the summary as its progress text; the
			// summary field is still filled below.
			this.showMessage(true, summary);
			this.statusSummaryText.setTextColor(Color.BLACK);
			break;
		case LICENSED:
			// hide action button
			this.actionButton.setVisibility(View.GONE);
			this.statusSummaryText.setTextColor(resources.getColor(R.color.license_status_licensed));
			this.showMessage(false, null);
			break;
		case NOT_LICENSED:
			// show unlock now button
			this.actionButton.setVisibility(View.VISIBLE);
			this.actionButton.setText(resources.getString(R.string.license_action_upgrade));
			this.statusSummaryText.setTextColor(resources.getColor(R.color.license_status_notlicensed));
			this.showMessage(false, null);
			break;
		case CONFLICT:
			// show enter master code button
			this.actionButton.setVisibility(View.VISIBLE);
			this.actionButton.setText(resources.getString(R.string.license_action_entercode));
			this.statusSummaryText.setTextColor(resources.getColor(R.color.license_status_conflict));
			this.showMessage(false, null);
			break;
		}
		
		// Set after the switch so every status, pending included, updates both texts.
		this.statusSummaryText.setText(summary);
		this.statusDescrText.setText(description);
		
	}
	
	@Override
	public void onClick(View view) {
		// The status is read again at click time, so the action follows the license's current
		// state; clicks while licensed or pending do nothing.
		if (this.actionButton.equals(view)) {
			LicenseStatus status = getLicense().getStatus(getContext());
			switch (status) {
			case NOT_LICENSED:
				onUpgradeAction();
				this.refresh();
				break;
			case CONFLICT:
				this.onConflictAction();
				this.refresh();
				break;
			}
		}
	}

}
