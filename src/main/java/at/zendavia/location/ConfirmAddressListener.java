/*
 * Reports the picker's current address, the one preset for a single result, through
 * onAddressSelected and closes the dialog without changing it.
 */
package at.zendavia.location;

import android.content.DialogInterface;

final class ConfirmAddressListener implements DialogInterface.OnClickListener {

	private AddressPickerTask picker;
	
	ConfirmAddressListener(AddressPickerTask picker) {
		this.picker = picker;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		this.picker.onAddressSelected(this.picker.getAddress());
		dialog.cancel();
	}

}
