package de.talveren.oya;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's geocoder: it resolves the addresses that a test makes known, and nothing else. */
@Implements(Geocoder.class)
public class Geocoding {

    /**
     * Static so the test's calls and the app's geocoder share it; forget clears it before each
     * test.
     */
    private static final HashMap<String, Address> known = new HashMap<>();

    /** Whether the app asked on the main thread, where a geocoder that waits on the network freezes the screen. */
    static volatile boolean askedOnMainThread;

    static void know(String address, double latitude, double longitude) {
        Address position = new Address(Locale.GERMANY);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        known.put(address, position);
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder, so the app goes on to ask it.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // The |= keeps one main-thread call recorded until forget, even if later calls run
        // elsewhere.
        askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
        List<Address> found = new ArrayList<>();
        // An unknown name gives an empty list, not an exception, which the app reports as
        // unresolvable.
        if (known.containsKey(locationName)) {
            found.add(known.get(locationName));
        }
        return found;
    }

    static void forget() {
        known.clear();
        askedOnMainThread = false;
    }
}
