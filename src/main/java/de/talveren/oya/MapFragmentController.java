package de.talveren.oya;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

// Shows a map with markers (created from MarkerOptions) if a list of unset markers is given

public class MapFragmentController {

	/**
	 * Must be a RadialSearchViewController, because marker clicks cast it to that type.
	 */
	public Object delegate;
    public Context context;

    private UtilityMaster um = new UtilityMaster();
	private MapFragment mapFragment;
    private GoogleMap map;

    // List mit noch nicht gesetzte Marker vor onReady
    private List<MarkerOptions> unsetMarkers = new ArrayList<>();
    // Liste mit gesetzten Marker nach onReady
    private List<Marker> setMarkers = new ArrayList<>();

	public MapFragmentController (){}

    public MapFragmentController (MapFragment mapFragment) {
    	if(mapFragment != null) {
    		this.mapFragment = mapFragment;
    		initGoogleMap(this.mapFragment);
    	}
    }

    // Set aktuelles MapFragment
    public void setMapFragment (MapFragment mapFragment) {
    	if(mapFragment != null) {
    		this.mapFragment = mapFragment;
    		initGoogleMap(this.mapFragment);
    	}
    }

    // Set neue Liste mit Markern
    public void setMarkers(List<MarkerOptions> unsetMarkers) {
        // the markers of an earlier list leave the map, so that clicked indices match the new list
        for (Marker marker : setMarkers) {
            marker.remove();
        }
        setMarkers.clear();
    	// The list is kept by reference and cleared once its markers are added, so the caller's
    	// list ends up empty. Until the map is ready, the markers wait here.
    	this.unsetMarkers = unsetMarkers;
        if (map != null) {
            addUnsetMarkers();
        }
    }

    private void initGoogleMap (MapFragment mapFragment) {
        // Try to obtain the map from the MapFragment asynchronously.
    	mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                um.IFDD("got async map, add unset markers");

                // Add listener, passes the index of the clicked marker in setMarkers to the delegate
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
                        um.IFDD("onmarkerclick");
                        if (delegate != null) {
                            RadialSearchViewController controller = ((RadialSearchViewController) delegate);
                            // The index is the marker's position in setMarkers, or -1 for a marker
                            // not in it. Returning false keeps the default click behaviour.
                            controller.markerClicked(setMarkers.indexOf(marker));
                        }
						return false;
					}
				});

                if (context != null) {
                    // The my-location layer needs both location permissions and a context.
                    // Otherwise it stays off.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                    }
                }
                // Adds the markers that were handed over before the map was ready.
                addUnsetMarkers();
            }
    	});
    }

    // sets marker on map
    private void addUnsetMarkers() {
		for (MarkerOptions markerOptions : unsetMarkers){
			Marker marker = map.addMarker(markerOptions);
            // adds markers to seperate array to work with them later
			setMarkers.add(marker);
		}
		unsetMarkers.clear();
        fixZoom();
	}

	// Kamera so setzen, dass die gesetzten Marker sichtbar sind
    private void fixZoom() {
        // Skipped for an empty list, since building LatLngBounds with no points throws.
        if(this.map != null && !setMarkers.isEmpty()) {
            // Warten bis map geladen ist, für screenwidth
            this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    //the include method will calculate the min and max bound.
                    // !!! Hier maximal 20 Marker eintragen
                    for(int i = 0; i < setMarkers.size() && i < 20; i++){
                        builder.include(setMarkers.get(i).getPosition());
                    }
                    // The padding is 10% of the fragment width, e.g. 1080 px gives 108 px.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) (mapFragment.getView().getWidth() * 0.1)));
                }
            });
        }
    }
}
