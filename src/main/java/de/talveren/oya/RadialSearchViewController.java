/*
 * Shows every loaded entry that has coordinates as a marker on a map and opens the details of an
 * entry picked from a marker. onCreate takes the shared entry list from the Application object,
 * and updateMap builds one MarkerOptions per usable entry and hands the list to a
 * MapFragmentController, which keeps it until the map is ready. A marker click comes back through
 * markerClicked with the marker's position in the controller's list; markerEntries turns that into
 * an entry index. The dialog then lists every entry at exactly the same coordinates, and each of
 * its buttons builds "xmlUrl" and starts AnotherViewController.
 */
package de.talveren.oya;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RadialSearchViewController extends FragmentActivity{

	UtilityMaster um = new UtilityMaster();

	public List<HashMap<String, String>> entries;
    public HashMap<String, String> inheritedInfo = new HashMap<String, String>();
    // Index in entries für jeden gesetzten Marker
    private List<Integer> markerEntries = new ArrayList<Integer>();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.detail_mapfragment);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);
		NS.Log("RadialSearchViewController Activated");

        inheritedInfo = (HashMap<String,String>)getIntent().getSerializableExtra("inheritedInfo");
		// The cast holds only when the app's Application class is TempStoreSingleton.
		entries = ((TempStoreSingleton) this.getApplicationContext()).getEntries();
		// after a restart of the app the list's entries are gone: back to the list, which loads them again
		if (entries == null) {
			finish();
			return;
		}
		((TextView)findViewById(R.id.navTitle)).setText(inheritedInfo.get("navTitle"));
		Button btnAnfang = (Button)findViewById(R.id.btnAnfang);
		Button btnBack = (Button)findViewById(R.id.btnBack);

		btnAnfang.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

        // Reached only when entries is not null, since updateMap iterates it.
        loadingDone();
    }
	
	public void loadingDone() {
		NS.Log("loadingDone gets called.");
		updateMap();
	}
	
	/* Zeigt die Map um Marker zu zeigen */
	/* Benötigt: "lat", "lon" */
	public void updateMap() {
		MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		// The constructor already starts the asynchronous map request; markers given before the
		// map is ready are kept and added once it is.
		MapFragmentController mapFragmentController = new MapFragmentController (mapFragment);
		mapFragmentController.delegate = this;
        mapFragmentController.context = this;

		List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
		
		for(int i = 0; i < entries.size(); i++){
			HashMap<String, String> entrydata = entries.get(i);
            // Eintrag hat keine lat lon, überspringen
            if (!hasLatLng(entrydata)) continue;

			MarkerOptions marker = new MarkerOptions();
			marker.position(new LatLng(Double.valueOf(entrydata.get("lat")), Double.valueOf(entrydata.get("lon"))));
			// The title is the entry's value under the key named by inheritedInfo's "itemName",
			// not a fixed field.
			marker.title(entrydata.get(inheritedInfo.get("itemName")));
			marker.draggable(false);
			markers.add(marker);
			markerEntries.add(i);
		}
		um.IFDD("setting markers");
		mapFragmentController.setMarkers(markers);
	}
	
	// Wird vom MapFragmentController (delegate) beim Klick auf einen Marker aufgerufen
	public void markerClicked(int markerNumber) {
		// Translates the marker position into the entry index; with the list [0, 2, 3], marker 1
		// maps to entry 2.
		markerNumber = markerEntries.get(markerNumber);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_markerdetail, null);
		builder.setView(view);
		
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayout);
		final AlertDialog dialog = builder.create();

		HashMap<String, String> currEntry = entries.get(markerNumber);
		for (int i = 0; i < entries.size(); i++) {
			// Coordinates are compared as strings, so "52.50" and "52.5" count as different
			// places; the clicked entry itself matches and always gets a button.
			if (hasLatLng(entries.get(i)) && entries.get(i).get("lat").equals(entries.get(markerNumber).get("lat")) && entries.get(i).get("lon").equals(entries.get(markerNumber).get("lon"))) {
				Button button = new Button(this);
				button.setBackgroundResource(R.drawable.custom_button);
                button.setText(entries.get(i).get("Name"));
                Point screenSize = UtilityMaster.getScreenSize(this);
                // Buttons are 60% of the screen width, e.g. 648 px on a 1080 px screen.
                button.setWidth((int) (screenSize.x*0.6));

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 5, 5, 5);
                button.setLayoutParams(params);
				
				// The loop variable changes, so the listener captures this final copy of the
				// index.
				final int fj = i;
				button.setOnClickListener(new View.OnClickListener() {			
					public void onClick(View v) {
                        // Example: with keyId "id" and the entry's "id" value 42, xmlUrl becomes
                        // xmlStart + xmlPart2 + "&id=42". The activity's own map is changed, so a
                        // later click overwrites these values.
                        inheritedInfo.put("xmlUrl", inheritedInfo.get("xmlStart") + inheritedInfo.get("xmlPart2") + "&" + inheritedInfo.get("keyId") + "=" + entries.get(fj).get(inheritedInfo.get("keyId")));
                        inheritedInfo.put("navTitle", "Details");

                        Intent newViewController = new Intent(getApplicationContext(), AnotherViewController.class);
			            newViewController.putExtra("inheritedInfo", inheritedInfo);

						dialog.dismiss();
                        startActivity(newViewController);
                    }
				});
				
				linearLayout.addView(button);
			}
		}
		linearLayout.requestLayout();
		
		NS.Log("Marker Clicked, itemname: "+inheritedInfo.get("itemName")+" --> " +currEntry.get(inheritedInfo.get("itemName")));
		
		dialog.show();
	}

    /**
     * True only when "lat" and "lon" are both present, non-empty and free of the text "error"; a
     * lat of "error" yields false.
     */
    private boolean hasLatLng(HashMap<String, String> entry) {
        if (entry.get("lat") != null && !entry.get("lat").isEmpty() && entry.get("lon") != null && !entry.get("lon").isEmpty() &&
                !entry.get("lat").contains("error") && !entry.get("lon").contains("error"))
            return true;
        return false;
    }
	
}
