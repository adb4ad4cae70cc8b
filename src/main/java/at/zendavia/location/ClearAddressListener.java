/*
 * Handles the cancel button of the address dialog: clears the picker's address, reports that null
 * through onAddressSelected and closes the dialog.
 */
package at.zendavia.location;

import android.content.DialogInterface;

final class ClearAddressListener implements DialogInterface.OnClickListener {

	private AddressPickerTask picker;
	
	ClearAddressListener(AddressPickerTask picker) {
		this.picker = picker;
	}

	@Override
	public final void onClick(DialogInterface dialog, int item) {
		this.picker.address = null;
		this.picker.onAddressSelected(this.picker.getAddress());
		dialog.cancel();
	}

}
