/*
 * An Android list screen downloads an XML feed on a background task, turns it into a list of
 * string maps, and shows it with a row layout chosen by the item kind. onCreate reads the
 * "inheritedInfo" map from the intent, sets the search hint and key names, and starts
 * DownloadXmlTask. Its onPostExecute calls loadingDone, which retries on an empty result, drops
 * listed ids, filters and groups the rows, builds the adapter, and wires the click and search
 * listeners. originalEntries holds the loaded list and entries holds what the adapter shows;
 * search, location sorting and radial search replace or reorder entries. A tapped row hands the
 * updated inheritedInfo map to the next screen, and the radial search asks for an address or a GPS
 * fix, then sorts the rows by distance.
 */
package de.talveren.oya;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import de.talveren.oya.UtilityMaster.LocationMaster;
import de.talveren.oya.UtilityMaster.LocationResult;

@SuppressLint("DefaultLocale")
public class ListViewController extends ListActivity {

	/**
	 * Set to 1, this turns on the extra logs in DownloadXmlTask.onPostExecute and in the premium
	 * branch of the row click handler.
	 */
	private static int globalDebug = 1;
	
	/**
	 * The feed address, taken from inheritedInfo; each retry in loadingDone downloads it again.
	 */
	private String xmlUrl;
	/**
	 * The rows the adapter shows. The search watcher and sortEntriesByLocation replace this whole
	 * reference, which works only because the adapter's getCount and getView read this field and
	 * not the list the adapter was built with.
	 */
	private List<HashMap<String,String>> entries;
	/**
	 * Built once in loadingDone; before that it is null, so notifyDataSetChanged may only be
	 * called after isLoadingDone is true.
	 */
	private ArrayAdapter<HashMap<String,String>> arrayAdapter;
	/**
	 * Formats kilometre distances with at least one integer digit and exactly two decimals, so
	 * 3.14159 becomes "3.14" and 0.5 becomes "0.50".
	 */
	DecimalFormat formatter = new DecimalFormat("#0.00");
	
	private UtilityMaster um = new UtilityMaster();
	/**
	 * The full parsed list. The background download reassigns it, and search always filters from
	 * it, so typing restores every row that a search had hidden.
	 */
	private List<HashMap<String, String>> originalEntries = new ArrayList<HashMap<String,String>>();
	/**
	 * The navigation state shared between screens. onCreate replaces this empty map with the one
	 * from the intent, and click handlers add keys to it before passing it on.
	 */
	private HashMap<String,String> inheritedInfo = new HashMap<String,String>();
	
	private String navTitle;
	private String itemName;
	/**
	 * Name of the id column. It is "id" followed by itemName unless onCreate overrides it, and the
	 * row click handler uses it to choose the next screen.
	 */
	private String keyId;
	/**
	 * Column names in each parsed row map; they stay fixed after onCreate and are read by the row
	 * builders and by complexFilter.
	 */
	private String keyName;
	private String keyLand;
	private String keyOrt;
	private String keyPLZ;
	private String keyVerlag;
	private String keyDatumVon;
	private String keyDatumBis;
	private String keyAusfuehrung;
	private String keyBaujahrVon;
	private String keyBaujahrBis;
	private String keyPremium;
	private String keyPremiumDesc;
	private String keyPremiumURL;
	
	/**
	 * Counts the extra downloads loadingDone has started after an empty result; it stops retrying
	 * at 3.
	 */
	int asyncError = 0;
	
	/**
	 * Stays false until loadingDone has built the adapter. While it is false,
	 * sortEntriesByLocation only remembers the location.
	 */
	boolean isLoadingDone = false;
	Locale writingLocale;
	/**
	 * Kept in a field so the address and GPS handlers can read the dialog's address field and
	 * dismiss it.
	 */
	AlertDialog dialogLocationSwitch;
	
    /**
     * The intent must carry an "inheritedInfo" map with at least "navTitle", "xmlUrl", "itemName"
     * and "idMenu1". navTitle is compared with equals, and idMenu1 is parsed as an integer, so a
     * missing key fails here.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_address);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);
		NS.Log("ListViewController Activated");
		// The map arrives serialized, so this screen works on its own copy and not on the caller's
		// object.
		inheritedInfo = (HashMap<String, String>) getIntent().getSerializableExtra("inheritedInfo");
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		final Button btnHome = (Button) findViewById(R.id.btnAnfang);
		final Button btnBack = (Button) findViewById(R.id.btnBack);
		navTitle = inheritedInfo.get("navTitle");
	    TextView txtTitle =  ((TextView)findViewById(R.id.navTitle));
	    txtTitle.setText(inheritedInfo.get("navTitle"));
		
		btnHome.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Intent intent = new Intent(getApplicationContext(),MainActivity.class);
		    	
		    	// CLEAR_TOP finishes the screens above a main screen that is still on the stack,
		    	// instead of stacking a second one.
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
		    }
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	finish();
		    }
		});
		
		final EditText searchText = (EditText)findViewById(R.id.searchText);
		final Button buttonRadialSearch = ((Button)findViewById(R.id.btnRadialSearch));
		
		xmlUrl = inheritedInfo.get("xmlUrl");
		itemName = inheritedInfo.get("itemName");
		// For example, itemName "Adresse" gives "idAdresse". The branches below override this for
		// vehicles and for the job exchange.
		keyId = "id"+itemName;
		keyName = "Name";
		
		NS.Log("Setup Listcontroller with: " + itemName);
			// navTitle only sets the hint and, for some screens, hides the radial search button.
			// The itemName checks below also change the column keys, and they run after these, so
			// their hint wins.
			if (navTitle.equals("Clubs")) { searchText.setHint("Club suchen..."); }
			if (navTitle.equals("Händler")) { searchText.setHint("Händler suchen..."); }
			if (navTitle.equals("Museen")) { searchText.setHint("Museum suchen..."); }
			if (navTitle.equals("Zeitschriften")) {searchText.setHint("Zeitschrift suchen...");buttonRadialSearch.setVisibility(View.GONE);}
			if (navTitle.equals("Knoop")) {searchText.setHint("Eintrag suchen...");buttonRadialSearch.setVisibility(View.GONE);}
			if (navTitle.equals("Werkstätten")) { searchText.setHint("Werkstatt suchen..."); }
			if (navTitle.equals("Termine")) { searchText.setHint("Termin suchen..."); }
			if (itemName.equals("Fahrzeug")) { keyId = "idFahrzeugFilter"; keyName = "Modell"; searchText.setHint("Modell suchen..."); buttonRadialSearch.setVisibility(View.GONE);}
			if (itemName.equals("Hersteller")) { keyName = "HerstellerName";  searchText.setHint("Marke suchen..."); buttonRadialSearch.setVisibility(View.GONE);}
			// Both job exchange kinds read their ids from the "idArbeitnehmer" column. They also
			// sort by distance from a position as soon as one is known.
			if (itemName.equals("Arbeitgeber") || itemName.equals("Arbeitnehmer")) { buttonRadialSearch.setVisibility(View.GONE); keyId = "idArbeitnehmer"; NS.Log("AUSBILDUNGSBOERSE");
					// This must hold the string "true" for the device position to be used; any
					// other value takes the server geocoding path.
					if (inheritedInfo.get("useMyPosition").equals("true")) {
							LocationResult locationResult = new LocationResult() {
								@Override
								public void gotLocation(final Location location) {
									// the last known location comes on the timer's thread
									runOnUiThread(new Runnable() {
										public void run() {
											sortEntriesByLocation(location);
										}
									});
								}
							};
							LocationMaster myLocation = new LocationMaster();
							System.out.println("useMyPosition");
							myLocation.getLocation(this, ListViewController.this, locationResult);
					} else {
							// The server's answer comes back through gotAnswerWithTag with the tag
							// "getLocation", which is why this activity is set as the delegate.
							UtilityMaster o = new UtilityMaster();
							o.delegate = this;
							String useGeoURL = inheritedInfo.get("geoURL");
							System.out.println("useGeoURL: "+useGeoURL);
							o.sendPostToURLWithTag("hi", useGeoURL, "getLocation");
					}
			}
		keyLand = "Land";
		keyOrt = "Ort";
		keyPLZ = "PLZ";
		keyVerlag = "Verlag";
		keyDatumVon = "DatumVon";
		keyDatumBis = "DatumBis";
		keyAusfuehrung = "Ausfuehrung";
		keyBaujahrVon = "BaujahrVon";
		keyBaujahrBis = "BaujahrBis";
		keyPremium = "Premium";
		keyPremiumDesc = "Beschreibung";
		keyPremiumURL = "URL";
		
		writingLocale = Locale.GERMAN;
	    // Parsed with Integer.parseInt, so a value that is not a number throws here and the screen
	    // is never created.
	    this.idMenu1 = Integer.parseInt(inheritedInfo.get("idMenu1"));
	    NS.Log("get async xml from " + xmlUrl);
		// The download runs off the UI thread; loadingDone continues the setup when it finishes.
		new DownloadXmlTask().execute(xmlUrl);
	 }
	
	/**
	 * A position that came in before the list was loaded; loadingDone passes it on to
	 * sortEntriesByLocation once the adapter exists.
	 */
	Location lastLocation;
    /**
     * Computes each loaded row's great-circle distance from lastLoc, stores it as the "distance"
     * string, sorts originalEntries nearest first, and shows a fresh copy in entries. The copy
     * drops any search filter in force. If the list is not loaded yet, the location is only
     * stored; a null location after loading does nothing.
     */
    public void sortEntriesByLocation(Location lastLoc) {
    	NS.Log("sortEntriesByLocation gets called");
    	if (isLoadingDone) {
    		
	    	if(lastLoc != null) {
		    	for(int i=0; i < originalEntries.size();i++) {
		    		HashMap<String, String> temp = originalEntries.get(i);
		    		// Both values must be present, since isEmpty is called on them. Rows with
		    		// empty coordinates get 9001, and the job exchange rows show any value above
		    		// 9000 as "- KM".
		    		if(!temp.get("geoLat").isEmpty() && !temp.get("geoLon").isEmpty()) {
		    		temp.put("distance", String.valueOf(um.getGreatCircle(lastLoc.getLatitude(), lastLoc.getLongitude(), Double.parseDouble(temp.get("geoLat")), Double.parseDouble(temp.get("geoLon")))));
		    		} else {
		    			// entries without coordinates are sorted to the end
		    			temp.put("distance", "9001");
		    		}
		    	}
				// Orders rows by ascending numeric distance; equal distances compare as 0, so
				// their relative order is not changed.
				Collections.sort(originalEntries,new Comparator<HashMap<String,String>>() {
					@Override
					public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
						Double d1 = Double.valueOf(lhs.get("distance"));
						Double d2 = Double.valueOf(rhs.get("distance"));
						um.IFDD("didcompare d1:"+d1+"d2: "+d2+"c = " + d1.compareTo(d2));
						if(d1.compareTo(d2) < 0)
							return -1;
						else if(d1.compareTo(d2) > 0)
							return 1;
						else
							return 0;
					}
				});
		    	
				// A new list is needed because the adapter reads the entries field, which is now
				// replaced.
				entries = new ArrayList<HashMap<String,String>>(originalEntries);
				arrayAdapter.notifyDataSetChanged();
	    	}
    	} else {
    		// remember the location until the list has been loaded
    		lastLocation = lastLoc;
    	}
    }
    /**
     * Handles replies from UtilityMaster requests; only the "getLocation" tag is used. A malformed
     * reply is only printed, and the list then stays in feed order.
     */
    public void gotAnswerWithTag(String result, String tag) {
    	
    	if(tag.equals("getLocation")) {
    	
			try {
				// The reply must be a JSON array whose first object holds "lat" and "lng" as JSON
				// strings, since both are cast to String before parsing.
				JSONArray jArray = new JSONArray(result);
				JSONObject jObject = jArray.getJSONObject(0);
				Location lastLoc = new Location("stupid overhead");
				lastLoc.setLatitude(Double.valueOf(((String)jObject.get("lat"))));
				lastLoc.setLongitude(Double.valueOf(((String)jObject.get("lng"))));
				
				sortEntriesByLocation(lastLoc);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
    int idMenu1;
	/**
	 * Runs on the UI thread after each download finishes. In order, it retries on an empty list,
	 * removes listed ids, applies the job exchange filters, groups the manufacturers, and builds
	 * the adapter and listeners. Only then does it set isLoadingDone and apply a stored location.
	 */
	public void loadingDone() {
		// An empty list also covers a failed download, because the task then returns the old,
		// still empty originalEntries. With asyncError going 0, 1, 2, this makes up to three more
		// downloads, four in all, before the dialog.
		if(originalEntries.size() == 0 && asyncError < 3) {
			new DownloadXmlTask().execute(xmlUrl);
			asyncError++;
			NS.Log("extraload: " + asyncError);
			return;
		} else if (originalEntries.size() == 0 && asyncError >= 3) {
			 AlertDialog.Builder adb = new AlertDialog.Builder(this);
			 // The job exchange message also allows that the list is simply empty, since an empty
			 // result there is not always a connection failure.
			 if(itemName.equals("Arbeitgeber") || itemName.equals("Arbeitnehmer")) {
				 adb.setMessage(Html.fromHtml(("<font color='#000000'>Noch keine Einträge vorhanden oder Verbindung zum Server konnte nicht hergestellt werden.</font>")));
			 } else {
				 adb.setMessage(Html.fromHtml(("<font color='#000000'>Verbindung zum Server konnte nicht hergestellt werden, bitte versuchen sie es später nochmal.</font>")));
			 }
			 // a screen that the user has left shows no dialog
			 if (!isFinishing()) {
				 adb.show();
			 }
			 return;
		}
		// The id lists below differ for each item kind. A row with a missing or empty id counts as
		// 0 and is kept.
		NS.Log("Deleting Fake Data...");
		 if(itemName.equals("Fahrzeug")) {
				for(int i=0;i< originalEntries.size();i++) {
					int id = 0;
					if(originalEntries.get(i).containsKey(keyId) && originalEntries.get(i).get(keyId).length() > 0) {
						id= Integer.parseInt(originalEntries.get(i).get(keyId));
					}
					switch(id) {
						case 11632: case 11633:
						case 11635: case 11639: case 11641: case 11617:
						case 11619: case 11622: case 11628: 
						// After a removal the next row shifts into slot i, so i is stepped back to
						// check that slot again.
						originalEntries.remove(i);
						i--; 
					}
				}
			} else if(itemName.equals("Hersteller")) {
				for(int i=0;i< originalEntries.size();i++) {
					int id = 0;
					if(originalEntries.get(i).containsKey(keyId) && originalEntries.get(i).get(keyId).length() > 0) {
						id= Integer.parseInt(originalEntries.get(i).get(keyId));
					}
					switch(id) {
					case 200: case 259: 
					case 756: case 753: case 755: case 754: 
					originalEntries.remove(i);i--; 
					}
				}
			} else if(itemName.equals("Adresse")) {
				for(int i=0;i< originalEntries.size();i++) {
					int id = 0;
					if(originalEntries.get(i).containsKey(keyId) && originalEntries.get(i).get(keyId).length() > 0) {
						id= Integer.parseInt(originalEntries.get(i).get(keyId));
					}
					
					switch(id) {
					case 3338: case 3337: case 3336: case 3339:
					originalEntries.remove(i);i--; 
					}
				}
			}

			NS.Log("Fake Data Deleted.");
			
			// The counts must be integer strings, since each is parsed. Under "Ausbildungsplätze"
			// rows with no trainee places are dropped. Under "Stellenangebote" rows are dropped
			// when all four job counts are 0 and there is no "AAndere" value.
			if(itemName.equals("Arbeitgeber")){
				for(int i = 0; i < originalEntries.size();i++) {
					if(Integer.parseInt(originalEntries.get(i).get("Auszubildender")) == 0 && navTitle.equals("Ausbildungsplätze")) {
						originalEntries.remove(i); i--;
					} else if(Integer.parseInt(originalEntries.get(i).get("Gesellen")) == 0 && Integer.parseInt(originalEntries.get(i).get("Ingenieur")) == 0 && Integer.parseInt(originalEntries.get(i).get("Meister")) == 0 && Integer.parseInt(originalEntries.get(i).get("Techniker")) == 0 && originalEntries.get(i).get("AAndere") == null && navTitle.equals("Stellenangebote")) {
						originalEntries.remove(i); i--;
					}
				}
			}
			// "Schüler" keeps only rows searching for a training place (1), and "Fachkräfte" keeps
			// only those that are not (any value but 1).
			if(itemName.equals("Arbeitnehmer")) {
				for(int i = 0; i < originalEntries.size();i++) {
					if(Integer.parseInt(originalEntries.get(i).get("SucheAusbildungsplatz")) == 0 && navTitle.equals("Schüler")) {
						originalEntries.remove(i); i--;
					} else if(Integer.parseInt(originalEntries.get(i).get("SucheAusbildungsplatz")) == 1 && navTitle.equals("Fachkräfte")) {
						originalEntries.remove(i); i--;
					}
				}
			}
			// This copy is what every other item kind shows. Manufacturers replace it with the
			// grouped list below.
			entries = new ArrayList<HashMap<String,String>>(originalEntries);
			if(itemName.equals("Hersteller")) {
				// The grouped order is premium rows, a "current brands" separator, rows whose
				// Exestiert is 1, a "historic brands" separator, then rows whose Exestiert is 0. A
				// premium row that also has Exestiert appears twice, and a row with neither shows
				// nowhere. Search filters originalEntries, so typing removes the separators and
				// the grouping.
				final List<HashMap<String,String>> tempEntries = new ArrayList<HashMap<String,String>>();
				for(int i=0; i < originalEntries.size();i++) {
					if(originalEntries.get(i).containsKey(keyPremium) && Integer.parseInt(originalEntries.get(i).get(keyPremium)) == 1) {
						tempEntries.add(originalEntries.get(i));
					}
				}
					// A separator is a map holding only "seperatorTitle". getView and the click
					// handler recognise it by that key and by its ViewHolderSection tag.
					HashMap<String,String> seperatorTemp1 = new HashMap<String,String>();
					seperatorTemp1.put("seperatorTitle", "Aktuelle Fahrzeugmarken");
					tempEntries.add(seperatorTemp1);
					
				for(int i=0;i < originalEntries.size();i++) {
					if(originalEntries.get(i).get("Exestiert") != null && Integer.parseInt(originalEntries.get(i).get("Exestiert")) == 1) {
						tempEntries.add(originalEntries.get(i));
					}
				}
					HashMap<String,String> seperatorTemp2 = new HashMap<String,String>();
					seperatorTemp2.put("seperatorTitle", "Historische Fahrzeugmarken");
					tempEntries.add(seperatorTemp2);
				for(int i=0;i < originalEntries.size();i++) {
					if(originalEntries.get(i).get("Exestiert") != null && Integer.parseInt(originalEntries.get(i).get("Exestiert")) == 0) {
						tempEntries.add(originalEntries.get(i));
					}
				}
				entries = tempEntries;
			}
			
			NS.Log("creating ArrayAdapter");
			// The list passed here is only the starting one. getCount and getView below read the
			// outer entries field, so a replaced list shows after notifyDataSetChanged.
			arrayAdapter = new ArrayAdapter<HashMap<String,String>>(
					this, R.layout.listitem_adresse, R.id.textView1,
					entries) {
			
				private String TAG = "ArrayAdapter";
				
				@Override
				public int getCount() {
					return entries.size();
				}
				// Picks the row builder in a fixed order: a "Knoop" title first, then premium
				// rows, then itemName. An unknown itemName falls back to the plain name row. The
				// premium value must be an integer string.
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					int premium = 0;
					
					if(entries.get(position).containsKey(keyPremium)) {
						premium = Integer.valueOf(entries.get(position).get(keyPremium));
					}
					if(navTitle.equals("Knoop")) {
						return listItemCustom(position, convertView, parent);
					} else if(premium == 1) {
						return premium1(position, convertView, parent);
					} else if(itemName.equals("Fahrzeug")) {
						return listItemFahrzeug(position, convertView, parent);
					} else if(itemName.equals("Hersteller")) {
						if(entries.get(position).containsKey("seperatorTitle")) {
							return listItemSeperator(position, convertView, parent);
						} else {
							return listItemHersteller(position, convertView, parent);
						}
					} else if(itemName.equals("Adresse") || itemName.equals("Museum") || itemName.equals("Restauration")) {
						return listItemAdresse(position, convertView, parent);
					} else if(itemName.equals("Termin")) {
						return listItemTermin(position, convertView, parent);
					} else if(itemName.equals("Zeitschrift")) {
						return listItemZeitschrift(position, convertView, parent);
					} else if(itemName.equals("Arbeitnehmer")) {
						return listItemBoerseArbeitnehmer(position, convertView, parent);
					} else if(itemName.equals("Arbeitgeber")) {
						return listItemBoerseArbeitgeber(position, convertView, parent);
						
					} else {
						return listItemHersteller(position, convertView, parent);
					}

				}
				// Each builder reuses convertView only if its tag has the holder type this builder
				// needs; otherwise it inflates a new view, so recycled rows of another kind are
				// never filled wrongly.
				public View listItemCustom(int position, View convertView, ViewGroup parent) {
					
					ViewHolderPremium viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolderPremium) {
							viewHolder = (ViewHolderPremium) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						// Create new VH:
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_menu_small, null);
						
						viewHolder = new ViewHolderPremium();
						
						viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);
						viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
						
						// Remember it in the convertView:
						convertView.setTag(viewHolder);
					}
					
					HashMap<String,String> temp = entries.get(position);

					viewHolder.titleView.setText(temp.get(keyName));
					// A new image download starts on every bind, including binds of a recycled
					// view.
					new DownloadPremiumImageTask(viewHolder.imageView).execute(temp.get("Bild")); 

					return convertView;
					
				}
				// Premium rows show the name, an image from the "Bild" column and the text in the
				// "Beschreibung" column.
				public View premium1(int position, View convertView, ViewGroup parent) {
					
					ViewHolderPremium viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolderPremium) {
							viewHolder = (ViewHolderPremium) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						// Create new VH:
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_menu_small_premium1, null);
						
						viewHolder = new ViewHolderPremium();
						
						viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);
						viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
						viewHolder.descView = (TextView) convertView.findViewById(R.id.textView2);
						// Remember it in the convertView:
						convertView.setTag(viewHolder);
					}
					
					HashMap<String,String> temp = entries.get(position);

					viewHolder.titleView.setText(temp.get(keyName));
					new DownloadPremiumImageTask(viewHolder.imageView).execute(temp.get("Bild")); 
					viewHolder.descView.setText(temp.get(keyPremiumDesc));
					
					return convertView;
					
				}
				
				// Draws the section headers built in loadingDone; its ViewHolderSection tag also
				// makes the click handler ignore these rows.
				public View listItemSeperator(int position, View convertView, ViewGroup parent) {
					
					ViewHolderSection viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolderSection) {
							viewHolder = (ViewHolderSection) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						// Create new VH:
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_seperator, null);
						
						viewHolder = new ViewHolderSection();
						
						viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);

						convertView.setTag(viewHolder);
					}
					
					HashMap<String,String> temp = entries.get(position);

					viewHolder.titleView.setText(temp.get("seperatorTitle"));
					
					return convertView;
					
				}
				// ViewHolder is shared by the manufacturer, vehicle, address and magazine layouts.
				// Reuse by tag type is only correct because one screen uses a single one of these
				// layouts, plus the other holder types.
				public View listItemHersteller(int position, View convertView, ViewGroup parent) {
					
					ViewHolder viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolder) {
							viewHolder = (ViewHolder) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_hersteller, null);
						
						viewHolder = new ViewHolder();
						
						viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);

						convertView.setTag(viewHolder);
					}
					
					HashMap<String,String> temp = entries.get(position);

					viewHolder.titleView.setText(temp.get(keyName));
					
					return convertView;
					
				}
				public View listItemFahrzeug(int position, View convertView, ViewGroup parent) {
					
					ViewHolder viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolder) {
							viewHolder = (ViewHolder) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						// Create new VH:
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_fahrzeug, null);
						
						viewHolder = new ViewHolder();
						viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);
						viewHolder.descView = (TextView) convertView.findViewById(R.id.textView2);
						viewHolder.optionalView = (TextView) convertView.findViewById(R.id.textView3);
						
						convertView.setTag(viewHolder);
					}
					
					
					HashMap<String,String> temp = entries.get(position);

					viewHolder.titleView.setText(temp.get(keyName));
					viewHolder.descView.setText(temp.get(keyAusfuehrung));
					// Shows, for example, "1955 bis 1962"; a missing value shows as "null".
					viewHolder.optionalView.setText(temp.get(keyBaujahrVon) + " bis " + temp.get(keyBaujahrBis));
					
					return convertView;
					
				}
				
				
				public View listItemAdresse(int position, View convertView, ViewGroup parent) {
					
					ViewHolder viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolder) {
							viewHolder = (ViewHolder) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						// Create new VH:
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_adresse, null);
						
						viewHolder = new ViewHolder();
						viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);
						viewHolder.descView = (TextView) convertView.findViewById(R.id.textView2);
						viewHolder.optionalView = (TextView) convertView.findViewById(R.id.textView3);
						convertView.setTag(viewHolder);
					}
					
					HashMap<String,String> temp = entries.get(position);

					viewHolder.titleView.setText(temp.get(keyName));
					// Missing values show as "null" in the text, for example "null, Hamburg".
					viewHolder.descView.setText(temp.get(keyPLZ) +", "+ temp.get(keyOrt));
					viewHolder.optionalView.setText(temp.get(keyLand));
					
					return convertView;
					
				}
				// Event rows add the DatumVon and DatumBis strings as given in the feed, without
				// reformatting.
				public View listItemTermin(int position, View convertView, ViewGroup parent) {
					ViewHolderTermin viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolderTermin) {
							viewHolder = (ViewHolderTermin) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						// Create new VH:
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_termin, null);
						
						viewHolder = new ViewHolderTermin();
						viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);
						viewHolder.descView = (TextView) convertView.findViewById(R.id.textView2);
						viewHolder.optionalView = (TextView) convertView.findViewById(R.id.textView3);
						viewHolder.startView = (TextView) convertView.findViewById(R.id.textView4);
						viewHolder.endeView = (TextView) convertView.findViewById(R.id.textView5);
						convertView.setTag(viewHolder);
					}
					
					HashMap<String,String> temp = entries.get(position);
					viewHolder.titleView.setText(temp.get(keyName));
					viewHolder.descView.setText(temp.get(keyPLZ) +", "+ temp.get(keyOrt));
					viewHolder.optionalView.setText(temp.get(keyLand));
					viewHolder.startView.setText(temp.get(keyDatumVon));
					viewHolder.endeView.setText(temp.get(keyDatumBis));
					return convertView;
					
				}
				public View listItemZeitschrift(int position, View convertView, ViewGroup parent) {
					
                  	Log.d(TAG,"listItemFahrzeug");
					ViewHolder viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolder) {
							viewHolder = (ViewHolder) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						// Create new VH:
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_zeitschrift, null);
							
							viewHolder = new ViewHolder();
							
							viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);
							viewHolder.descView = (TextView) convertView.findViewById(R.id.textView2);
							
							convertView.setTag(viewHolder);
						}
						
						
						
						HashMap<String,String> temp = entries.get(position);
					
						viewHolder.titleView.setText(temp.get(keyName));
						viewHolder.descView.setText(temp.get(keyVerlag));
					
					return convertView;
					
				}
				// Job seeker rows show the full name, postcode and town, country and distance. "-
				// KM" is reset on every bind, so a recycled view never keeps an older row's
				// distance.
				public View listItemBoerseArbeitnehmer(int position, View convertView, ViewGroup parent) {
					
					ViewHolderBoerseArbeitnehmer viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolderBoerseArbeitnehmer) {
							viewHolder = (ViewHolderBoerseArbeitnehmer) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						// Create new VH:
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_boerse_person, null);
						
						viewHolder = new ViewHolderBoerseArbeitnehmer();
						viewHolder.nameView = (TextView) convertView.findViewById(R.id.textView1);
						viewHolder.PLZView = (TextView) convertView.findViewById(R.id.textView2);
						viewHolder.landView = (TextView) convertView.findViewById(R.id.textView3);
						viewHolder.distanceView = (TextView) convertView.findViewById(R.id.textView4);
						convertView.setTag(viewHolder);
					}
					
					HashMap<String,String> temp = entries.get(position);

					viewHolder.nameView.setText(temp.get("Vorname") + " " + temp.get("Nachname"));
					viewHolder.PLZView.setText(temp.get("PLZ") + ", " + temp.get("Ort"));
					viewHolder.landView.setText(temp.get("Land"));
					viewHolder.distanceView.setText("- KM");
					// Rows marked 9001 by the location sort stay at "- KM". A distance of 12.345
					// shows as "12.35 KM".
					if((temp.get("distance") != null && Double.valueOf(temp.get("distance")) <= 9000) ){
						viewHolder.distanceView.setText(formatter.format(Double.valueOf(temp.get("distance"))) + " KM");			
					}
					
					return convertView;
					
				}
				
				// Company rows add a logo whose path comes from the "FirmenLogo" column and is
				// appended to a fixed host.
				public View listItemBoerseArbeitgeber(int position, View convertView, ViewGroup parent) {
					
					ViewHolderBoerseArbeitgeber viewHolder = null;
					if(convertView != null) {
						if (convertView.getTag() instanceof ViewHolderBoerseArbeitgeber) {
							viewHolder = (ViewHolderBoerseArbeitgeber) convertView.getTag();
						}
					}
					
					if(null == viewHolder) {
						// Create new VH:
						convertView = ((LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.listitem_boerse_firma, null);
						
						viewHolder = new ViewHolderBoerseArbeitgeber();
						viewHolder.nameView = (TextView) convertView.findViewById(R.id.textView1);
						viewHolder.PLZView = (TextView) convertView.findViewById(R.id.textView2);
						viewHolder.landView = (TextView) convertView.findViewById(R.id.textView3);
						viewHolder.distanceView = (TextView) convertView.findViewById(R.id.textView4);
						viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
						convertView.setTag(viewHolder);
					}
					HashMap<String,String> temp = entries.get(position);

					viewHolder.nameView.setText(temp.get("Firma"));
					viewHolder.PLZView.setText(temp.get("PLZ") + ", " + temp.get("Ort"));
					viewHolder.landView.setText(temp.get("Land"));
					viewHolder.distanceView.setText("- KM");
					
					if(temp.get("distance") != null && Double.valueOf(temp.get("distance")) <= 9000 ){
						viewHolder.distanceView.setText(formatter.format(Double.valueOf(temp.get("distance"))) + " KM");
					}
					String url = "http://listing-host.example" + entries.get(position).get("FirmenLogo");
					
					// Clearing the image first keeps a recycled view from showing the previous
					// row's logo while the new one loads.
					viewHolder.imageView.setImageBitmap(null);
					um.IFDD("get image from: " + url);
				
					
					new DownloadPremiumImageTask(viewHolder.imageView).execute(url);
					
					return convertView;
				
				}
				
			};

			NS.Log("activate ArrayAdapter");
			setListAdapter(arrayAdapter);
	
		
		// The click listener, the search watcher and the stored location are wired only after the
		// first successful load, because each of them reads entries or arrayAdapter.
		ListView lv = getListView();
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	    		// ArrayAdapter uses the position as the item id, so selectedId equals position.
	    		int selectedId = (int)id;       		
	    	
	    		
	    		if(view.getTag() instanceof ViewHolderSection) {
	    			return;
	    		}
	    		int premium = 0;
	    		
				if(entries.get(position).containsKey(keyPremium)) {
					premium = Integer.valueOf(entries.get(position).get(keyPremium));
				}
				// Ordinary rows open a detail or child screen. Premium rows and every row of a
				// "Knoop" screen open the URL in their "URL" column in a browser.
				if (premium != 1 && !navTitle.equals("Knoop")) {
    		
			    	// The id column must hold an integer string, or parseInt throws on the tap.
			    	int ListId = Integer.parseInt(entries.get(selectedId).get(keyId));
			    	NS.Log("selectedid " + ListId);
		    		// inheritedInfo is changed in place, so after the tap this screen's map also
		    		// carries the child's keys; the fields read in onCreate keep their values.
		    		inheritedInfo.put(keyId, entries.get(selectedId).get(keyId));
			    	NS.Log("starting new intent...");
			    	// A manufacturer opens another list of its models, for example xmlUrl followed
			    	// by "&idHersteller=42", with itemName switched to "Fahrzeug".
			    	if (keyId.equals("idHersteller")) {
						inheritedInfo.put("xmlUrl", xmlUrl+ "&" + keyId + "=" + ListId);
						inheritedInfo.put("itemName", "Fahrzeug");
						inheritedInfo.put("navTitle", "Modelle");
				    	Intent intent = new Intent(getApplicationContext(), ListViewController.class);
				    	intent.putExtra("inheritedInfo", inheritedInfo);
				    	startActivity(intent);
					} else if (keyId.equals("idFahrzeugFilter")) {
						// A vehicle opens its detail screen with "xmlStart" and
						// "?idFahrzeugFilter=" followed by the id, so "xmlStart" must hold the
						// base address without a query.
						inheritedInfo.put("xmlUrl", inheritedInfo.get("xmlStart") + "?" + keyId+ "=" + ListId);
						inheritedInfo.put("itemName", itemName);
						inheritedInfo.put("navTitle", "Details");
				    	Intent intent = new Intent(getApplicationContext(), FahrzeugViewController.class);
				    	intent.putExtra("inheritedInfo", inheritedInfo);
				    	startActivity(intent);
					} else if (itemName.equals("Arbeitnehmer")) {
						// Both job exchange kinds open a web page whose id comes from the
						// "idArbeitnehmer" column; only the page and the form marker differ.
						inheritedInfo.put("directURL", "http://listing-host.example/Ausbildungsboerse/Arbeitnehmer-Detail.php?KommtFromForm=An&id="+entries.get(selectedId).get("idArbeitnehmer"));
						inheritedInfo.put("itemName", itemName);
						inheritedInfo.put("navTitle", "Details");
				    	Intent intent = new Intent(getApplicationContext(), WebViewController.class);
				    	intent.putExtra("inheritedInfo", inheritedInfo);
				    	startActivity(intent);
					} else if (itemName.equals("Arbeitgeber")) {
						inheritedInfo.put("directURL", "http://listing-host.example/Ausbildungsboerse/Arbeitgeber-Detail.php?KommtFromForm=Ag&id="+entries.get(selectedId).get("idArbeitnehmer"));
						inheritedInfo.put("itemName", itemName);
						inheritedInfo.put("navTitle", "Details");
				    	Intent intent = new Intent(getApplicationContext(), WebViewController.class);
				    	intent.putExtra("inheritedInfo", inheritedInfo);
				    	startActivity(intent);
					} else {
						// All other kinds build the detail address from "xmlStart" and "xmlPart2",
						// which must already hold a query, since the id is appended with "&".
						inheritedInfo.put("xmlUrl", inheritedInfo.get("xmlStart") + inheritedInfo.get("xmlPart2") + "&" + keyId+ "=" + ListId);
						inheritedInfo.put("itemName", itemName);
						inheritedInfo.put("navTitle", "Details");
				    	Intent intent = new Intent(getApplicationContext(), AnotherViewController.class);
				    	intent.putExtra("inheritedInfo", inheritedInfo);
				    	startActivity(intent);
					}
				} else {
					if(globalDebug == 1) {
						System.out.println("starting new intent..."); 
					}
					
					
					// A missing or malformed URL leaves no app able to handle the intent; that
					// case is caught and logged, and the tap does nothing.
					try {
					    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(entries.get(position).get(keyPremiumURL)));
					    startActivity(i);
					    NS.Log("hp gets called");
					} catch (ActivityNotFoundException e) {
					    Log.e("", "Browser failed", e);
					    NS.Log("browser failed" + e);
					}
				}
			}
		});
		
        final EditText edit=(EditText)findViewById(R.id.searchText);
        edit.addTextChangedListener(new TextWatcher() { 
           @Override  
           public void onTextChanged(CharSequence s, int start, int before, int count) {
        	   
        	   // The query is lowercased here, and complexFilter lowercases the row text, so
        	   // matching ignores case. Each keystroke filters the full originalEntries list
        	   // again, so the radial search order of entries is lost.
        	   entries = complexFilter(originalEntries,s.toString().toLowerCase());
        	   arrayAdapter.notifyDataSetChanged();
           }  
           @Override public void beforeTextChanged(CharSequence s, int start, int count,  int after) {} 
           @Override public void afterTextChanged(Editable s) {} 
         }); 
        
        NS.Log("loading Done!");
        // The flag is set before the call below, so a stored position now sorts instead of being
        // stored again; a null stored position does nothing.
        isLoadingDone = true;
    	sortEntriesByLocation(lastLocation);
	}
	/**
	 * Returns the rows where every space-separated word appears in at least one searched field of
	 * the row. For example, "opel berlin" keeps a row named "Opel Club" in the town "Berlin". An
	 * empty query splits into one empty word, which every string contains, so all rows return. An
	 * itemName outside these groups returns an empty list.
	 */
	@SuppressLint("DefaultLocale")
	private List<HashMap<String,String>> complexFilter(List<HashMap<String,String>> input, CharSequence searchString) {
		
		List<HashMap<String,String>> searchedEntries = new ArrayList<HashMap<String,String>>();
		// Splitting on single spaces turns a double space into an empty word, which matches
		// everything, so it never hides rows.
		String[] searchWords = searchString.toString().split(" ");
		
		if (itemName.equals("Hersteller")) {
			for (HashMap<String,String> e:input) {
				boolean found = true;
				
				// Only the name is searched for manufacturers; the vehicle branch also searches
				// the "Ausfuehrung" text.
				for(String word:searchWords) {
					boolean a = e.get(keyName).toLowerCase().contains(word);
					if(!a) { found = false; }
					
				}
				if(found) {
					searchedEntries.add(e);
				}
			}
		} else if (itemName.equals("Fahrzeug")) {
			for (HashMap<String,String> e:input) {
				boolean found = true;
				
				for(String word:searchWords) {
					boolean a = e.get(keyName).toLowerCase().contains(word);
					boolean d = e.get(keyAusfuehrung).toLowerCase().contains(word);
					if(!a && !d) { found = false; }
					
				}
				if(found) {
					searchedEntries.add(e);
				}
			}
		} else if (itemName.equals("Adresse") || itemName.equals("Museum") || itemName.equals("Termin") || itemName.equals("Restauration") || itemName.equals("Arbeitgeber") || itemName.equals("Arbeitnehmer")) {
			// Address-like kinds and the job exchange share this branch. Matching uses
			// UtilityMaster.stringAContainsB with its third argument set to false.
			for (HashMap<String,String> e:input) {
				boolean found = true;
				
				for(String word:searchWords) {
					// the job exchange names a company or a person
					boolean a = um.stringAContainsB(e.get(keyName),word,false) || um.stringAContainsB(e.get("Firma"),word,false) || um.stringAContainsB(e.get("Vorname"),word,false) || um.stringAContainsB(e.get("Nachname"),word,false);
					boolean b = um.stringAContainsB(e.get(keyOrt),word,false);
					boolean c = um.stringAContainsB(e.get(keyPLZ),word,false);
					boolean d = um.stringAContainsB(e.get(keyLand),word,false);
					if(!a && !b && !c && !d) { found = false; }
					
				}
				if(found) {
					searchedEntries.add(e);
				}
			}
		} else if (itemName.equals("Zeitschrift")) {
			// Magazine rows must have all five columns, since each is lowercased without a null
			// check.
			for (HashMap<String,String> e:input) {
				boolean found = true;
				
				for(String word:searchWords) {
						boolean a = e.get(keyName).toLowerCase().contains(word);
						boolean b = e.get(keyOrt).toLowerCase().contains(word);
						boolean c = e.get(keyPLZ).toLowerCase().contains(word);
						boolean d = e.get(keyLand).toLowerCase().contains(word);
						boolean f = e.get(keyVerlag).toLowerCase().contains(word);
					
					if(!a && !b && !c && !d && !f) { found = false; }
					
				}
				if(found) {
					searchedEntries.add(e);
				}
			}
		}
		
		
		
		NS.Log("return results " + searchedEntries.size());
		
		return searchedEntries;
	}
	
	
	
	 /**
	  * Holders cache a row's child views and are stored as the row's tag. The builders choose a
	  * holder by its class, so each layout family needs a distinct holder type.
	  */
	 private static class ViewHolder {
            public TextView descView;
            public TextView optionalView;
            public TextView titleView;
     }
	 private static class ViewHolderPremium {
		    public TextView titleView;
		    public ImageView imageView;
		    public TextView descView;
	 }
	 private static class ViewHolderTermin {
           public TextView descView;
           public TextView optionalView;
           public TextView titleView;
           public TextView startView;
           public TextView endeView;
	}
	 
	 private static class ViewHolderSection {
		    public TextView titleView;
	 }
	 private static class ViewHolderBoerseArbeitnehmer {
           public TextView nameView;
           public TextView PLZView;
           public TextView distanceView;
           public TextView landView;
	 }
	 
	 private static class ViewHolderBoerseArbeitgeber {
         public TextView nameView;
         public TextView PLZView;
         public TextView distanceView;
         public TextView landView;
         public ImageView imageView;
	 }
	 
	/**
	 * Called on the UI thread once the address or GPS position is known. It computes distances
	 * from loc for the rows now shown, sorts those rows nearest first, writes the distance into
	 * the country field, then dismisses progress and turns the button into a map link. It sorts
	 * entries and not originalEntries.
	 */
	private void initRadialSearch(Location loc, final AlertDialog progress) {
		
		// With no position the progress dialog stays open, since the method returns before it is
		// dismissed.
		if (loc == null) {
			um.IFDD("location is null!");
			return;
		}
		
		um.IFDD("sortEntriesByLocation");
		if(loc != null) {
			for(int i=0;i < entries.size();i++) {
				HashMap<String,String> temp = entries.get(i);
				// Radial search reads the "lat" and "lon" columns, not the "geoLat" and "geoLon"
				// used by sortEntriesByLocation. Values that are missing, empty or contain "error"
				// get the 9001 marker.
				if(temp.get("lat") != null && !temp.get("lat").isEmpty() && temp.get("lon") != null && !temp.get("lon").isEmpty() && !temp.get("lat").contains("error") && !temp.get("lon").contains("error")) {
		    		temp.put("distance", String.valueOf(um.getGreatCircle(loc.getLatitude(), loc.getLongitude(), Double.parseDouble(temp.get("lat")), Double.parseDouble(temp.get("lon")))));
		    	} else {
		    		temp.put("distance", "9001");
		    	}
			}
			
			Collections.sort(entries,new Comparator<HashMap<String,String>>() {
				@Override
				public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
					Double d1 = Double.valueOf(lhs.get("distance"));
					Double d2 = Double.valueOf(rhs.get("distance"));
					if(d1.compareTo(d2) < 0)
						return -1;
					else if(d1.compareTo(d2) > 0)
						return 1;
					else
						return 0;
				}
			});
	}
	
		// show the distance in place of the country
		for(int i=0;i < entries.size();i++) {
			// The address and event rows show the country field on their third line, which is why
			// it holds the distance text from here on.
			if(entries.get(i).get("distance") != null && !entries.get(i).get("distance").isEmpty()) {
				if(entries.get(i).get("distance") == "9001") {
					entries.get(i).put(keyLand, "Entfernung Unbekannt");
				} else {
					entries.get(i).put(keyLand, formatter.format(Float.valueOf(entries.get(i).get("distance"))) + " KM");
				}
			}
		}

	// The dismissal and refresh are posted to the UI thread, which also makes the method work if
	// it is ever called off that thread.
	ListViewController.this.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			progress.dismiss();
			arrayAdapter.notifyDataSetChanged();
			
			final Button buttonRadialSearch = ((Button)findViewById(R.id.btnRadialSearch));
			buttonRadialSearch.setText("Zur Kartenansicht");
			// This replaces the button's earlier click action. The current entries, with their
			// distances, are stored in the application object for the map screen to read.
			buttonRadialSearch.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	((TempStoreSingleton) getApplicationContext()).setEntries(entries);
			    	inheritedInfo.put("itemName", itemName);
			    	inheritedInfo.put("keyId", keyId);
			    	Intent in = new Intent(getApplicationContext(), RadialSearchViewController.class);
			    	in.putExtra("inheritedInfo", inheritedInfo);
			    	startActivity(in);
			    }
			});
		}
	});	
	}
	   
    /**
     * Scales bmp so its longer side equals the screen width times mult and keeps the aspect ratio.
     * For example, a 1080 pixel wide screen and mult 0.25 give 270, a 400x200 bitmap becomes
     * 270x135, and a 200x400 one becomes 135x270.
     */
    @SuppressLint("NewApi")
	public Bitmap fixBitmap(Bitmap bmp,double mult) {
		
	    Display display = getWindowManager().getDefaultDisplay();
	    int width;
	    Point size = new Point();
	    // Display.getSize needs API level 13; older systems use the deprecated getWidth.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        display.getSize(size);
	        width = size.x;
	     
	    } else {
	    	@SuppressWarnings("deprecation")
			int w = display.getWidth();
	    	width = w;
	    }
    	width = (int) (width * mult);
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		NS.Log("bmpSize: " + bmpWidth + "*" + bmpHeight);
		int scaledWidth;
		int scaledHeight;
		// the longer side gets the target size, the other keeps the aspect ratio
		if (bmpWidth >= bmpHeight) {
			double ratio = (double) bmpHeight / bmpWidth;
	    	scaledHeight = (int) (width * ratio);
	    	scaledWidth = width;
		} else {
			double ratio = (double) bmpWidth / bmpHeight;
	    	scaledWidth = (int) (width * ratio);
	    	scaledHeight = width;
		}
		NS.Log("newSize: " + scaledWidth + "*" + scaledHeight);
		return Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
	}
	
	/**
	 * The first decode with inJustDecodeBounds fills only the size fields of options; the second
	 * decodes the pixels with those same options.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Sets the keys a later screen reads, then shows the dialog. The dialog's two buttons go to
	 * the address and GPS handlers below, which both use dialogLocationSwitch.
	 */
	public void buttonRadialSearchOnAction(View view) {
		um.IFDD("click");
		
		// Here "xmlPart2" is appended with no id, unlike in the row click handler.
		inheritedInfo.put("xmlUrl", inheritedInfo.get("xmlStart") + inheritedInfo.get("xmlPart2"));
		inheritedInfo.put("itemName", itemName);
		inheritedInfo.put("navTitle", "Umgebungssuche");
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLocationSwitchView = inflater.inflate(R.layout.dialog_locationswitch, null);
		builder.setView(dialogLocationSwitchView);
		
		dialogLocationSwitch = builder.show();

	}
	/**
	 * Needs at least four characters and a network connection before it asks for the address. The
	 * lookup runs on a new thread, and the result comes back on the UI thread, where
	 * initRadialSearch is called or an error toast is shown.
	 */
	public void buttonDialogUseAddressOnAction(View view) {
		final LocationMaster myLocation = new LocationMaster();
		if(((EditText) dialogLocationSwitch.findViewById(R.id.address)).getText().length() < 4) {
			um.toastWithTitleAndMessageDestroyAfter("","Bitte gültige Adresse eingeben.",2000, this);
			return;
		}
		if(!um.isConnected(this)) {
			um.toastWithTitleAndMessageDestroyAfter("","OYA kann keine Verbindung mit Google herstellen. Versuche es später erneut.",2000, this);
			return;
		}
		
		dialogLocationSwitch.dismiss();
		final AlertDialog progress = um.toastWithTitleAndMessage("","Adresse wird gesucht...", this);
		// The text is read after dismiss, because the dismissed dialog's views still hold their
		// contents.
		final String address = ((EditText) dialogLocationSwitch.findViewById(R.id.address)).getText().toString();
		// the geocoder may wait on the network: it is asked on a background thread
		new Thread(new Runnable() {
			public void run() {
				final Address loc = myLocation.getLocationForAddress(ListViewController.this, address);
				runOnUiThread(new Runnable() {
					public void run() {
						if (loc != null) {
							um.IFDD("got location...updating map");
							Location locLoc = new Location("");
							locLoc.setLongitude(loc.getLongitude());
							locLoc.setLatitude(loc.getLatitude());
							initRadialSearch(locLoc, progress);
						} else {
							progress.dismiss();
							um.toastWithTitleAndMessageDestroyAfter("","Adresse kann von Google nicht aufgelöst werden.",2000, ListViewController.this);
						}
					}
				});
			}
		}).start();
	}
	/**
	 * Starts a position request and shows a progress dialog. A result below 1 means no request was
	 * started: -1 is a missing permission and 0 is disabled GPS. In both cases the progress dialog
	 * is dismissed here, because no location callback will come.
	 */
	public void buttonDialogUseGPSOnAction(View view) {
		LocationMaster myLocation = new LocationMaster();
		dialogLocationSwitch.dismiss();
		final AlertDialog progress = um.toastWithTitleAndMessage("","GPS Position wird abgerufen...", this);
		int errorcode = myLocation.getLocation(this, this, new LocationResult() {
			@Override
			public void gotLocation(final Location location) {
				um.IFDD("got location...updating map");
				// the last known location comes on the timer's thread: the list is sorted on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						initRadialSearch(location, progress);
					}
				});
			}
		});
		if (errorcode < 1) {
			progress.dismiss();
			if (errorcode == -1) {
				um.toastWithTitleAndMessage("","OYA hat noch keine Berechtigung um deine Position abzurufen. (Sollte keine Anfrage auftauchen so kannst du dies unter Einstellungen --> Apps ändern.)", this);
			} else if (errorcode == 0) {
				um.toastWithTitleAndMessageDestroyAfter("","GPS ist deaktiviert oder nicht verfügbar.",2000, this);
			}
		}
	}
   /**
    * Downloads and parses the feed off the UI thread, then hands control to loadingDone on the UI
    * thread. Each execute needs a new instance, which is why loadingDone creates a new task for
    * every retry.
    */
   private class DownloadXmlTask extends AsyncTask<String, Void, List<HashMap<String,String>>> {        
		@Override
		protected List<HashMap<String,String>> doInBackground(String... urls) {
            try {
                return loadXmlFromNetwork(urls);
            } catch (IOException e) {
            	// On a network or parse failure the current originalEntries is returned unchanged;
            	// on a first load it is empty, which makes loadingDone retry.
            	return originalEntries;
            } catch (XmlPullParserException e) {
            	return originalEntries;
            }
        }
        @Override
        protected void onPostExecute(List<HashMap<String,String>> result) {
            if(globalDebug == 1) {
               NS.Log("asynctask done");
               NS.Log("arraysize = " + result.size());
            }
            loadingDone();
            
        }
        
        /**
         * Assigns originalEntries on the background thread. A failure inside parse leaves the old
         * list in place, and the stream is closed in every case.
         */
        private List<HashMap<String,String>> loadXmlFromNetwork(String... urlString) throws XmlPullParserException, IOException {
            MainParserXML parserXML = new MainParserXML(inheritedInfo);
            InputStream stream = null;
            
            try {
                stream = downloadUrl(urlString);   
                originalEntries = parserXML.parse(stream);
            } finally {
                if (stream != null) {
                   stream.close();
                } 
            }     
            
           
			return originalEntries;

        }
        /**
         * Only the first URL is used. The 15 second read and connect limits make a stalled server
         * fail with an IOException instead of blocking the task.
         */
        private InputStream downloadUrl(String... urlAdress) throws IOException {
            URL url = new URL(urlAdress[0]);
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            return conn.getInputStream();
       
        }
    }
   /**
    * Loads one image URL off the UI thread and sets it, scaled, on the ImageView given to the
    * constructor.
    */
   private class DownloadPremiumImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadPremiumImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	    
	    @Override
	    protected Bitmap doInBackground(String... params) {
	        String urldisplay = params[0];
	        Bitmap mIcon11 = null;
	        // Any failure, including a null or malformed URL, is logged and gives a null bitmap; a
	        // stream that cannot be decoded also gives null.
	        try (InputStream in = new URL(urldisplay).openStream()) {
	            mIcon11 = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	            Log.e("Error", String.valueOf(e.getMessage()));
	            e.printStackTrace();
	        }
	        return mIcon11;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	// On a null result the view keeps its current image. The company row builder clears it
	    	// before each download.
	    	if(result != null) {
	    		// Job exchange logos are scaled to half the screen width and all other images to a
	    		// quarter.
	    		if(itemName.equals("Arbeitgeber") || itemName.equals("Arbeitnehmer")) {
	    			bmImage.setImageBitmap(fixBitmap(result,0.5));
	    		} else {
	    			bmImage.setImageBitmap(fixBitmap(result,0.25));
	    		}
	    	}
	    }
	}
}
