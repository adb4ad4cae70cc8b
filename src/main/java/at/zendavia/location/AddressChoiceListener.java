/*
 * Handles a tap on an item of the address choice list: stores the address at the tapped index on
 * the picker, reports it through onAddressSelected and closes the dialog.
 */
package at.zendavia.location;

import android.content.DialogInterface;
import android.location.Address;

import java.util.List;

final class AddressChoiceListener implements DialogInterface.OnClickListener {

	private AddressPickerTask picker;
	private final List<Address> addresses;
	
	AddressChoiceListener(AddressPickerTask picker, List<Address> addresses) {
		this.picker = picker;
		this.addresses = addresses;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		this.picker.address = this.addresses.get(item);
		this.picker.onAddressSelected(this.picker.getAddress());
		dialog.cancel();
	}

}
