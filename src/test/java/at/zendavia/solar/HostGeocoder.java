/*
 * A Robolectric shadow that answers Geocoder lookups from one static list of addresses, so
 * geocoding needs no network. Tests fill the list with setPlaces, built from place(), before the
 * app looks anything up; the list keeps its contents until the next setPlaces.
 */
package at.zendavia.solar;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's geocoding backend: a shadow of Geocoder that knows the places it is given. A name
 * finds the places of that locality; a position finds the nearest place.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    /**
     * Static so that each shadow instance the app creates sees the places a test set.
     */
    private static final List<Address> places = new ArrayList<>();

    public static void setPlaces(Address... addresses) {
        // Replaces the places rather than adding to them.
        places.clear();
        places.addAll(List.of(addresses));
    }

    public static Address place(String locality, String country, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setLocality(locality);
        address.setCountryName(country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        // Matches the whole locality ignoring case, after trimming the query; list order is kept
        // and at most maxResults are returned, so both Springfields come back in the order they
        // were set.
        for (Address address : places)
            if (found.size() < maxResults && address.getLocality().equalsIgnoreCase(locationName.trim()))
                found.add(address);
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (Address address : places) {
            // Fills distance[0] with the distance in metres from the asked position to this place.
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), distance);
            if (distance[0] < nearestDistance) {
                nearest = address;
                nearestDistance = distance[0];
            }
        }
        // Gives an empty list when no places are set or maxResults is below 1, otherwise exactly
        // the one nearest place.
        return nearest == null || maxResults < 1 ? new ArrayList<>() : new ArrayList<>(List.of(nearest));
    }
}
