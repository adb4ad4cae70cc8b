/*
 * Lets a subclass turn a list of geocoded addresses into one chosen address. For an empty list,
 * showAddressChoices reports no address at once. Otherwise it shows a dialog whose listeners write
 * the address field and call onAddressSelected. The geocoder is created on first use with the
 * default locale.
 */
package at.zendavia.location;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import at.zendavia.solar.R;
import at.zendavia.util.ProgressTask;

import java.util.List;
import java.util.Locale;

public abstract class AddressPickerTask extends ProgressTask {

	private Geocoder geocoder;

	protected Address address;

	public AddressPickerTask(Context context) {
		super(context);
	}

	private String formatAddress(Address address) {
		if (address != null) {
			return String.format("%s, %s", address.getLocality(), address.getCountryName()); // For example: Wien, Austria
		} else {
			// A null address yields the localized no-address text, so getAddressText needs no null
			// check.
			return getContext().getResources().getString(R.string.location_no_address_found);
		}
	}

	public abstract void onAddressSelected(Address address);
	
	protected final void showAddressChoices(final List<Address> addresses) {
		if (addresses == null || addresses.size() == 0) {
			this.address = null;
			onAddressSelected(this.address);
		} else {
			CharSequence[] addressItems = new CharSequence[addresses.size()];
			// Item i of the dialog is address i, the index the choice listener uses to pick the
			// address.
			for (int i = addresses.size() - 1; i >= 0; i--) {
				addressItems[i] = formatAddress(addresses.get(i));
			}
			// Prompt the user 
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
			builder.setSingleChoiceItems(addressItems, 0, new AddressChoiceListener(this, addresses));
			builder.setNegativeButton(android.R.string.cancel, new ClearAddressListener(this));
			// With a single result the address is preset, so the confirm button reports it without
			// a tap on the item.
			if (addresses.size() == 1) {
				this.address = addresses.get(0);
				builder.setTitle(R.string.result);
				builder.setPositiveButton(R.string.confirm, new ConfirmAddressListener(this));
			} else {
				builder.setTitle(R.string.which_one);
			}
			builder.show();
		}
	}

	public final Geocoder getGeocoder() {
		if (this.geocoder == null) {
			this.geocoder = new Geocoder(this.getContext(), Locale.getDefault());
		}
		return this.geocoder;
	}

	public final Address getAddress() {
		return address;
	}

	public final String getAddressText() {
		return formatAddress(this.address);
	}

}
