/*
 * Tests the map screens: the detail map with its destination and device markers and its route
 * button, the radial search map, and the distance search of a list by typed address or by GPS.
 * Helpers reach each screen the way a user does, grant location permission, move the simulated
 * device, or turn its providers off. route installs a maps app so that the route intent can be
 * read. Addresses resolve only when a test registers them with Geocoding.know.
 */
package de.talveren.oya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class MapTest extends AppTest {

    static GoogleMap map(android.app.Activity screen) {
        // getMap returns the GoogleMap of the fragment declared under the id map in the screen's
        // layout.
        return ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The map of a detail page, once the geocoder has answered and the marker is set. */
    static GoogleMap placed(AnotherViewController detail) throws Exception {
        // The marker is set only after the geocoder has answered on a background thread, so the
        // map is read again after the wait.
        waitFor(() -> !map(detail).getMarkers().isEmpty());
        return map(detail);
    }

    static MapDetailViewController mapDetail() throws Exception {
        AnotherViewController detail = PlacesTest.detail("Museen", "Autosammlung Stuttgart");
        // A click at the marker's own position opens MapDetailViewController; next checks that
        // this is the screen started.
        placed(detail).performMapClick(map(detail).getMarkers().get(0).getPosition());
        return next(detail, MapDetailViewController.class);
    }

    static void grantLocation() {
        // Grants both fine and coarse location; without them the detail map reports the missing
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Stamping the current time makes this a recent fix.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    static void gpsOff() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turns off both the GPS and the network provider, the state in which the screens report
        // that GPS is off.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @Test
    public void mapDetailShowsDestinationAndPositionAndOpensTheRoute() throws Exception {
        grantLocation();
        MapDetailViewController mapDetail = mapDetail();
        GoogleMap map = map(mapDetail);
        assertEquals("Autosammlung Stuttgart", map.getMarkers().get(0).getTitle());

        moveTo(52.52, 13.4);
        // The device marker is added second, after the destination marker.
        waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("You", map.getMarkers().get(1).getTitle());
        LatLngBounds camera = map.getCamera().bounds;
        // The camera bounds span both markers: the southwest latitude is the destination's
        // 48.7784, and the northeast longitude is the device's 13.4.
        assertEquals(48.7784, camera.southwest.latitude, 1e-9);
        assertEquals(13.4, camera.northeast.longitude, 1e-9);

        mapDetail.findViewById(R.id.btnRouteBerechnen).performClick();
        // With no maps app installed, the button shows a dialog instead of starting an activity.
        assertEquals("Keine Google Map App gefunden.", dialogMessage());
        // The route URL carries the device position as saddr and the destination as daddr.
        assertEquals("http://maps.google.com/maps?saddr=52.52,13.4&daddr=48.7784,9.18", route(mapDetail));
    }

    /** The route that the button hands to the Google Maps app, installed now. */
    static String route(MapDetailViewController mapDetail) throws Exception {
        // Registers an activity under the Google Maps package with an http VIEW filter so the
        // button's intent resolves to it. It then returns the data URL of the started intent.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter route = new IntentFilter(Intent.ACTION_VIEW);
        route.addCategory(Intent.CATEGORY_DEFAULT);
        route.addDataScheme("http");
        shadowOf(mapDetail.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(mapDetail.getPackageManager()).addIntentFilterForActivity(maps, route);
        mapDetail.findViewById(R.id.btnRouteBerechnen).performClick();
        return shadowOf(mapDetail).getNextStartedActivity().getDataString();
    }

    @Test
    public void mapDetailWithoutAPositionSaysWhyAndTheRouteStartsWhereTheMapsAppFindsTheUser() throws Exception {
        MapDetailViewController noPermission = mapDetail();
        assertTrue(dialogMessage().startsWith("OYA hat noch keine Berechtigung um deine Position abzurufen."));
        // Without permission no saddr is sent, so the maps app decides where the route starts.
        assertEquals("http://maps.google.com/maps?daddr=48.7784,9.18", route(noPermission));
        grantLocation();
        gpsOff();
        mapDetail();
        assertEquals("GPS ist deaktiviert oder nicht verfügbar.", dialogMessage());

        // GPS on, but neither a fix nor a last known position: after two seconds no position is handed over
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapDetailViewController noFix = mapDetail();
        // Waits 2.5 seconds, past the two-second limit, so the checks see the state after the
        // handover.
        long handedOver = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > handedOver);
        // Only the destination marker is there, and the route again has no saddr.
        assertEquals(1, map(noFix).getMarkers().size());
        assertEquals("http://maps.google.com/maps?daddr=48.7784,9.18", route(noFix));
    }

    static RadialSearchViewController searchMap() {
        HashMap<String, String> info = new HashMap<>();
        info.put("navTitle", "Umgebungssuche");
        return start(RadialSearchViewController.class, new Intent().putExtra("inheritedInfo", info));
    }

    @Test
    public void searchMapAfterARestartGoesBackAndMarkersSetAgainReplaceTheFormerOnes() throws Exception {
        // a restarted app has lost the list's entries
        assertTrue(searchMap().isFinishing());

        ((TempStoreSingleton) RuntimeEnvironment.getApplication()).setEntries(new ArrayList<>());
        // With entries stored in the application, even an empty list, the screen stays open.
        RadialSearchViewController radial = searchMap();
        MapFragmentController markers = new MapFragmentController((MapFragment) radial.getFragmentManager().findFragmentById(R.id.map));
        // Two markers, then one: the second setMarkers call must leave only its own marker on the
        // map.
        markers.setMarkers(new ArrayList<>(List.of(new MarkerOptions().position(new LatLng(1, 1)), new MarkerOptions().position(new LatLng(2, 2)))));
        markers.setMarkers(new ArrayList<>(List.of(new MarkerOptions().position(new LatLng(3, 3)))));
        assertEquals(1, map(radial).getMarkers().size());
        assertEquals(3, map(radial).getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    static AlertDialog searchDialog(ListViewController list) throws Exception {
        // rows waits until the list is loaded, so the search button acts on loaded rows.
        rows(list.getListView());
        list.findViewById(R.id.btnRadialSearch).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void searchAddress(ListViewController list, String address) throws Exception {
        AlertDialog dialog = searchDialog(list);
        ((EditText) dialog.findViewById(R.id.address)).setText(address);
        // Clicking the button starts the lookup; the wait below ends once the searching message is
        // replaced or closed.
        click(dialog.getWindow().getDecorView(), "Adresse verwenden");
        // the geocoder answers on a background thread
        waitFor(() -> !(dialogMessage().equals("Adresse wird gesucht...") && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    }

    @Test
    public void distanceSearchByAddressRejectsWhatItCannotResolve() throws Exception {
        ListViewController list = category("Werkstätten");
        // Three failures in turn: "abc" fails the address check, an unregistered address resolves
        // to nothing, and a null active network gives the connection message.
        searchAddress(list, "abc");
        assertEquals("Bitte gültige Adresse eingeben.", dialogMessage());
        searchAddress(list, "Nirgendwo 1");
        assertEquals("Adresse kann von Google nicht aufgelöst werden.", dialogMessage());
        shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        searchAddress(list, "Berlin Mitte");
        assertTrue(dialogMessage().startsWith("OYA kann keine Verbindung mit Google herstellen."));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void distanceSearchByAddressSortsTheRowsAndShowsThemOnTheMap() throws Exception {
        // Registers the address so the geocoder resolves it to this point.
        Geocoding.know("Berlin Mitte", 52.52, 13.4);
        ListViewController list = category("Werkstätten");
        searchAddress(list, "Berlin Mitte");
        // Rows sort by distance from the resolved point. A row with no distance shows "Entfernung
        // Unbekannt" and comes last.
        assertEquals("Karosseriebau Berlin|10115, Berlin|1,30 KM|\n"
                + "Werkstatt Hinterhof|70173, Stuttgart|510,80 KM|\n"
                + "Lackiererei Hinterhof|70173, Stuttgart|510,80 KM|\n"
                + "Motorenservice Wien|1010, Wien|Entfernung Unbekannt|\n", rows(list.getListView()));

        click(list.findViewById(R.id.btnRadialSearch), "Zur Kartenansicht");
        RadialSearchViewController radial = next(list, RadialSearchViewController.class);
        GoogleMap map = map(radial);
        // The list has four rows but the map has three markers. The marker at index 1 stands for
        // two rows, so its dialog holds one button for each.
        assertEquals(3, map.getMarkers().size());
        map.performMarkerClick(map.getMarkers().get(1));
        AlertDialog spot = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout buttons = spot.findViewById(R.id.linearLayout);
        assertEquals(2, buttons.getChildCount());
        click(buttons, "Lackiererei Hinterhof");
        AnotherViewController detail = next(radial, AnotherViewController.class);
        // The detail screen gets a URL built from the row's menu id and address id.
        assertEquals("http://api.example/getXML145.php?idMenu1=15&idAdresse=3203", info(detail.getIntent()).get("xmlUrl"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void distanceSearchByGpsUsesTheDevicePosition() throws Exception {
        ListViewController list = category("Werkstätten");
        // Each attempt opens the search dialog again: first without permission, then with the
        // providers off, then with GPS on.
        click(searchDialog(list).getWindow().getDecorView(), "GPS verwenden");
        assertTrue(dialogMessage().startsWith("OYA hat noch keine Berechtigung um deine Position abzurufen."));
        grantLocation();
        gpsOff();
        click(searchDialog(list).getWindow().getDecorView(), "GPS verwenden");
        assertEquals("GPS ist deaktiviert oder nicht verfügbar.", dialogMessage());

        LocationManager locations = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(searchDialog(list).getWindow().getDecorView(), "GPS verwenden");
        // A fix at the Stuttgart rows' position gives them 0,00 KM, and the wait ends once the
        // first row shows that.
        moveTo(48.78, 9.18);
        waitFor(() -> rowText(list.getListView().getAdapter().getView(0, null, list.getListView())).contains("0,00 KM"));
        // Under GPS, as with an address, the row without a distance stays last.
        assertTrue(rows(list.getListView()).endsWith("Motorenservice Wien|1010, Wien|Entfernung Unbekannt|\n"));
    }
}
