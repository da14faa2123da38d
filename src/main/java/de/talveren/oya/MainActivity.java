/*
 * Shows the app's start menu. onCreate reads a saved server URL, scales one square icon per menu
 * id into fixedImages, then starts DownloadXmlTask, whose onPostExecute hands control to
 * loadingDone. loadingDone looks at the size of entries and either retries, reports a failure,
 * switches to a new server URL sent by the server, or fills the list. A tap on a row writes keys
 * into the shared inheritedInfo map and starts another screen with it; for some ids it instead
 * downloads a link list through DownloadFacebookTask and opens its first link in the browser via
 * goWeb. Both downloads write their field on a worker thread, and the UI thread reads it only once
 * onPostExecute runs.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * As a ListActivity, its rows come from setListAdapter and getListView, which loadingDone calls
 * once a menu has loaded.
 */
public class MainActivity extends ListActivity {

    /**
     * Set to 1, which turns on every System.out print guarded by globalDebug == 1; any other value
     * silences them.
     */
    private static int globalDebug = 1;
    
    /**
     * Key-value map handed to every started screen under the extra "inheritedInfo". It is never
     * cleared, so keys set by one tap stay for the next. For example, "navTitle" set for id 18 is
     * still present when id 5 later sets only "listViewTitle".
     */
    private HashMap<String, String> inheritedInfo = new HashMap<String, String>();
    /**
     * Menu rows from the last parse of the menu XML; each row is read through KEY_ID and KEY_NAME,
     * while a one-row result is read through "XMLURL". DownloadXmlTask replaces the whole list
     * rather than appending to it.
     */
    private List<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
    /**
     * Link rows for ids 16, 19 and 21, filled by DownloadFacebookTask; goWeb uses only the "URL"
     * value of the first row.
     */
    private List<HashMap<String, String>> facebookEntries = new ArrayList<HashMap<String, String>>();

    /**
     * Default menu XML address, used until loadInfo finds one saved under "XMLURL".
     */
    private String xmlUrl = "http://api.example/getXML145.php";

    private String lastUpdate;
    /**
     * Result of the last SendPostTask request; postData sets it on the worker thread and that
     * task's onPostExecute reads it.
     */
    HttpResponse response;
    
    /**
     * Keys of a menu row: KEY_NAME gives the row text, KEY_ID the numeric menu id that picks both
     * the icon and the target screen.
     */
    static final String KEY_NAME = "MenuPunkt";
    static final String KEY_ID   = "idMenu1";
    
    /**
     * Icon per menu id, built in onCreate before the first download starts so that getView can
     * look it up. Ids 6 and 7 have no icon here.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Bitmap> fixedImages = new HashMap<Integer, Bitmap>();

    /**
     *
     * Sonderfälle:
     * 1 = Oldtimer -> Hersteller
     * 2 = Youngtimer -> Hersteller
     * 3 = Zweiräder -> Hersteller
     * 4 = Museen -> Museen
     * 5 = Über uns -> Information (text)
     * 8 = Termine -> Termine
     * 9 = Zeitschriften -> Zeitschriften
     * 10 = LKW's -> Hersteller
     * 11 = Bus -> Hersteller
     * 12 = Traktoren -> Hersteller
     * 17 = Tipp des Monats -> Information (text)
     * 18 = Ausbildungsbörse -> Börse
     * 19 = GTÜ -> Web
     * 20 = Württembergische -> Adresse
     * 21 = Neuigkeiten -> Web
     * 22 = Knoop -> Adresse
     * 16 = Facebook -> Web
     */

    int asyncError = 0;

    UtilityMaster utilityMaster = new UtilityMaster();

    public void onCreate(Bundle savedInstanceState){
    	
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout is set
        // only after it, so these three calls keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar_favoriten);
        
        TextView navTitle = (TextView) findViewById(R.id.navTitle);
        navTitle.setText("Oldtimer App");

        // Prints 0 here, since no download has run yet.
        if(globalDebug == 1)
            System.out.println(entries.size());

        // loadInfo returns the sentinel "ERROR" when nothing was saved or the file cannot be read;
        // only otherwise does the saved URL replace the default. The file is read a second time
        // for the assignment.
        if(loadInfo("XMLURL") != "ERROR")
            xmlUrl = loadInfo("XMLURL");
        
        // Starting values every later screen receives; "xmlStart" is the server URL and is updated
        // again in loadingDone when the server sends a new one.
        inheritedInfo.put("itemName", "Kategorie");
        inheritedInfo.put("xmlStart", xmlUrl);
        inheritedInfo.put("showKeyboard", "true");
        
        //Favoriten button listener
        Button btnFav = (Button) findViewById(R.id.btnLoadFavoriten);
        // Opens the favourites screen and sets "navTitle", unlike btnFavoriten.
        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), FavoritenViewController.class);
                inheritedInfo.put("lastActivity", "MainActivity");
                inheritedInfo.put("navTitle", "Favoriten");
                i.putExtra("inheritedInfo", inheritedInfo);
                startActivity(i);
            }
        });
        
        //fix images
        
        NS.Log("start fixing images...");
        
        // Icon edge as a share of the screen width: 30 percent by default, less on larger screens.
        double perc = 0.30;
        
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int hp = dm.widthPixels;
        int vp = dm.heightPixels;

        float hpi = dm.xdpi;
        float vpi = dm.ydpi;

        // screen diagonal in inches
        double diagonalInches = Math.sqrt( hp / hpi * hp / hpi + vp / vpi * vp / vpi);
        
        // Worked example: 1080 x 1920 pixels at 480 dpi gives 2.25 and 4 inches, a diagonal of
        // about 4.6, so perc stays 0.30. A 10-inch screen gets 0.25 and a 7-inch one 0.27.
        if (diagonalInches >= 9)
            perc = 0.25;
        else if(diagonalInches >= 6)
            perc = 0.27;
        
        // Keys are the menu ids read from KEY_ID. Each call decodes and scales a drawable
        // synchronously on the UI thread.
        fixedImages.put(1, fixImage(this.getResources(), R.drawable.oldtimer, perc));
        fixedImages.put(2, fixImage(this.getResources(), R.drawable.youngtimer, perc));
        fixedImages.put(3, fixImage(this.getResources(), R.drawable.zweirad, perc));
        
        fixedImages.put(10, fixImage(this.getResources(), R.drawable.lkw, perc));
        fixedImages.put(11, fixImage(this.getResources(), R.drawable.bus, perc));
        fixedImages.put(12, fixImage(this.getResources(), R.drawable.traktor, perc));

        fixedImages.put(4, fixImage(this.getResources(), R.drawable.museen, perc));
        fixedImages.put(5, fixImage(this.getResources(), R.drawable.ueberuns, perc));
        fixedImages.put(8, fixImage(this.getResources(), R.drawable.termin, perc));
        fixedImages.put(9, fixImage(this.getResources(), R.drawable.zeitschrift, perc));
        
        // Ids 13 to 15 are not in the special-case list above, but they get icons and the generic
        // list screen.
        fixedImages.put(13, fixImage(this.getResources(), R.drawable.clubs, perc));
        fixedImages.put(14, fixImage(this.getResources(), R.drawable.haendler, perc));
        fixedImages.put(15, fixImage(this.getResources(), R.drawable.werkstatt, perc));

        fixedImages.put(16, fixImage(this.getResources(), R.drawable.facebook, perc));
        fixedImages.put(17, fixImage(this.getResources(), R.drawable.tippdesmonats, perc));
        fixedImages.put(18, fixImage(this.getResources(), R.drawable.aubildung, perc));
        fixedImages.put(19, fixImage(this.getResources(), R.drawable.gtu, perc));
        fixedImages.put(20, fixImage(this.getResources(), R.drawable.wuw, perc));
        fixedImages.put(21, fixImage(this.getResources(), R.drawable.neuigkeiten, perc));
        fixedImages.put(22, fixImage(this.getResources(), R.drawable.knoop, perc));
        
        NS.Log("Done!");

        NS.Log("get async xml from " + xmlUrl);

        // The download runs off the UI thread; its onPostExecute calls loadingDone.
        new DownloadXmlTask().execute(xmlUrl);
        
    }
        
    /**
     * Branches in order: empty with fewer than three retries, empty after three, exactly one row
     * (a new server URL), otherwise the menu. Trace: the first empty result sets asyncError to 1
     * and retries, and so do the results at 1 and 2. When the third retry also comes back empty,
     * asyncError is 3 and the dialog shows. So at most four downloads run before the message, and
     * the counter then goes back to 0.
     */
    public void loadingDone(){
        if(entries.size() == 0 && asyncError < 3){
            asyncError++;
            NS.Log("extraload: " + asyncError);
            Toast.makeText(getApplicationContext(), "Erneuter Verbindungsversuch " + asyncError, Toast.LENGTH_SHORT).show();
            new DownloadXmlTask().execute(xmlUrl);
        }
        else if(entries.size() == 0 && asyncError >= 3){

            String tempversion = xmlUrl.substring(xmlUrl.length()-7, xmlUrl.length()-4);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(Html.fromHtml("<font color='#000000'>" + "Verbindung zum Server konnte nicht hergestellt werden, bitte versuchen sie es später erneut."
                    + "(API:"+ tempversion+ ")" + "</font>"));
            // a screen that the user has left shows no dialog
            if (!isFinishing())
                builder.show();

            asyncError = 0;
        }else if(entries.size() == 1){
            // A one-row result is read as a server move. The row's "XMLURL" is saved for later
            // starts via saveInfo, becomes xmlUrl and inheritedInfo's "xmlStart", and the menu is
            // downloaded again from it. The new download ends in loadingDone once more.
            String updatedAPI = entries.get(0).get("XMLURL");
            saveInfo(updatedAPI, "XMLURL");
            xmlUrl = updatedAPI;
            inheritedInfo.put("xmlStart", xmlUrl);
            UtilityMaster.IFDD("updated API to: " + updatedAPI);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(Html.fromHtml("<font color='#000000'>API Update erfolgreich durchgeführt. Neue Daten werden geladen." + "</font>"));
            builder.show();
            new DownloadXmlTask().execute(updatedAPI);
        }else{
            
            // Any result with two or more rows is shown as the menu. getView binds text and icon
            // itself and reads entries directly, which is the same list object the adapter was
            // given.
            ListAdapter adapter = new ArrayAdapter<HashMap<String, String>>(this, 
                                                                        R.layout.listitem_menu,  
                                                                        R.id.textView1,
                                                                        entries){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHolder viewHolder;
                
                    // Recycled rows carry their ViewHolder in the tag, so findViewById runs only
                    // when a row is first inflated.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.listitem_menu, null);

                        viewHolder = new ViewHolder();
                        
                        viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);
                        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
                        
                        convertView.setTag(viewHolder);
                   
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }
                    
                    HashMap<String, String> item = entries.get(position);
                    
                    //id of the menu item, selects its image
                    int identifier = Integer.parseInt(item.get(KEY_ID));
                    
                    viewHolder.titleView.setText(item.get(KEY_NAME));
                    // fixedImages has no entry for ids such as 6 or 7, so get yields null for
                    // them.
                    viewHolder.imageView.setImageBitmap(fixedImages.get(identifier));
                    return convertView;
                }
            };

            // Each successful load sets a new adapter and registers the click listener again,
            // replacing the previous ones.
            setListAdapter(adapter);

            ListView lv = getListView();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
                            
                            String typeTitle = "";
                            String itemName = "Adresse";

    	                    // parseInt throws NumberFormatException if the row's id is not a
    	                    // decimal number.
    	                    int selectedid = Integer.parseInt(entries.get(position).get(KEY_ID));
                            
                            if (globalDebug == 1) System.out.println("selectedid "+selectedid);
                            
                            // Cases that only set typeTitle and itemName break out to the generic
                            // ListViewController launch below; cases 5, 16, 17, 18, 19 and 21
                            // return before reaching it. An id not listed, such as 6, also reaches
                            // it, with an empty title and itemName "Adresse".
                            switch(selectedid){
                                case 1: //falls oldtimer/youngtimer/zweirad
                                case 2:
                                case 3:
                                case 10: //lkw
                                case 11: //bus
                                case 12: //traktor
                                    typeTitle = "Hersteller";
                                    itemName = "Hersteller";
                                    break;
                                case 14: //haendler
                                    typeTitle = "Händler";
                                    itemName = "Adresse";
                                    break;
                                case 15: //werkstaetten
                                    typeTitle = "Werkstätten";
                                    itemName = "Adresse";
                                    break;
                                case 13: //automobilclub
                                    typeTitle = "Clubs";
                                    itemName = "Adresse";
                                    break;
                                case 20: //wuertembergische
                                    typeTitle = "Württembergische";
                                    itemName = "Adresse";
                                    break;
                                case 22: //knoop
                                    typeTitle = "Knoop";
                                    itemName = "Adresse";
                                    break;
                                case 4: //museen
                                    typeTitle = "Museen";
                                    itemName = "Museum";
                                    break;
                                case 7: //Restauration
                                    typeTitle = "Material";
                                    itemName = "Restauration";
                                    break;
                                case 8: //Termine
                                    typeTitle = "Termine";
                                    itemName = "Termin";
                                    break;
                                case 9: //Zeitschrift
                                    typeTitle = "Zeitschriften";
                                    itemName = "Zeitschrift";
                                    break;
                                /** sonderfälle */
                                case 5: //Über uns

                                    // Text screen: sets "listViewTitle" rather than "navTitle" and
                                    // leaves "lastActivity" unchanged. For id 5, "xmlUrl" becomes
                                    // the server URL plus "?idMenu1=5".
                                    inheritedInfo.put(KEY_ID, entries.get(position).get(KEY_ID));
                                    inheritedInfo.put("xmlUrl", xmlUrl + "?idMenu1=" + selectedid);
                                    inheritedInfo.put("xmlPart2", "?idMenu1=" + selectedid);
                                    inheritedInfo.put("listViewTitle", "Über Uns");
                                    inheritedInfo.put("itemName", "Text");
                                
                                    if(globalDebug == 1) System.out.println("starting new intent...");

                                    Intent i = new Intent(getApplicationContext(), UeberUnsViewController.class);
                                    i.putExtra("inheritedInfo", inheritedInfo);
                                	           
                                    startActivity(i);
                                
                                    return;
                                case 17: //Tipp des Monats

                                    // Same keys as case 5, but it opens TippViewController with
                                    // its own title.
                                    inheritedInfo.put(KEY_ID, entries.get(position).get(KEY_ID));
                                    inheritedInfo.put("xmlUrl", xmlUrl + "?idMenu1=" + selectedid);
                                    inheritedInfo.put("xmlPart2", "?idMenu1=" + selectedid);
                                    inheritedInfo.put("listViewTitle", "Tipp des Monats");
                                    inheritedInfo.put("itemName", "Text");

                                    if(globalDebug == 1) System.out.println("starting new intent...");
                                
                                    Intent j = new Intent(getApplicationContext(), TippViewController.class);
                                    j.putExtra("inheritedInfo", inheritedInfo);

                                    startActivity(j);
                                
                                    return;
                                case 18: //Ausbildungsbörse

                                    // Like the generic path, it sets "navTitle" and
                                    // "lastActivity", but it starts BoerseViewController with
                                    // itemName "Kategorie".
                                    inheritedInfo.put(KEY_ID, entries.get(position).get(KEY_ID));
                                    inheritedInfo.put("xmlUrl", xmlUrl + "?idMenu1=" + selectedid);
                                    inheritedInfo.put("xmlPart2", "?idMenu1=" + selectedid);
                                    inheritedInfo.put("navTitle", "Ausbildungsbörse");
                                    inheritedInfo.put("itemName", "Kategorie");
                                    inheritedInfo.put("lastActivity", "MainActivity");
                                
                                    Intent k = new Intent(getApplicationContext(), BoerseViewController.class);
                                    k.putExtra("inheritedInfo", inheritedInfo);

                                    startActivity(k);
                                
                                    return;
                                case 16: //Facebook

                                    // No screen is started here. DownloadFacebookTask fetches the
                                    // link rows for this id, and goWeb opens the first one; cases
                                    // 19 and 21 do the same with other titles.
                                    inheritedInfo.put(KEY_ID, entries.get(position).get(KEY_ID));
                                    inheritedInfo.put("xmlUrl", xmlUrl + "?idMenu1=" + selectedid);
                                    inheritedInfo.put("xmlPart2", "?idMenu1=" + selectedid);
                                    inheritedInfo.put("listViewTitle", "Facebook");
                                    inheritedInfo.put("itemName", "info");
                                
                                    new DownloadFacebookTask().execute(xmlUrl + "?idMenu1=" + selectedid);
                                
                                    return;
                                case 21: //Neuigkeiten

                                    inheritedInfo.put(KEY_ID, entries.get(position).get(KEY_ID));
                                    inheritedInfo.put("xmlUrl", xmlUrl + "?idMenu1=" + selectedid);
                                    inheritedInfo.put("xmlPart2", "?idMenu1=" + selectedid);
                                    inheritedInfo.put("listViewTitle", "Neuigkeiten");
                                    inheritedInfo.put("itemName", "info");
                                
                                    new DownloadFacebookTask().execute(xmlUrl + "?idMenu1=" + selectedid);
                                
                                    return;
                                case 19: //GTÜ

                                    inheritedInfo.put(KEY_ID, entries.get(position).get(KEY_ID));
                                    inheritedInfo.put("xmlUrl", xmlUrl + "?idMenu1=" + selectedid);
                                    inheritedInfo.put("xmlPart2", "?idMenu1=" + selectedid);
                                    inheritedInfo.put("listViewTitle", "GTÜ");
                                    inheritedInfo.put("itemName", "info");
                                
                                    new DownloadFacebookTask().execute(xmlUrl + "?idMenu1=" + selectedid);
                                
                                    return;
                            }
                            
                            // Generic path. For example, id 14 with the default xmlUrl stores
                            // "xmlUrl" as ".../getXML145.php?idMenu1=14", "xmlPart2" as
                            // "?idMenu1=14", "navTitle" as "Händler" and "itemName" as "Adresse".
                            inheritedInfo.put(KEY_ID, entries.get(position).get(KEY_ID));
                            inheritedInfo.put("xmlUrl", xmlUrl + "?idMenu1=" + selectedid);
                            inheritedInfo.put("xmlPart2", "?idMenu1=" + selectedid);
                            inheritedInfo.put("navTitle", typeTitle);
                            inheritedInfo.put("itemName", itemName);
                            inheritedInfo.put("lastActivity", "MainActivity");
                            
                            if (globalDebug == 1) System.out.println("starting new intent...");
                            
                            Intent l = new Intent(getApplicationContext(), ListViewController.class);
                            l.putExtra("inheritedInfo", inheritedInfo);
                            startActivity(l);
                        
    			}

        	});
            
        }
    }
    
    /**
     * Holds child views for one row.
     */
    private static class ViewHolder {
        public TextView titleView;
        public ImageView imageView;
    }
    
    /**
     * Reads one serialized String from the private file named by type. A missing file, a stream
     * error or an unknown class each return the sentinel "ERROR", and try-with-resources closes
     * both streams on every path.
     */
    public String loadInfo(String type) {

        String result= "ERROR";
        try (FileInputStream fis = openFileInput(type);
             ObjectInputStream ois = new ObjectInputStream (fis)) {

            result = (String) ois.readObject();
            
            NS.Log("LOAD SUCCESSFUL: " + result );

        } catch (FileNotFoundException e) {
            NS.Log("EXCEPTION: INPUT FILE NOT FOUND");
            e.printStackTrace();
         
            return result;
        } catch (IOException e) {
            NS.Log("EXCEPTION: OBJECT INPUT");
            e.printStackTrace();
            
            return result;
        } catch (ClassNotFoundException e) {
            NS.Log("EXCEPTION: CLASS NOT FOUND");
            e.printStackTrace();
            
            return result;
        }
        
        return result;

    }
    
    /**
     * Writes saveObject as a serialized String into the private file named by type, replacing
     * earlier contents, so loadInfo with the same type reads it back. Errors are only logged, so
     * the caller cannot tell whether the save worked.
     */
    public void saveInfo(String saveObject, String type) {
            
            try {
                FileOutputStream fos = 
                        openFileOutput(type, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream (fos);
                oos.writeObject(saveObject);
                oos.close();
                
                NS.Log("SAVE SUCCESSFUL: " + saveObject);

            } catch (FileNotFoundException e) {
                NS.Log("EXCEPTION: FILE NOT FOUND");
                e.printStackTrace();

            } catch (IOException e) {
                NS.Log("EXCEPTION: OBJECT OUTPUT");
                e.printStackTrace();

            }
    }
    
    /**
     * Opens the "URL" of the first row in facebookEntries with whatever app handles ACTION_VIEW
     * for it. If no app can, the ActivityNotFoundException is logged and nothing else happens. It
     * runs on the UI thread from DownloadFacebookTask.onPostExecute.
     */
    public void goWeb(){
        // nothing to open if the download failed
        if (facebookEntries.isEmpty())
            return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookEntries.get(0).get("URL"))); 
            this.startActivity(intent); 
            NS.Log("hp gets called");
        } catch (ActivityNotFoundException e) { 
            Log.e("", "Browser failed", e); 
            NS.Log("browser failed" + e);
        } 
    }
    
    /**
     * Returns a square bitmap whose edge is sizeRatio times the screen width. For example, 1080 px
     * x 0.30 gives 324, so the icon is 324 x 324 whatever the drawable's aspect ratio.
     */
    @SuppressLint("NewApi")
    public Bitmap fixImage(Resources res,  int resId, double sizeRatio){
        int newSize;
        
        Display display = this.getWindowManager().getDefaultDisplay();
        // Display.getSize exists only from API 13 (HONEYCOMB_MR2); older devices use getWidth.
        // This version check is what lets the NewApi lint warning be suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            // The cast truncates: 1080 x 0.27 = 291.6 gives 291.
            newSize = (int) (size.x * sizeRatio);
            }
        else {
            newSize = (int) (display.getWidth() * sizeRatio);
        }
        
        NS.Log("newSize: " + newSize);
    	return decodeSampledBitmapFromResource(res, resId, newSize, newSize);
    }

    /**
     * Decodes the resource and scales it to exactly reqWidth x reqHeight with filtering, without
     * keeping the aspect ratio.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
    		int reqWidth, int reqHeight) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // With inJustDecodeBounds set, decodeResource only fills options.outWidth and outHeight and
    // allocates no pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(res, resId, options);

    // Decode the full bitmap and scale it to the requested size
    options.inJustDecodeBounds = false;
    
    // Reuses the same options object, now with pixel decoding on, before createScaledBitmap
    // resizes the result.
    final Bitmap tempImage = BitmapFactory.decodeResource(res, resId, options);
    return Bitmap.createScaledBitmap(tempImage, reqWidth, reqHeight, true);
    }
    
    /**
     * Sends one form POST in the background. Then, on the UI thread, it shows the response body in
     * a toast as the last database update. doInBackground returns null on every path, so the
     * Double result carries nothing.
     */
    private class SendPostTask extends AsyncTask<String, Integer, Double> {

    	@Override
    	protected Double doInBackground(String... paramsData) {

    		postData(paramsData[0]);

    		return null;
    	}

    	protected void onProgressUpdate(Integer... progress) {

    	}

    	/**
    	 * Reads the response field set by postData. If reading the body throws, res stays "" and
    	 * the toast shows only its label.
    	 */
    	protected void onPostExecute(Double result) {
    	        
            HttpEntity resEntity = response.getEntity();
            
            String res = "";
            
            try {
        		res = EntityUtils.toString(resEntity);
        	} catch (ParseException e) {
        		e.printStackTrace();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
            
            Toast.makeText(MainActivity.this.getApplicationContext(), "Letztes Datenbank Update:"+res, Toast.LENGTH_LONG).show();
    	}
    	    
    	/**
    	 * Posts to a fixed address with a single form field. Network errors are swallowed, which
    	 * leaves response as it was before.
    	 */
    	public void postData(String valueIWantToSend) {
    	    
        // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://api.example/getXML144.php?LastUpdate=1");
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("LastUpdate=1", valueIWantToSend));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    
                // Execute HTTP Post Request
                response = httpclient.execute(httppost);
    
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Starts the favourites screen like the button listener, but leaves "navTitle" as an earlier
     * tap set it.
     */
    public void btnFavoriten() {
        inheritedInfo.put("lastActivity", "MainActivity");
        
        Intent i = new Intent(getApplicationContext(), FavoritenViewController.class);
        i.putExtra("inheritedInfo", inheritedInfo);
        
        startActivity(i);
    }


    /**
     * Fetches the menu XML in the background, stores the parsed rows in entries, and hands control
     * to loadingDone. On an IOException or a parse error, entries keeps its earlier contents
     * (empty on the first run), which loadingDone counts as a failed attempt.
     */
    private class DownloadXmlTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {
    	
    	@Override
        protected List<HashMap<String, String>> doInBackground(String... urls) {
           
          try {
            loadXmlFromNetwork(urls);
          } catch (IOException e) {
        	e.printStackTrace();
          } catch (XmlPullParserException e) {
            e.printStackTrace();
          }
           
          // Returns the field itself; onPostExecute only prints its size, and loadingDone reads
          // entries directly.
          return entries;
        }
        
        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
        	if(globalDebug == 1){
        		System.out.println("asynctask done");
                System.out.println("arraysize = " + result.size());
			}
            
            loadingDone();
        }
        
        /**
         * The parser is given the shared inheritedInfo map. The finally block closes the stream
         * even when parse throws.
         */
        private void loadXmlFromNetwork(String... urls) throws XmlPullParserException, IOException {
        	InputStream stream = null;

            // Instantiate the parser
            MainParserXML mainXML = new MainParserXML(inheritedInfo);           
            
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            try {
              stream = downloadUrl(urls);        
              // Assigned on the worker thread; the UI thread reads it only after onPostExecute
              // runs.
              entries = mainXML.parse(stream);
            } finally {
              if (stream != null) {
                  stream.close();
              } 
            }
        }
        
        // Given a string representation of a URL, sets up a connection and gets
        // an input stream.
        private InputStream downloadUrl(String... urls) throws IOException {
            // Uses only the first URL. For HTTP error statuses getInputStream throws an
            // IOException, which doInBackground catches.
            URL url = new URL(urls[0]);
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 15000 ms is 15 seconds, both for connecting and for each read wait.
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            return conn.getInputStream();
        }
     }

     // Loads the link entries of a menu item and opens the first link in the browser.
     private class DownloadFacebookTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {
         /**
          * Returns entries, but onPostExecute ignores its argument and reads facebookEntries
          * instead.
          */
         @Override
         protected List<HashMap<String, String>> doInBackground(String... urls) {
           // no link of an earlier menu item is opened if this download fails
           facebookEntries = new ArrayList<HashMap<String, String>>();
           try {
             // Both exceptions are dropped without a log, so the user gets no message when the
             // link download fails.
             loadXmlFromNetwork(urls);
           } catch (IOException e) {
           } catch (XmlPullParserException e) {
           }
            
           return entries;
         }
         
         @Override
         protected void onPostExecute(List<HashMap<String, String>> result) {
        	 
        	 if(globalDebug == 1){
         		System.out.println("asynctask done");
                 System.out.println("arraysize = " + facebookEntries.size());
 			}
             
        	 // Runs on the UI thread, after facebookEntries holds either the parsed rows or the
        	 // empty list.
        	 goWeb();
         }
         
         /**
          * Same steps as in DownloadXmlTask, but the rows go to facebookEntries.
          */
         private void loadXmlFromNetwork(String... urls) throws XmlPullParserException, IOException {
         	InputStream stream = null;

             // Instantiate the parser
             MainParserXML mainXML = new MainParserXML(inheritedInfo);              
             
             // Makes sure that the InputStream is closed after the app is
             // finished using it.
             try {
               stream = downloadUrl(urls);        
               // Replaces the empty list set at the start of doInBackground.
               facebookEntries = mainXML.parse(stream);
             } finally {
               if (stream != null) {
                   stream.close();
               } 
             }
         }
         
         // Given a string representation of a URL, sets up a connection and gets
         // an input stream.
         private InputStream downloadUrl(String... urls) throws IOException {
             // Same connection setup as in DownloadXmlTask: first URL only, GET, 15-second
             // timeouts.
             URL url = new URL(urls[0]);
             
             HttpURLConnection conn = (HttpURLConnection) url.openConnection();
             conn.setReadTimeout(15000 /* milliseconds */);
             conn.setConnectTimeout(15000 /* milliseconds */);
             conn.setRequestMethod("GET");
             conn.setDoInput(true);
             // Starts the query
             conn.connect();
             return conn.getInputStream();
         }
      }

}
