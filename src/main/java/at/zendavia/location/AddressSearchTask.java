/*
 * Resolves free-text place names to addresses on a background thread and then offers the matches
 * for choice. doInBackground hands the strings to geocodeAddress, which picks the search text,
 * asks the platform Geocoder for up to five matches and stores them in addresses. It also takes
 * the first match as the inherited address. onPostExecute then passes the returned text to the
 * base class and shows the stored list. A progress dialog reaches the base class only when a
 * non-empty progress text was given.
 */
package at.zendavia.location;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.util.Log;

import at.zendavia.billing.BillingManager;

import java.io.IOException;
import java.util.List;

public abstract class AddressSearchTask extends AddressPickerTask
{
   /**
    * Matches of the last search; null when the lookup threw, and read again in onPostExecute.
    */
   private List<Address> addresses;
   private ProgressDialog progressDialog;

    /**
     * With a null or empty progressText no dialog is built, so createProgressDialog returns null.
     */
    public AddressSearchTask(Context context, String progressText)
    {
        super(context);

        if ((progressText != null) && (!progressText.isEmpty()))
        {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setMessage(progressText);
        }
    }

    private String geocodeAddress(String... addresses)
    {
        String searchName = BillingManager.firstNonEmpty(true, true, addresses);
        String errMsg = null;

        // Both results are cleared first so a failed or empty search never leaves the previous
        // match behind.
        this.addresses = null;
        this.address = null;

        try
        {
            this.addresses = getGeocoder().getFromLocationName(searchName, 5);
        }
        catch(IOException e)
        {
            Log.e("SearchAddressTask", "IO Exception in getFromLocationName()");
            e.printStackTrace();

            errMsg = "IO Exception trying to get address by name";
        }
        catch(IllegalArgumentException iae)
        {
            errMsg = String.format("Illegal arguments (%s) passed to address service", searchName);
            Log.e("SearchAddressTask", errMsg);
            iae.printStackTrace();
        }

        int numberOfAddress = (this.addresses != null) ? this.addresses.size() : 0;

        if (numberOfAddress > 0)
        {
            // At least one address found, take first as result
            this.address = this.addresses.get(0);
        }

        // An error message takes the place of the address text; with no match the text comes from
        // getAddressText after address was cleared.
        return (errMsg != null) ? errMsg : getAddressText();
    }

    @Override
    protected Object doInBackground(Object... addresses)
    {
        // The varargs array must be a String array at runtime for this cast to succeed.
        return geocodeAddress((String[]) addresses);
    }

    @Override
    protected final ProgressDialog createProgressDialog()
    {
        return (this.progressDialog);
    }

    @Override
    protected void onPostExecute(Object addressText)
    {
        super.onPostExecute((String) addressText);

        // The list may be null or empty here when the search failed or found nothing.
        showAddressChoices(this.addresses);
    }
}
