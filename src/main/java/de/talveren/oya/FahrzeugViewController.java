/*
 * Shows one car's details. It downloads an XML document from the URL in the "inheritedInfo" intent
 * extra and parses it on a background task into the car's fields (car) and a list of menu rows
 * (entries). Once parsing ends, loadingDone swaps to the detail layout and fills the labels, a
 * downloaded picture and the row list. The shared inheritedInfo map is read in onCreate, extended
 * in click handlers and forwarded to ImageDetailViewController, FavoritenViewController or
 * ListViewController. Normal rows use icons prescaled in onCreate from the screen diagonal, while
 * premium rows fetch their image from the network and open a URL when tapped.
 */
package de.talveren.oya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This is the view-controller for the detailed car view,
 * which is able to start new intents from here to the
 * following possible view-controllers :
 * 
 * - ImageDetailViewController (from the car image)
 * - FavoritenViewController (from the favorites button)
 * - ListViewController (from menu)
 * 
 * This view-controller will display information about one
 * Car and offers the user to add this information to his/hers
 * favorite collection.
 * 
 *
 */
@SuppressLint("UseSparseArrays")
public class FahrzeugViewController extends Activity {

	/*
	 * It is still possible to set all the debug messages by editing the globalDebug
	 */
	private static int 
				globalDebug 				= 1; //0 = no prints; 1 = prints
	
	/**
	 * Column names used to read values out of the parsed car and row maps; all are assigned in
	 * onCreate before the XML task starts.
	 */
	private String 
				xmlUrl, itemName, keyId, keyLand,
				keyModell, keyHersteller,
				keyAusfuehrung, keyBaujahrVon, keyBaujahrBis,
				keyImagePathThumb, keyImagePath, keyPremium, 
				keyPremiumDesc, keyPremiumURL;
	
	/**
	 * Menu rows parsed from the XML; loadXmlFromNetwork replaces this list with the parser's
	 * result, and the adapter reads it by position.
	 */
	private List<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
    /**
     * Replaced in onCreate by the map from the starting intent, then mutated by the click handlers
     * and passed on to the next activity, so keys written here accumulate across clicks.
     */
    private HashMap<String, String> inheritedInfo = new HashMap<String, String>();
    
    private HashMap<String, String> item = new HashMap<String, String>();
    /**
     * Starts as an empty map so that loadingDone can detect a failed download with isEmpty; filled
     * from the parser's getCar result on success.
     */
    private HashMap<String, String> car = new HashMap<String, String>();
    
	private ArrayAdapter<HashMap<String, String>> arrayAdapter;	
	/**
	 * Icons for normal rows keyed by their idMenu1 value, prepared once in onCreate at a size that
	 * depends on the screen diagonal.
	 */
	private HashMap<Integer, Bitmap> fixedImages = new HashMap<Integer, Bitmap>();
	private HashMap<Integer, Bitmap> premiumImages = new HashMap<Integer, Bitmap>();
	
	/**
	 * Physical screen diagonal in inches, computed in onCreate and later read by DownloadImageTask
	 * to decide whether to enlarge the car picture.
	 */
	double diagonalInches;
	/**
	 * Parsed from the incoming map in onCreate; the map must hold a numeric "idMenu1" or parseInt
	 * throws.
	 */
	int idMenu1;
	
	int asyncError = 0;
	int idPremium = 0;
	
	/**
	 * Sets up the title bar and navigation buttons, reads the incoming map, starts the XML
	 * download and prescales the row icons; the detail layout only appears later in loadingDone.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, and the custom title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		setContentView(R.layout.main);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);
		
	    /*
		 * Print to the console that the FahrzeugViewController has been called
		 */
		NS.Log("FahrzeugViewController Activated");
		
		/*
		 * Some displaymanipulation to fit the right sized images inside the imagebuttons
		 */
		DisplayMetrics mDMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDMetrics);
		
		int widthPixels = mDMetrics.widthPixels;
		int heightPixels = mDMetrics.heightPixels;
		float widthDpi = mDMetrics.xdpi;
		float heightDpi = mDMetrics.ydpi;
		
		float widthInInches = widthPixels / widthDpi;
		float heightInInches = heightPixels / heightDpi;
		
		// Worked example: 1080x1920 pixels at 440 dpi gives 2.45 by 4.36 inches, so the diagonal
		// is about 5.0 inches and icons use 0.25 of the screen width.
		diagonalInches = Math.sqrt((widthInInches*widthInInches) + (heightInInches*heightInInches));
		
		double newSize = 0.25;
		
		// Larger screens get a smaller fraction of the width: at least 9 inches gives 0.20, at
		// least 6 inches gives 0.22, anything smaller gives 0.25.
		if (diagonalInches >= 9.0){
			newSize = 0.20;
		} else if (diagonalInches >= 6.0){
			newSize = 0.22;
		} else {			
			newSize = 0.25;
		}
		
		/*
		 * Grab the intent which was provided for this new view activity
		 */
		Intent i = getIntent();
		// The starting activity must put a serializable HashMap under "inheritedInfo"; the
		// unchecked cast relies on that, and the map must contain navTitle, xmlUrl, itemName,
		// idMenu1 and lastActivity.
		inheritedInfo = (HashMap<String, String>) i.getSerializableExtra("inheritedInfo");
		
		/*
		 * Settings for the title in this view-controller
		 */
		TextView lblTitle = (TextView) findViewById(R.id.navTitle);
		lblTitle.setText(inheritedInfo.get("navTitle"));
		
		/*
		 * Get the buttons which will allow to go main menu and back
		 */
		Button btnAnfang = (Button) findViewById(R.id.btnAnfang);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		
		/*
		 * Create an onClickListener to get back to the MainActivity
		 * This has to proper flaging
		 */
		btnAnfang.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent i = new Intent(getApplicationContext(), MainActivity.class);
		    	// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
		    	// activities above it are finished, instead of stacking a new copy.
		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(i);
			}
		});
		
		/*
		 * Create an onClickListener to go one activity back
		 */
		btnBack.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Finishing pops this screen, so the previous activity on the back stack becomes
		    	// visible again.
		    	finish();
			}
		});
		
		/*
		 * Add stuff to be able to parse the received xmlFile		
		 */
		xmlUrl = inheritedInfo.get("xmlUrl");
		itemName = inheritedInfo.get("itemName");
		
		keyId = "idFahrzeugFilter";
		keyLand = "Herstellungsland";
		keyModell = "Modell";
		keyHersteller = "Hersteller";
		keyAusfuehrung = "Ausfuehrung";
		keyBaujahrVon = "BaujahrVon";
		keyBaujahrBis = "BaujahrBis";
		
		keyImagePathThumb = "BildPfadThumb";
		// Screens of 6 inches or more load the full image path instead of the thumbnail for the
		// detail picture.
		if (diagonalInches >= 6.0){
			keyImagePathThumb = "BildPfad";
		}
		
		keyImagePath = "BildPfad";
		keyPremium = "Premium";
		
		keyPremiumDesc = "Beschreibung";
		keyPremiumURL = "URL";
		
		idMenu1 = Integer.parseInt(inheritedInfo.get("idMenu1"));
				
		// Recorded in the shared map so later screens reading it get "false" for showKeyboard.
		inheritedInfo.put("showKeyboard", "false");
		
		/*
		 * Run the async task for parsing 
		 */
		NS.Log("get async xml from " + xmlUrl); 
        // The download runs off the main thread; its onPostExecute is posted to the main thread,
        // so it cannot call loadingDone before onCreate returns and fixedImages below is filled
        // first.
        new DownloadXmlTask().execute(xmlUrl);
        
        NS.Log("start fixing images...");
		// Keys match idMenu1 values of the rows; a row whose id has no entry here (for example 7)
		// gets a null bitmap from the map.
		fixedImages.put(4,fixImage(getResources(), R.drawable.museen, newSize));
		fixedImages.put(8,fixImage(getResources(), R.drawable.termin, newSize));
		fixedImages.put(9,fixImage(getResources(), R.drawable.zeitschrift, newSize));
		fixedImages.put(13,fixImage(getResources(), R.drawable.clubs, newSize));
		fixedImages.put(14,fixImage(getResources(), R.drawable.haendler, newSize));
		fixedImages.put(15,fixImage(getResources(), R.drawable.werkstatt, newSize));
		fixedImages.put(20,fixImage(getResources(), R.drawable.wuw, newSize));
		NS.Log("Done!");
	}
	
	/*
	 * This method will be invoked when the parsing of the complete xml
	 * is done. Then the section containing information about the car is
	 * analyzed and the specific data of the car is displayed
	 */
	public void loadingDone() {   		
		/*
		 * Without the car's data there is nothing to show: the download failed
		 */
		if (car.isEmpty()) {
			// An empty car map means parsing never produced car data, which happens when the
			// download or parse threw and doInBackground fell back. The user then sees an error
			// dialog and the screen keeps the layout set in onCreate.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(Html.fromHtml("<font color='#000000'>Verbindung zum Server konnte nicht hergestellt werden, bitte versuchen sie es sp\u00e4ter nochmal.</font>"));
			// Showing a dialog on an activity that is already finishing can fail because its
			// window is being torn down.
			if (!isFinishing()) {
				dialog.show();
			}
			return;
		}
		/*
		 * Switch to the apropriate view for the free entries
		 */
		setContentView(R.layout.detail_fahrzeug);
		
		/*
		 * Create all of the elements that are required for this view
		 */
		TextView lblModell = (TextView) findViewById(R.id.lblModell);
		TextView lblHersteller = (TextView) findViewById(R.id.lblHersteller);
		TextView lblAusfuehrung = (TextView) findViewById(R.id.lblAusfuehrung);
		TextView lblBaujahr = (TextView) findViewById(R.id.lblBaujahr);
		TextView lblLand = (TextView) findViewById(R.id.lblLand);
		
		ImageView imageIMG = (ImageView) findViewById(R.id.imageView1);
		Button btnFavoriteAdd = (Button) findViewById(R.id.btnFavoriten);
		
		/*
		 * Download the thumbnail image of the car
		 */
		ImageView mImageView = (ImageView) findViewById(R.id.imageView1);
		NS.Log("downloading new image");
		// The picture is fetched asynchronously; the ImageView stays empty until DownloadImageTask
		// delivers a non-null bitmap.
		new DownloadImageTask(mImageView)
            .execute(car.get(keyImagePathThumb));
		
		// Set the onClickListener for the main image
		imageIMG.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	
				/*
				 * Build the intent and move on to ImageDetailViewController
				 */
			    Intent i = new Intent(getApplicationContext(), ImageDetailViewController.class);
				// putAll copies every car field into the shared map, overwriting keys with the
				// same name, so the next screen receives the car data alongside the navigation
				// info.
				inheritedInfo.putAll(car);
				inheritedInfo.put("navTitle", car.get(keyModell));
				inheritedInfo.put("lastActivity", "FahrzeugViewController");
				i.putExtra("inheritedInfo", inheritedInfo);
				startActivity(i);
		    }
		});
		
		/*
		 * When this activity was called from Favoriten, then the button has to get some modifications
		 */
		if(inheritedInfo.get("lastActivity").equals("FavoritenViewController")){
			btnFavoriteAdd.setText("Aus Favoriten entfernen");
			btnFavoriteAdd.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	/*
			    	 * Build the intent and move on to the favorit view
			    	 */
			    	Intent i = new Intent(getApplicationContext(), FavoritenViewController.class);
			    	inheritedInfo.putAll(car);
			    	inheritedInfo.put("navTitle", "Favoriten");
			    	// The value "deleteCar" is what distinguishes removal from the add path below,
			    	// which passes "FahrzeugViewController".
			    	inheritedInfo.put("lastActivity", "deleteCar");

			    	i.putExtra("inheritedInfo", inheritedInfo);
			    	startActivity(i);
			    }
			});
		} else {
			btnFavoriteAdd.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	/*
			    	 * Build the intent and move on to the favorit view
			    	 */
			    	Intent i = new Intent(getApplicationContext(), FavoritenViewController.class);
			    	inheritedInfo.putAll(car);
			    	inheritedInfo.put("navTitle", "Favoriten");
			    	inheritedInfo.put("lastActivity", "FahrzeugViewController");
			    	
			    	i.putExtra("inheritedInfo", inheritedInfo);
					startActivity(i);
			    }
			});
		}
		
		// Set the text to the labels
		lblModell.setText(car.get(keyModell));
		lblHersteller.setText(car.get(keyHersteller));
		lblAusfuehrung.setText(car.get(keyAusfuehrung));
		// Builds text such as "1955 bis 1962"; a missing key is concatenated as the text "null".
		lblBaujahr.setText(car.get(keyBaujahrVon)+" bis "+car.get(keyBaujahrBis));
		lblLand.setText(car.get(keyLand));
		
		
		/*
		 * Create the adapter which has to be used to display the content
		 * from entries into the listview
		 */
		arrayAdapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.listitem_menu, 
				R.id.textView1, entries){
			
			// Chooses the row style per position: only when the UtilityMaster check passes on the
			// Premium value is it parsed, and a value of 1 selects the premium layout, anything
			// else the normal layout.
			public View getView(int pos, View convertView, ViewGroup parent) { 
				
				if(UtilityMaster.checkNotNullNotEmptyNotFalseStatic(entries.get(pos).get(keyPremium))){
					if(Integer.valueOf(entries.get(pos).get(keyPremium))==1){
						
						return premium1(pos, convertView, parent);
						
					}else {
						
						return normal(pos, convertView, parent);
						
					}	
				}

				return normal(pos, convertView, parent);
			}

			// Reads the entries field directly, so the count always reflects the list assigned by
			// the parser.
			public int getCount() {
				return entries.size();
			}
		
			// Binds a normal row. The recycled view is reused only if its tag is a ViewHolder,
			// because a recycled premium row has a different layout and holder.
			public View normal(final int position, View convertView, ViewGroup parent){
				View row = convertView;
				/*
				 * row is not null, we can re-use it directly.
				 */
				if(row != null && row.getTag() instanceof ViewHolder) {
		            ViewHolder holder = (ViewHolder) row.getTag();
		            HashMap<String, String> rowData = entries.get(position);
		            
		            // Every normal row must carry a numeric idMenu1; it selects both the icon and,
		            // on click, the target list.
		            int imageId = Integer.parseInt(rowData.get("idMenu1"));
		            
		            holder.titleView.setText(rowData.get("MenuPunkt"));
		            holder.imageView.setImageBitmap(fixedImages.get(imageId));
					return row;
				}
				else {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        // Inflated without a parent; the holder is stored as the tag so later binds
			        // skip findViewById.
			        row = inflater.inflate(R.layout.listitem_menu_small, null);
			        
			        ViewHolder holder = new ViewHolder();
					holder.titleView = (TextView) row.findViewById(R.id.textView1);
					holder.imageView = (ImageView) row.findViewById(R.id.imageView1);
	            	
					row.setTag(holder);
	            	
	            	HashMap<String, String> rowData = entries.get(position);
	            	
	            	int imageId = Integer.parseInt(rowData.get("idMenu1"));
		            
		            holder.titleView.setText(rowData.get("MenuPunkt"));
		            holder.imageView.setImageBitmap(fixedImages.get(imageId));
	            	
					return row;
				}
			}
			
			// Binds a premium row, reusing the view only when its tag is a ViewHolderPremium so
			// normal rows are never rebound as premium ones.
			public View premium1(final int position, View convertView, ViewGroup parent){
				View row = convertView;
				/*
				 * row is not null, we can re-use it directly.
				 */
				if(row != null && row.getTag() instanceof ViewHolderPremium) {
		            ViewHolderPremium holder = (ViewHolderPremium) row.getTag();
		            HashMap<String, String> rowData = entries.get(position);
		            
		            holder.titleView.setText(rowData.get("MenuPunkt"));
		            // Each bind starts a new download of the row's "Bild" URL; the result is
		            // scaled to a quarter of the screen width and set on this holder's ImageView
		            // when it completes.
		            new DownloadPremiumImageTask(holder.imageView).execute(rowData.get("Bild"));
		            holder.descView.setText(rowData.get(keyPremiumDesc));
					return row;
				}
				else {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        row = inflater.inflate(R.layout.listitem_menu_small_premium1, null);
			        
			        ViewHolderPremium holder = new ViewHolderPremium();
					holder.titleView = (TextView) row.findViewById(R.id.textView1);
					holder.imageView = (ImageView) row.findViewById(R.id.imageView1);
					holder.descView = (TextView) row.findViewById(R.id.textView2);

					row.setTag(holder);
	            	
	            	HashMap<String, String> rowData = entries.get(position);
		            
		            holder.titleView.setText(rowData.get("MenuPunkt"));
		            new DownloadPremiumImageTask(holder.imageView).execute(rowData.get("Bild"));
		            holder.descView.setText(rowData.get(keyPremiumDesc));
	            	
					return row;
				}
			}
		};
			
		ListView listView1 = (ListView) findViewById(R.id.arrayList);
		
		// Assign adapter to ListView
		listView1.setAdapter(arrayAdapter);   
		
		// A tap either opens a premium row's URL externally or opens the list screen for the
		// tapped menu entry.
		listView1.setOnItemClickListener(new OnItemClickListener() {
	        @Override 
	        public void onItemClick(AdapterView<?> parent,
	                            	final View view, 
	                            	final int position, 
	                            	final long id) {
	        	
	        	// ArrayAdapter reports an item's position as its id, so itemPosition equals
	        	// position here.
	        	final int itemPosition = (int) id;
	        	
	        	// Parses the Premium value for the tapped row; 1 means the row links to an
	        	// external page.
	        	if (Integer.valueOf(entries.get(position).get(keyPremium))==1){
	        	
					try{
						if(globalDebug ==1) System.out.println("starting new intent...");
			            // ACTION_VIEW with the row's URL lets any installed app that handles it,
			            // typically a browser, open the page; with no such app, startActivity
			            // throws ActivityNotFoundException, caught below.
			            Intent browser = new Intent(Intent.ACTION_VIEW,Uri.parse(entries.get(position).get(keyPremiumURL)));
			            startActivity(browser);
			            NS.Log("hp gets called");
		            } catch (ActivityNotFoundException e) {
		                Log.e("", "Browser failed", e);
		                NS.Log("browser failed"+e);
		            }
	        	} else {
	        		
	        		int ItemId = Integer.parseInt(entries.get(itemPosition).get("idMenu1"));
	                if(globalDebug ==1)System.out.println("selectedid "+ItemId);
	                
	                String navTitle = "";
	                String newItemName = "Adresse";
	                
	                // Maps the menu id to a title and item name; for example id 8 gives "Termine"
	                // and "Termin", while 13, 14 and 15 keep the item name "Adresse" and unlisted
	                // ids keep an empty title.
	                switch (ItemId) {
		        		case 4:
		        			navTitle="Museen";
		        			newItemName="Museum";
		        			break;
		        		case 7:
		        			navTitle="Material";
		        			newItemName="Restauration";
		        			break;	
		        		case 8:
		        			navTitle="Termine";
		        			newItemName="Termin";
		        			break;
		        		case 9:
		        			navTitle="Zeitschriften";
		        			newItemName="Zeitschrift";
		        			break;
		        		case 13:
		        			navTitle="Clubs";
		        			break;
		        		case 14:
		        			navTitle="Händler";
		        			break;
		        		case 15:
		        			navTitle="Werkstätten";
		        			break;
		        		default:
		        			
		        			break;
		        	}
	                
	            	inheritedInfo.put("idMenu1",entries.get(itemPosition).get("idMenu1"));
	            	// Appends the menu id as another query parameter, so the stored xmlUrl must
	            	// already contain a query string; for id 8 this adds "&idMenu1=8" and xmlPart2
	            	// becomes "?idMenu1=8".
	            	inheritedInfo.put("xmlUrl", xmlUrl+"&idMenu1="+ItemId);
	            	inheritedInfo.put("xmlPart2", "?idMenu1="+ItemId);
	            	inheritedInfo.put("navTitle", navTitle);
	            	inheritedInfo.put("itemName", newItemName);
	    			
	    			/*
	    			 * Create the current intent to get the List-View
	    			 * Then put the inherited stuff in the intent and provide the HashMap with the item to
	    			 * may other activities
	    			 */
	    			if(globalDebug ==1) System.out.println("starting new intent...");
	    			
	    			Intent i = new Intent(getApplicationContext(), ListViewController.class);
	    			i.putExtra("inheritedInfo", inheritedInfo);
	    			startActivity(i); 
	            }
	        }  
	    });  
	}
	
	/**
	 * Loads a drawable and scales it to a square whose side is a fraction of the display width.
	 */
	@SuppressLint("NewApi")
	public Bitmap fixImage(Resources res, int resId, double factor){
		Display mDisplay = getWindowManager().getDefaultDisplay();
	
	    Point mPoint = new Point();
	    int width = 0;
	 
	    // Display.getSize exists from API level 13 onward; older devices fall back to the
	    // deprecated getWidth.
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
			 mDisplay.getSize(mPoint);
			 width = mPoint.x;
	    }else{
			 width = mDisplay.getWidth();
	    }
	    
	    // Worked example: a 1080 pixel wide display with factor 0.25 gives a 270 by 270 bitmap.
	    int newSize = (int) (width*factor);
	    
	    NS.Log("newSize: "+newSize);
	    
	    Bitmap bmp = decodeSampledBitmapFromResource(res, resId, newSize, newSize);
		// Both sides are forced to newSize, so a non-square drawable is stretched to a square.
		return Bitmap.createScaledBitmap(bmp, newSize, newSize, true);
	}
	
	/**
	 * Scales a downloaded bitmap so its longer side equals factor times the display width, keeping
	 * the aspect ratio.
	 */
	@SuppressLint("NewApi")
	public Bitmap fixBitmap(Bitmap bmp, double factor){
		Display mDisplay = getWindowManager().getDefaultDisplay();
	
	    Point mPoint = new Point();
	    int width = 0;
	 
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
			 mDisplay.getSize(mPoint);
			 width = mPoint.x;
	    }else{
			 width = mDisplay.getWidth();
	    }
	    
	    int newSize = (int) (width*factor);
	    
	    int bmpWidth = bmp.getWidth();
	    int bmpHeight = bmp.getHeight();
	    
	    NS.Log("bmpSize: "+bmpWidth+"*"+bmpHeight);
	    
	    int newWidth = bmpWidth;
	    int newHeight = bmpHeight;
	    
	    // Scale the longer side to newSize and keep the aspect ratio
	    if (bmpWidth >= bmpHeight){
	    	// Worked example: display width 1080, factor 0.25 gives newSize 270; a 400x300 bitmap
	    	// has proportion 0.75, so it becomes 270x202 after truncation.
	    	double proportion = (double) bmpHeight/bmpWidth;
	    	
	    	newWidth = newSize;
	    	newHeight = (int) (newSize*proportion);
	    }else{
	    	// For a taller bitmap the height takes newSize; for instance 300x400 at newSize 270
	    	// becomes 202x270.
	    	double proportion = (double) bmpWidth/bmpHeight;
	    	
	    	newWidth = (int) (newSize*proportion);
	    	newHeight = newSize;
	    }
	    
	    NS.Log("newSize: "+newWidth+"*"+newHeight);
	    
		return Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
	}
	
	/**
	 * Decodes in two passes that share one Options object: the first only fills in the image
	 * dimensions, the second decodes the full bitmap.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
	        int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, decodeResource reads only the size into options and
	    // allocates no pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);

	    // Decode the bitmap
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resId, options);
	}
	
	/*
	 * Private class DownloadXmlTask can now be used to parse the xml 
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {
	    /**
	     * Runs on a background thread; a network or parse failure is swallowed and the current
	     * entries list is returned, leaving car empty so loadingDone shows the error dialog.
	     */
	    @Override
	    protected List<HashMap<String, String>> doInBackground(String... urls) {
	        try {
	            return loadXmlFromNetwork(urls);
	        } catch (IOException e) {
	            return entries;
	        } catch (XmlPullParserException e) {
	            return entries;
	        }
	    }	 
	    
	    @Override
	    protected void onPostExecute(List<HashMap<String, String>> result) {
	    	if(globalDebug ==1){
		    	System.out.println("asynctask done");
	    		System.out.println("arraysize = "+result.size());
	    	}
	    	// Runs on the main thread, so loadingDone may safely build the UI.
	    	loadingDone();
	    }
	    
	    /*
	     * The following method will parse the XML data from input.
	     */
	    private List<HashMap<String, String>> loadXmlFromNetwork(String... urlString) throws XmlPullParserException, IOException {
	        // Assigns both entries and car as side effects, which loadingDone reads after this
	        // task finishes.
	        InputStream stream = null;
	        // Instantiate the parser
	        FahrzeugParserXML autoParser = new FahrzeugParserXML();
	         
	        try {
	            stream = downloadUrl(urlString);        
	            entries = autoParser.parse(stream);
	            // Reached only after parse succeeds, so car stays empty whenever the parse throws.
	            car = autoParser.getCar();
	        } finally {
	            // Closing in finally releases the connection stream whether parsing succeeds or
	            // fails.
	            if (stream != null) {
	                stream.close();
	            } 
			}
			return entries;
	    }
	    
	    /*
	     * Open an Inputstream from an Url-location
	     */
	    private InputStream downloadUrl(String... urlString) throws IOException {
	    	// Only the first URL passed to execute is used.
	    	URL url = new URL(urlString[0]);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	      
	        // Connecting and each read wait at most 15 seconds before an IOException ends the
	        // attempt.
	        conn.setReadTimeout(15000 /* milliseconds */);
	        conn.setConnectTimeout(15000 /* milliseconds */);
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        
	        conn.connect();
	        // The caller owns the returned stream and must close it.
	        return conn.getInputStream();
	    }	    
	} 
	
	/**
	 * Downloads the car picture for the detail view and sets it on the given ImageView.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	 
	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	 
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        // Any failure, including a bad URL or network error, is logged and yields null;
	        // decodeStream also returns null for data it cannot decode.
	        try (InputStream in = new java.net.URL(urldisplay).openStream()) {
	            mIcon11 = BitmapFactory.decodeStream(in);
	            
	        } catch (Exception e) {
	            Log.e("Error", String.valueOf(e.getMessage()));
	            e.printStackTrace();
	        }
	        return mIcon11;
	    }
	 
	    protected void onPostExecute(Bitmap result) {
	    	if(result!=null){
	    		// Only screens of 9 inches or more rescale the picture, so its longer side becomes
	    		// 0.7 of the display width; smaller screens show it as downloaded.
	    		if (diagonalInches >= 9.0){
	    			result = fixBitmap(result, 0.7f);	    			
	    		} 
	    		bmImage.setImageBitmap(result);
	    	}
	    }
	}
	
	/**
	 * Downloads a premium row's image; unlike DownloadImageTask it always rescales, to a quarter
	 * of the display width.
	 */
	private class DownloadPremiumImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	 
	    public DownloadPremiumImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	 
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try (InputStream in = new java.net.URL(urldisplay).openStream()) {
	            mIcon11 = BitmapFactory.decodeStream(in);
	            
	        } catch (Exception e) {
	            Log.e("Error", String.valueOf(e.getMessage()));
	            e.printStackTrace();
	        }
	        return mIcon11;
	    }
	 
	    protected void onPostExecute(Bitmap result) {
	    	if(result!=null){
	    		result = fixBitmap(result, 0.25);
	    		bmImage.setImageBitmap(result);
	    	}
	    }
	}
	
	/**
	 * Writes the bitmap as PNG into the app's private file storage under the given name, replacing
	 * an existing file; PNG is lossless, so the quality value 90 has no effect.
	 */
	public void saveImage(String filename, Bitmap imageBitmap) {
		try {
			FileOutputStream outStream = openFileOutput(filename, MODE_PRIVATE);
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
			NS.Log("IMAGE SAVED");
			outStream.close();			
		} catch (FileNotFoundException e) {
			NS.Log("EXCEPTION: SAVEIMAGE FILE NOT FOUND");
			e.printStackTrace();
		} catch (IOException e) {
			NS.Log("EXCEPTION: SAVEIMAGE OBJECT OUTPUT");
			e.printStackTrace();
		}
   	}
	
	/**
	 * Reads a bitmap back from private file storage; returns null when the file is missing or
	 * cannot be decoded.
	 */
	public Bitmap loadImage(String filename){
		Bitmap imageBitmap = null;
		try (FileInputStream inStream = openFileInput(filename)) {
			imageBitmap = BitmapFactory.decodeStream(inStream);
		}catch (FileNotFoundException e) {
			NS.Log("EXCEPTION: LOADIMAGE INPUT FILE NOT FOUND");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageBitmap;
	}
	
	// Holder for quicker view access
    private static class ViewHolder {
		/**
		 * Views of a normal row, looked up once when the row is inflated.
		 */
		public TextView titleView;    
		public ImageView imageView;
    }
    
	// Holder for quicker view access
    private static class ViewHolderPremium {
		/**
		 * Views of a premium row, which adds a description text view below the title.
		 */
		public TextView titleView;    
		public ImageView imageView;
		public TextView descView;
    }
	
}
