/*
 * Shows the detail screen for one item whose XML is fetched from a URL passed in the launching
 * intent's "inheritedInfo" map. onCreate sets up the title bar and starts a background download.
 * When the download finishes, loadingDone either retries an empty result (up to three times) or
 * picks one of three layouts by item type, fills the labels and wires the call, web and mail
 * buttons. For addresses and appointments, the address is geocoded off the UI thread, with the
 * item's own lat/lon as a fallback, and a marker is placed on the map. The shared inheritedInfo
 * map carries context in and, once coordinates are added, on to the map detail screen.
 */
package de.talveren.oya;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class AnotherViewController extends FragmentActivity implements OnMapClickListener {
	/**
	 * When this is 1, the download task prints its completion and result size to standard output.
	 */
	private static int globalDebug = 1;
	private String itemName, xmlUrl;
	/**
	 * Keys into the parsed item map, assigned in onCreate; every detail view reads the item's
	 * fields only through these names.
	 */
	private String keyName, keyLand, keyPlz, keyOrt, keyVerlag, keyAuflage, keyPreis, keyStrasse, keyTel, keyHomepage, keyEmail, keyFax, keyDatumVon, keyDatumBis, keyBeschreibung, keyOeffnungszeiten;
	private UtilityMaster um = new UtilityMaster();
	/**
	 * Replaced by the download task's background thread with the parsed list, and read on the UI
	 * thread only after onPostExecute; it stays empty if every download fails.
	 */
	private List<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
	/**
	 * Overwritten in onCreate with the intent extra, so the empty map here is never used. It later
	 * gains "lat"/"long" and navigation keys before being forwarded to the map screen.
	 */
	private HashMap<String, String> inheritedInfo = new HashMap<String, String>();

	int idMenu1;
	/**
	 * The first parsed entry; every view-filling method and click listener reads from it, so it
	 * must be set before any of them run.
	 */
	private HashMap<String, String> item = new HashMap<String, String>();
	/**
	 * Counts download retries; loadingDone stops retrying once it reaches 3.
	 */
	int asyncError = 0;
	/**
	 * Counts map retries; mapViewFailed re-geocodes while it is below 5.
	 */
	int mapViewError =0;

	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		// setting up CustomTitleBar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);

		// holds the common_titlbar for CustomTitleBar
		Button btnAnfang, btnBack;
		NS.Log("AnotherViewController Activated");

		// extra info from  last Intent
		inheritedInfo = (HashMap<String, String>) getIntent().getSerializableExtra("inheritedInfo");
		((TextView)findViewById(R.id.navTitle)).setText(inheritedInfo.get("navTitle"));

		// set up buttons in CustomTitleBar
		btnAnfang = (Button) findViewById(R.id.btnAnfang);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnAnfang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP returns to an existing MainActivity and drops the screens stacked
				// above it, instead of opening a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

		});
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});

		// get the url and itemname from last intent to download new XML
		xmlUrl = inheritedInfo.get("xmlUrl");
		itemName = inheritedInfo.get("itemName");

		// Strings for the various item data objects
		keyName = "Name";
		keyLand = "Land";
		keyOrt = "Ort";
		keyPlz = "PLZ";
		keyVerlag = "Verlag";
		keyAuflage = "Auflage";
		keyPreis = "Preis";
		keyDatumVon = "DatumVon";
		keyDatumBis = "DatumBis";
		keyBeschreibung = "Beschreibung";
		keyOeffnungszeiten = "Oeffnungszeiten";
		keyStrasse = "Strasse";
		keyTel = "Telefon";
		keyHomepage = "Homepage";
		keyEmail = "Email";
		keyFax = "Fax";

		NS.Log("get async xml from " + xmlUrl);
		// An AsyncTask instance can execute only once, so each attempt, including retries in
		// loadingDone, creates a new task.
		new DownloadXmlTask().execute(xmlUrl);

	}

	public void loadingDone() {
		// An empty list means the download or parse failed. With asyncError counting 0, 1 and 2
		// before each retry, there are four attempts in total before the dialog appears at 3.
		if (entries.size() == 0 && asyncError < 3) {
			new DownloadXmlTask().execute(xmlUrl);
			asyncError++;
			NS.Log("extraload: " + asyncError);
			return;
		} else if (entries.size() == 0 && asyncError >= 3) {
			// The dialog has a message only and no buttons; the screen stays on the empty main
			// layout behind it.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(Html.fromHtml("<font color='#000000'>" + "Verbindung zum Server konnte nicht hergestellt werden, bitte versuchen sie es sp\u00e4ter nochmal.</font>"));
			// a screen that the user has left shows no dialog
			if (!isFinishing()) {
				dialog.show();
			}
			return;
		}
		// Only the first entry is shown, even if the XML held several.
		item = entries.get(0);
		// Each init method calls setContentView, replacing the main layout. The view lookups below
		// therefore run after it and must find these ids in whichever detail layout was chosen.
		if (itemName.equals("Termin")) {

			initTermin();
			initMapView();
		} else if (itemName.equals("Zeitschrift")) {

			initZeitschrift();
		} else {

			initAddress();
			initMapView();
		}
		// used views in all detailed views Adresse Termin & Zeitschrift
		TextView lblBeschreibung = (TextView) findViewById(R.id.lblBeschreibung);
		TextView lblBeschreibung_string = (TextView) findViewById(R.id.stringBeschreibung);
		Button btnTel = (Button) findViewById(R.id.buttonTel);
		Button btnFax = (Button) findViewById(R.id.buttonFax);
		Button btnHomepage = (Button) findViewById(R.id.buttonHomepage);
		Button btnEmail = (Button) findViewById(R.id.buttonEmail);

		// A value of three characters or fewer counts as empty. For example, "n/a" (length 3)
		// hides the description, while "Info" (length 4) shows it. Every key read here must be
		// present in the item, since length() is called on the result.
		if (item.get(keyBeschreibung).length() > 3) {

			lblBeschreibung.setText(item.get(keyBeschreibung));

		}
		// if no text in description, we remove the description Areas
		else {
			lblBeschreibung_string.setVisibility(View.GONE);
			lblBeschreibung.setVisibility(View.GONE);
		}
		// checks if fields contain data and enables the buttons
		// 1st TEL button
		if (item.get(keyTel).length() > 3) {
			btnTel.setText(getString(R.string.btnTel) + " " + item.get(keyTel));
		} else {
			btnTel.setEnabled(false);
			btnTel.getBackground().setAlpha(90);
			btnTel.setTextColor(Color.GRAY);
		}

		// 2nd FAX button
		if (item.get(keyFax).length() > 3) {
			btnFax.setText(getString(R.string.btnFax) + " " + item.get(keyFax));
		} else {
			btnFax.getBackground().setAlpha(90);
			btnFax.setTextColor(Color.GRAY);
		}
		// Runs after both branches, so the fax button always ends disabled; when a number exists,
		// it only appears in the label.
		btnFax.setEnabled(false);
		// 3rd HP button
		if (item.get(keyHomepage).length() > 3) {
			btnHomepage.setText(item.get(keyHomepage));
		} else {
			btnHomepage.setEnabled(false);
			btnHomepage.getBackground().setAlpha(90);
			btnHomepage.setTextColor(Color.GRAY);
		}

		// 4th E-mail button
		if (item.get(keyEmail).length() > 3) {
			btnEmail.setText(item.get(keyEmail));
		} else {
			btnEmail.setEnabled(false);
			btnEmail.getBackground().setAlpha(90);
			btnEmail.setTextColor(Color.GRAY);
		}

		// button click listeners

		// 1st TEL touch
		btnTel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// this code will activate the calling capabilities of the
				// device
				try {

					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + item.get(keyTel)));
					// The call starts only if CALL_PHONE is granted at the moment of the tap.
					// Otherwise a notice is shown and permission is requested with request code 0,
					// so the user has to tap again after granting it.
					if (ContextCompat.checkSelfPermission(AnotherViewController.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						startActivity(intent);

					} else {
						um.toastWithTitleAndMessage("", "Kein Mobilfunk verf\u00fcgbar oder OYA hat keine Erlaubnis diesen zu benutzten.", AnotherViewController.this);
						ActivityCompat.requestPermissions(AnotherViewController.this, new String[] { Manifest.permission.CALL_PHONE }, 0);
					}
				} catch (android.content.ActivityNotFoundException ex) {
					Log.e("", "Call failed", ex);
				}
			}
		});

		// 2nd HP touch
		btnHomepage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + item.get(keyHomepage)));
					startActivity(intent);
					NS.Log("hp gets called");
				} catch (android.content.ActivityNotFoundException ex) {
					Log.e("", "Browser failed", ex);
					NS.Log("browser failed" + ex);
				}
			}
		});
		// 3rd E-mail touch
		btnEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// Set type to "email"
				emailIntent.setType("message/rfc822");
				// Put destination email in "to" field as list of string.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { item.get(keyEmail) });
				// Put any subject
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "O-Y-App");

				try {
					// Here you call e-mail client.
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(AnotherViewController.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}

			}
		});


	}

	/**
	 * initialization of the address detail view
	 * and filling of the views
	 */
	private void initAddress() {
		// Replaces the current content view, which is why loadingDone looks up the shared buttons
		// only after this returns.
		setContentView(R.layout.detail_adresse);

		// allocating views of address view
		TextView name, plz, ort, land, strasse, oeffnungszeiten;
		TextView s_oeffnungszeiten; // string-labels

		name = (TextView) findViewById(R.id.lblName);
		plz = (TextView) findViewById(R.id.lblPlz);
		ort = (TextView) findViewById(R.id.lblOrt);
		land = (TextView) findViewById(R.id.lblLand);
		strasse = (TextView) findViewById(R.id.lblStrasse);
		oeffnungszeiten = (TextView) findViewById(R.id.lblOeffnungszeiten);
		s_oeffnungszeiten = (TextView) findViewById(R.id.stringOeffnungszeiten);

		// setting the values to the TextViews
		name.setText(item.get(keyName));
		plz.setText(item.get(keyPlz));
		ort.setText(item.get(keyOrt));
		land.setText(item.get(keyLand));
		strasse.setText(item.get(keyStrasse));
		// Uses the same more-than-three-characters rule as the description; the label and its
		// caption are hidden together.
		if (item.get(keyOeffnungszeiten).length() > 3) {
			oeffnungszeiten.setText(item.get(keyOeffnungszeiten));
		} else { // no opening hours
			s_oeffnungszeiten.setVisibility(View.GONE);
			oeffnungszeiten.setVisibility(View.GONE);
		}
	}

	// end initAdresse

	/**
	 * initialization of the appointment detail view
	 * and filling of the views
	 */
	private void initTermin() {
		// Shares the address fields with initAddress and adds the start and end dates from
		// DatumVon and DatumBis.
		setContentView(R.layout.detail_termin);

		// allocating views of appointment view
		TextView name, plz, ort, land, strasse, start, ende, oeffnungszeiten;
		TextView s_oeffnungszeiten;

		name = (TextView) findViewById(R.id.lblName);
		plz = (TextView) findViewById(R.id.lblPlz);
		ort = (TextView) findViewById(R.id.lblOrt);
		land = (TextView) findViewById(R.id.lblLand);
		strasse = (TextView) findViewById(R.id.lblStrasse);
		start = (TextView) findViewById(R.id.lblStart);
		ende = (TextView) findViewById(R.id.lblEnde);
		oeffnungszeiten = (TextView) findViewById(R.id.lblOeffnungszeiten);
		s_oeffnungszeiten = (TextView) findViewById(R.id.stringOeffnungszeiten);
		// setting the values to the TextViews
		name.setText(item.get(keyName));
		plz.setText(item.get(keyPlz));
		ort.setText(item.get(keyOrt));
		land.setText(item.get(keyLand));
		strasse.setText(item.get(keyStrasse));
		start.setText(item.get(keyDatumVon));
		ende.setText(item.get(keyDatumBis));
		if (item.get(keyOeffnungszeiten).length() > 3) {
			oeffnungszeiten.setText(item.get(keyOeffnungszeiten));
		} else { // no opening hours
			s_oeffnungszeiten.setVisibility(View.GONE);
			oeffnungszeiten.setVisibility(View.GONE);
		}
	}

	/**
	 * initialization of the magazine detail view
	 * and filling of the views
	 */
	private void initZeitschrift() {
		// This layout has no opening-hours area, so no visibility handling is needed.
		setContentView(R.layout.detail_zeitschrift);

		// allocating views of Zeitschrift view
		TextView name, land, verlag, auflage, preis;
		name = (TextView) findViewById(R.id.lblName);
		verlag = (TextView) findViewById(R.id.lblVerlag);
		land = (TextView) findViewById(R.id.lblLand);
		auflage = (TextView) findViewById(R.id.lblAuflage);
		preis = (TextView) findViewById(R.id.lblPreis);

		// setting the values to the TextViews
		name.setText(item.get(keyName));
		land.setText(item.get(keyLand));
		verlag.setText(item.get(keyVerlag));
		auflage.setText(item.get(keyAuflage));
		preis.setText(item.get(keyPreis));

	}

	/**
	 * initialization of the map view
	 */
	private void initMapView() {
		// geocode the address of the selected item
		// and loading the map

		if (Geocoder.isPresent()) {

			NS.Log("initializing maps...");
			String destinationAddress;

			// The query is built as land, then postcode and town, then street, separated by
			// commas. Missing values would appear as the text "null" in the query.
			destinationAddress = item.get(keyLand) + ", " + item.get(keyPlz) + " " + item.get(keyOrt) + ", " + item.get(keyStrasse);

			// String mit Stadt, Strasse, Land

			NS.Log("Get LatLng from: " + destinationAddress);
			// the geocoder may wait on the network: it is asked on a background thread
			new GeocodeTask().execute(destinationAddress);
		} else {
			NS.Log("geocoder not present");
		}
	}

	/**
	 * the map at the address that the geocoder found (null when it failed)
	 */
	private void initMapView(List<Address> addressList) {
			// Called on the UI thread from GeocodeTask.onPostExecute. A null list means the
			// geocoder threw an IOException; an empty list means it found nothing.
			Address location;

			if (addressList == null) {
				// A null list is treated as a transient failure and sends control through the
				// retry path rather than the address-not-found path.
				mapViewFailed();
				return;
			}

			if (addressList.size() == 0) {
				um.IFDD("no location found, trying to add lat/lng");

				// fall back to the item's own lat/lon values
				if (item.get("lat") != null && !item.get("lat").isEmpty() && item.get("lon") != null && !item.get("lon").isEmpty()&& !item.get("lat").contains("error") && !item.get("lon").contains("error")) {
					Address OsmLocation = new Address(Locale.getDefault());
					OsmLocation.setLatitude(Double.valueOf(item.get("lat")));
					OsmLocation.setLongitude(Double.valueOf(item.get("lon")));
					addressList.add(OsmLocation);
					um.IFDD("added lat lng " + Double.valueOf(item.get("lat")) + " " + Double.valueOf(item.get("lon")));

				}
			}

			// Still empty means neither the geocoder nor the item supplied coordinates. This case
			// shows a toast once and is not retried.
			if (addressList.size() == 0) {
				NS.Log("address empty");
				mapViewFailedWithAddress();
				return;

			}

			location = addressList.get(0);

			// Stored as strings under "lat" and "long" (not "lon") so that the map detail screen
			// receives them through inheritedInfo in onMapClick.
			inheritedInfo.put("lat", String.valueOf(location.getLatitude()));
			inheritedInfo.put("long", String.valueOf(location.getLongitude()));

			NS.Log("SUCCESS: lat: " + inheritedInfo.get("lat") + " long: " + inheritedInfo.get("long"));
			NS.Log("trying to init mapview...");

			MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
			if(mapFrag == null){
				um.IFDD("mapfragment is null");
				// A missing map fragment also goes through mapViewFailed, which repeats the whole
				// geocode before the same lookup is tried again.
				mapViewFailed();
			} else {

			GoogleMap googleMap;
			googleMap = mapFrag.getMap();
			if (googleMap == null) {
				NS.Log("ERROR: Google maps not present");
				mapViewFailed();
				return;
			} else {
				NS.Log("SUCCESS: MapView initialized");
			}
			LatLng coordinates = new LatLng(location.getLatitude(), location.getLongitude());
			googleMap.addMarker(new MarkerOptions().position(coordinates).title(item.get(keyName)).draggable(false));

			// Jumps straight to zoom 5 around the point, then animates in to zoom 9 over 2000 ms
			// with no completion callback.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 5));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(9), 2000, null);
			// The activity itself receives taps on the map and answers them in onMapClick.
			googleMap.setOnMapClickListener(this);
		}


	}

	@Override
	public void onMapClick(LatLng point) {

		Intent mapDetailIntent = new Intent(getApplicationContext(), MapDetailViewController.class);
		// return from MapDetailView in the right context.
		inheritedInfo.put("navTitle", "Map");
		inheritedInfo.put("lastActivity", "AnotherViewController");
		inheritedInfo.put("destinationMarker", item.get(keyName));

		// The same map, including the lat/long stored by initMapView, is passed on; a tap before
		// geocoding succeeds sends it without coordinates.
		mapDetailIntent.putExtra("inheritedInfo", inheritedInfo);
		startActivity(mapDetailIntent);
	}

	private void mapViewFailed() {
		// With the counter at 0 to 4 this re-runs geocoding, allowing up to five retries. After
		// that, the toast is shown on every later failure without another retry.
		if(mapViewError < 5) {
			mapViewError ++;
			NS.Log("extraloadMAP: " + mapViewError);
			initMapView();
			return;
        }
		Toast toast = Toast.makeText(getApplicationContext(),

				"Google Maps konnte nicht initialisiert werden. \u00fcberpr\u00fcfen sie ihre Internetverbindung oder versuchen Sie es sp\u00e4ter erneut", Toast.LENGTH_LONG);

		// Anchored to the top of the screen and shifted 300 pixels down.
		toast.setGravity(Gravity.TOP, 0, 300);
		toast.show();
	}

	private void mapViewFailedWithAddress() {
		Toast toast = Toast.makeText(getApplicationContext(), "Adresse konnte von Google Maps nicht aufgel\u00f6st werden.", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 300);
		toast.show();
	}



	/**
	 * Runs the geocoder off the UI thread because it may wait on the network, then hands the
	 * result back on the UI thread.
	 */
	private class GeocodeTask extends AsyncTask<String, Void, List<Address>> {
		@Override
		protected List<Address> doInBackground(String... addresses) {
			// we want only 1 result
			try {
				// A maximum of 1 result is requested, so initMapView only ever uses index 0.
				return new Geocoder(AnotherViewController.this, Locale.getDefault()).getFromLocationName(addresses[0], 1);
			} catch (IOException e) {
				e.printStackTrace();
				NS.Log("cant get lat/long");
				// Returning null instead of an empty list lets initMapView tell a lookup error
				// apart from an address that was not found.
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Address> addressList) {
			initMapView(addressList);
		}
	}

	private class DownloadXmlTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {
		@Override
		protected List<HashMap<String, String>> doInBackground(String... urls) {
			// Download from url
			try {
				// Both exceptions are swallowed; on failure entries keeps its previous value, and
				// loadingDone's empty-list check drives the retry.
				loadXmlFromNetwork(urls);
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
			// Returns the shared field itself, so result in onPostExecute and entries are the same
			// list.
			return entries;
		}

		@Override
		protected void onPostExecute(List<HashMap<String, String>> result) {
			if (globalDebug == 1) {
				System.out.println("asynctask done");
				System.out.println("arraysize = " + result.size());
			}
			// okay..so after loading i do bother with the buttons.....
			loadingDone();
		}

		// Downloads XML from the given url and parses it into the entries.
		private void loadXmlFromNetwork(String... urls) throws XmlPullParserException, IOException {
			// The parser is given inheritedInfo, so the incoming context is available while
			// entries are built.
			MainParserXML xmlparser = new MainParserXML(inheritedInfo);
			InputStream stream = null;
			try {
				stream = downloadUrl(urls);
				// The assignment only happens if both download and parse succeed; the finally
				// block closes the stream in either case.
				entries = xmlparser.parse(stream);
			} finally {
				if (stream != null) {
					stream.close();
				}
			}

		}

		// Given a string representation of a URL, sets up a connection and gets
		// an input stream.
		private InputStream downloadUrl(String... urls) throws IOException {

			// Only the first URL is used; any extra arguments passed to execute are ignored.
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();

			// The connection gets 7 seconds to connect and 5 seconds between reads before an
			// IOException ends this attempt.
			connection.setReadTimeout(5000 /* milliseconds */);
			connection.setConnectTimeout(7000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect(); // Starts the query

			// The caller owns the returned stream and closes it in loadXmlFromNetwork.
			return connection.getInputStream();
		}
	}
}
