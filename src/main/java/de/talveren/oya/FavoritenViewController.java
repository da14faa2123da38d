/*
 * Lists the user's saved favourite vehicles, keeping them in a private app file as one
 * Java-serialized list of string maps. onCreate reads the caller's "inheritedInfo" map and its
 * "lastActivity" value picks one action: add that map as a new favourite, remove the favourite
 * with the same id, or just load the list. Every save rewrites the whole file and then reads it
 * back into entries, and the adapter redraws from that field. Tapping a row opens
 * FahrzeugViewController with the row's map plus a detail URL built from its id.
 */
package de.talveren.oya;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoritenViewController extends Activity {

	/**
	 * Current favourites, one map per vehicle. loadAllCars replaces this field with a new list, so
	 * code must read the field each time and not keep an old reference.
	 */
	private List<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
	/**
	 * Key/value context passed between activities as the "inheritedInfo" extra. It drives the
	 * title and the start-up action, and is forwarded to the next screen.
	 */
	private HashMap<String, String> inheritedInfo = new HashMap<String, String>();
	private ArrayAdapter<HashMap<String, String>> arrayAdapter;
	/**
	 * Name of the private file in app storage that holds the serialized favourites list.
	 */
	String FILENAME = "favoriten";
		
	// Keys für die Arrays
	private String keyId;
	private String keyName;
	private String keyAusfuehrung;
	private String keyBaujahrVon;
	private String keyBaujahrBis;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Custom Title Bar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // Ganz wichtig
        // Content is set only after requestWindowFeature, because Android accepts window features
        // only before setContentView; the custom title layout is then placed into that feature.
        setContentView(R.layout.list_favoriten);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);

        NS.Log("FavoritenViewController Activated");
        
        // Wir bekommen die Infos von voriger View
        Intent intent = getIntent();
        // The launching intent must carry this extra; if it is missing the map is null and the
        // navTitle lookup below throws.
        inheritedInfo = (HashMap<String, String>) intent.getSerializableExtra("inheritedInfo");

        // Keyboard nicht sofort öffnen
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ((TextView) findViewById(R.id.navTitle)).setText(inheritedInfo.get("navTitle")); 
		     
        // Buttons 
        final Button btnAnfang = (Button) findViewById(R.id.btnAnfang);
        final Button btnBack = (Button) findViewById(R.id.btnBack);

        // Buttonlistener
        btnAnfang.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        	    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        	    // CLEAR_TOP brings an existing MainActivity to the front and closes the activities
        	    // above it, instead of stacking a new copy.
        	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	    startActivity(intent);
        	}
        });
        
        btnBack.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
		
		// These strings are the map keys used by stored favourites; keyId doubles as the query
		// parameter name in the detail URL.
		keyId = "idFahrzeugFilter";
		keyName = "Modell";
		keyAusfuehrung = "Ausfuehrung";
		keyBaujahrVon = "BaujahrVon";
		keyBaujahrBis = "BaujahrBis";
		
		// ArrayAdapter mit eigenem Layout
		arrayAdapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.listitem_fahrzeug, R.id.textView1, entries) {
			public View getView(int position, View convertView, ViewGroup parent) {

				View row = null;
				// Rows are inflated only when the list has none to recycle; the ViewHolder kept in
				// the tag saves the findViewById lookups when a row is reused.
				if(convertView == null){
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.listitem_fahrzeug, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.titleView = (TextView) row.findViewById(R.id.textView1);//Attributbezeichner
					viewHolder.descView = (TextView) row.findViewById(R.id.textView2); //Ausführungdatensatz
					viewHolder.optionalView = (TextView) row.findViewById(R.id.textView3); //BaujahrDatensatz
					row.setTag(viewHolder);
				} else {
					row = convertView;
				}

				ViewHolder holder = (ViewHolder) row.getTag();
				HashMap<String, String> infoMap = entries.get(position); 
				holder.titleView.setText(infoMap.get(keyName));
				holder.descView.setText(infoMap.get(keyAusfuehrung));    
				// String concatenation turns a missing year into "null", so a map without both
				// year keys shows text such as "null bis null".
				holder.optionalView.setText(infoMap.get(keyBaujahrVon) +" bis "+infoMap.get(keyBaujahrBis));
				
				return row;
			}
			
			@Override
			public int getCount() {
				return entries.size();
			}
			
		};
						
		ListView listView = (ListView) findViewById(R.id.arrayList);
		listView.setAdapter(arrayAdapter);
			
		// Wenn ein Eintrag angeklickt wird
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Fahrzeug wurde geklickt, die Details werden im nächsten View geladen
				int index = (int)id;
				// For an ArrayAdapter the row id equals its position, so it indexes entries
				// directly; parseInt throws if the stored id is not numeric.
				int selectedid = Integer.parseInt(entries.get(index).get(keyId));
				NS.Log("selectedid "+selectedid);
				
				// This is the stored map itself, so the keys added below also change that entry in
				// memory.
				inheritedInfo = entries.get(index);
									
				// Die Id speichern, damit wir im nächsten Activity darauf zugreifen können
				inheritedInfo.put(keyId, entries.get(index).get(keyId));
									
				// Wir wollen mit einer fertigen URL und den kompletten InheritedInfos auf dem nächsten View landen
				NS.Log("starting new intent...");
				// For xmlStart "…/detail" and id 42, xmlUrl becomes
				// "…/detail?idFahrzeugFilter=42".
				inheritedInfo.put("xmlUrl", inheritedInfo.get("xmlStart") + "?" + keyId + "=" + selectedid);
				inheritedInfo.put("navTitle","Details");
				inheritedInfo.put("lastActivity","FavoritenViewController");
				Intent intent = new Intent(getApplicationContext(), FahrzeugViewController.class);
				intent.putExtra("inheritedInfo", inheritedInfo);
				startActivity(intent);

			}

	    }); 
		
		// "lastActivity" must be set or this throws. A return from the detail screen means "save
		// this car", the marker "deleteCar" means remove the car with inheritedInfo's id, and
		// anything else just shows the list.
		if(inheritedInfo.get("lastActivity").equals("FahrzeugViewController")) {
			
			saveCar(inheritedInfo);
			
		} else if(inheritedInfo.get("lastActivity").equals("deleteCar")) {
			
			deleteCar();
			
		} else {
			
			loadAllCars();
			
		}
		

 }

 
  /**
   * Replaces entries with the list read from the file. If the file is missing or cannot be read,
   * entries keeps its previous contents (empty on first start), and the adapter is still told to
   * redraw.
   */
  public void loadAllCars() {
	  try (FileInputStream fis = openFileInput(FILENAME);
	       ObjectInputStream ois = new ObjectInputStream(fis)) {
	      entries = (List<HashMap<String, String>>) ois.readObject();
	  }
	  catch(FileNotFoundException fnfe) {
		  NS.Log("EXCEPTION: INPUT FILE NOT FOUND");
	      fnfe.printStackTrace();
	  }
	  catch(IOException ioe) {
		  NS.Log("EXCEPTION: OBJECT INPUT");
	      ioe.printStackTrace();
	  } catch (ClassNotFoundException e) {
		  NS.Log("EXCEPTION: CLASS NOT FOUND");
		  e.printStackTrace();
	  }
	  NS.Log("LOAD arraysize = " + entries.size());
	  arrayAdapter.notifyDataSetChanged();
  }
  
 /**
  * Reloads first so the new car is appended to what is on disk rather than to an older list. There
  * is no check for an existing id, so saving the same car twice stores it twice.
  */
 public void saveCar(HashMap<String, String> car) {
	loadAllCars();
	
	entries.add(car);
	NS.Log("SAVE arraysize = " + entries.size());
	
	saveAllCars();
 }
 
 /**
  * Overwrites the whole file with the current list, then reloads it so entries and the list view
  * show exactly what was written.
  */
 public void saveAllCars() {
      try {
          FileOutputStream fos = this.openFileOutput(FILENAME, Context.MODE_PRIVATE);
          ObjectOutputStream oos = new ObjectOutputStream(fos);
          oos.writeObject(entries);
          oos.close();
          NS.Log("SAVE SUCCESSFUL");
      }
      catch(FileNotFoundException fnfe) {
    	  NS.Log("EXCEPTION: FILE NOT FOUND");
          fnfe.printStackTrace();
      }
      catch(IOException ioe) {
    	  NS.Log("EXCEPTION: OBJECT OUTPUT");
          ioe.printStackTrace();
      }
      NS.Log("SAVEALL arraysize = " + entries.size());
      loadAllCars();
 }
 
 public void deleteCar() {
	  NS.Log("delete Car");
	  loadAllCars();
	  // Removes every entry whose id matches. After a removal i is stepped back, because the next
	  // element has moved into slot i; for ids [5,7,7] and target 7 both 7s are removed.
	  for(int i=0; i<entries.size(); i++) {
			String id = entries.get(i).get(keyId);
			if(id.equals(inheritedInfo.get(keyId))) {
				entries.remove(i);
				i--;
			}
		}
	  saveAllCars();
 }
	
	
/**
 * Holds a row's three text views so a recycled row can be refilled without searching its view tree
 * again.
 */
private static class ViewHolder{
		public TextView titleView,
						descView,
						optionalView;
	}


}
