/*
 * Shows one destination on a Google map next to the user's own position and offers a route to it.
 * onCreate reads the "inheritedInfo" map from the Intent, wires the navigation buttons and takes
 * the map from its fragment; only when a map is obtained does loadingDone place the destination
 * marker, ask for a location and wire the route button. The location callback adds the "You"
 * marker and calls fixZoom, which waits for the map to finish loading and then frames both
 * markers. currentLatLng is shared by the location callback and the route button, so a route has a
 * start point only once a position has arrived.
 */
package de.talveren.oya;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class MapDetailViewController extends FragmentActivity {

    UtilityMaster um = new UtilityMaster();

    LocationManager locationManager;
    LocationListener locationListener;
    Location bestLocation;

    Location tempLocation = null;

    Marker startMarker = null;
    Marker destinationMarker = null;
    GoogleMap map = null;
    View mapView = null;

    LatLng currentLatLng;
    LatLng destinationLatLng;

    /**
     * Replaced in onCreate by the Intent extra; the keys read here are "navTitle", "lat", "long"
     * and "destinationMarker".
     */
    private HashMap<String, String> inheritedInfo = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, and the custom title layout
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.detail_mapview);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);
        NS.Log("MapDetailViewController Activated");
        inheritedInfo = (HashMap<String, String>)getIntent().getSerializableExtra("inheritedInfo");

        ((TextView) findViewById(R.id.navTitle)).setText(inheritedInfo.get("navTitle"));
        Button btnAnfang = (Button)findViewById(R.id.btnAnfang);
        Button btnBack = (Button)findViewById(R.id.btnBack);

        btnAnfang.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // With CLEAR_TOP, if MainActivity is already on the back stack, the activities
                // above it are closed instead of a second MainActivity being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });



        NS.Log("trying to init mapview...");
        // check if map is already instantiated
        if (this.map == null) {
            MapFragment mapFragment;

            // Try to obtain the map from the MapFragment.
            mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
            this.map = mapFragment.getMap();
            this.mapView = mapFragment.getView();

            // Check if we were successful in obtaining the map.
            if (mapFragment == null) {
                um.IFDD("mapfragment is null");
                return;
            }
            if (this.map != null){
                NS.Log("SUCCESS: MapView initialized");
                loadingDone();
            }
            else {
                NS.Log("ERROR: Google maps not present");
            }
        }
    }

    public void loadingDone() {
        NS.Log("loadingDone gets called.");

        // Both "lat" and "long" must be present and parse as doubles, otherwise Double.valueOf
        // throws and the screen stops here.
        destinationLatLng = new LatLng(Double.valueOf(inheritedInfo.get("lat")), Double.valueOf(inheritedInfo.get("long")));
        destinationMarker = this.map.addMarker(new MarkerOptions().position(destinationLatLng).title(inheritedInfo.get("destinationMarker")).draggable(false));

        // The callback posts its work to the UI thread because it touches map markers. A return of
        // -1 leads to the permission hint, 0 to the GPS hint, and any other value shows no
        // message.
        int answer = new UtilityMaster.LocationMaster().getLocation(this, this, new UtilityMaster.LocationResult(){
            @Override
            public void gotLocation(final Location location){
                MapDetailViewController.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // neither a fix nor a last known position
                        if (location == null) {
                            return;
                        }
                        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        // fixZoom is called only after startMarker is set, because its load
                        // callback reads the positions of both markers.
                        startMarker = MapDetailViewController.this.map.addMarker(new MarkerOptions().title("You").position(currentLatLng).draggable(false));
                        fixZoom();
                    }
                });
            }
        });
        if(answer == -1) {
            um.toastWithTitleAndMessage("", "OYA hat noch keine Berechtigung um deine Position abzurufen. (Sollte keine Anfrage auftauchen so kannst du dies unter Einstellungen --> Apps ändern.)", this);
        }
        else if(answer == 0){
            um.toastWithTitleAndMessageDestroyAfter("", "GPS ist deaktiviert oder nicht verfügbar.", 2000, this);
        }

        Button btnRouteBerechnen = (Button) findViewById(R.id.btnRouteBerechnen);
        btnRouteBerechnen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // without a position of its own the route starts where the maps app finds the user
                String string = "http://maps.google.com/maps?"+(currentLatLng == null ? "" : "saddr="+currentLatLng.latitude+","+currentLatLng.longitude+"&")+"daddr="+destinationLatLng.latitude+","+destinationLatLng.longitude;
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(string));
                // Restricting the Intent to the Google Maps package means resolveActivity returns
                // null when that app is absent, which leads to the toast instead of a browser.
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                else {
                    um.toastWithTitleAndMessageDestroyAfter("", "Keine Google Map App gefunden.", 2000, MapDetailViewController.this);
                }

            }
        });
    }

    // Hält zoomlevel aktuell
    private void updateMap(Location location){
        // Moves the existing "You" marker when there is one, so repeated updates do not pile up
        // markers.
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (startMarker != null){
            startMarker.setPosition(currentLatLng);
        } else {
            startMarker = this.map.addMarker(new MarkerOptions().title("You").position(currentLatLng).draggable(false));
        }
        fixZoom();
    }

    // Behebt Zoom Problem
    private void fixZoom(){
        if(this.map != null) {
            // A map holds a single load callback, so each call replaces the one before. The
            // padding is 20% of the map view's width, for example 216 px on a view 1080 px wide.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(startMarker.getPosition());
                    builder.include(destinationMarker.getPosition());
                    int screenWidth = mapView.getWidth();
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) (screenWidth * 0.2)));
                }
            });
        }
    }

    private void fixZoomalt(){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(currentLatLng);
        builder.include(destinationLatLng);

        // Kameraposition wird so gesetzt, dass wir die beiden Marker auf dem Bildschirmrand sehen können
        if(mapView != null) {
            int screenWidth = mapView.getWidth();
            // Padding is 28% of the map view's width, e.g. 280 px for 1000 px, or a fixed 50 px
            // when no view is known.
            this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) (screenWidth * 0.28)));
        }
        else{
            this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
        }
    }
}
