/*
 * Shows a vehicle image downloaded from the "BildPfad" URL in the caller's info map, and lets the
 * user submit a photo of their own when no image path is present. Submitting runs as a chain: a
 * rights-confirmation dialog, the system image picker, onActivityResult turning the picked item
 * into a file path and a FileProvider content URI, and sendMail, which hands that URI to a mail
 * app with a subject built from the vehicle's data. The download runs on a background thread; on
 * screens with a diagonal of at least nine inches, the image is scaled relative to the screen
 * width before display.
 */
package de.talveren.oya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class ImageDetailViewController extends Activity {

	/**
	 * Vehicle context from the previous screen. It supplies the title, the image URL, and the id,
	 * maker and model for the mail subject.
	 */
	private HashMap<String, String> inheritedInfo = new HashMap<String, String>();

    /**
     * Request code for the image picker, so onActivityResult can tell its result from others.
     */
    private static final int idIntentID = 1;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Custom Title Bar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // Ganz wichtig
        // Must come after requestWindowFeature, because window features cannot be requested once
        // content is set.
        setContentView(R.layout.detail_image);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);
		
        NS.Log("ImageDetailViewController Activated");
        
        // Wir bekommen die Infos von voriger View
        Intent intent = getIntent();
        // The caller must supply this extra with "navTitle" and "BildPfad" set, or the lookups
        // below throw.
        inheritedInfo = (HashMap<String, String>) intent.getSerializableExtra("inheritedInfo");
        
        ((TextView) findViewById(R.id.navTitle)).setText(inheritedInfo.get("navTitle")); 
        
        // Buttons 
        final Button btnAnfang = (Button) findViewById(R.id.btnAnfang);
        final Button btnBack = (Button) findViewById(R.id.btnBack);

        // Buttonlistener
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
        
        // Upload image button
        final Button btnUpload = (Button) findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		pickImage();
        	}
        });
        
        // Hide upload image button if image is already uploaded
        if( inheritedInfo.get("BildPfad").length() >= 3) {
        	btnUpload.setVisibility(View.INVISIBLE);
            btnUpload.setEnabled(false);
        }
	        
        // The download is started even when BildPfad is too short to be a URL; the URL constructor
        // then throws inside the task, the error is caught there, and nothing is shown.
        NS.Log("downloading new image");
        // Download image
        new DownloadImageTask((ZoomableImageView) findViewById(R.id.imageView1))
        .execute(inheritedInfo.get("BildPfad"));
    }

    /**
     * Handles only the picker's request code. A null intent is treated as cancelled; resultCode is
     * not checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
        case idIntentID:
	        if (intent != null) {
	
	            Log.d("onACtivityResult", "idButSelPic Photopicker: " + intent.getDataString() );
	
	            // Queries the picked content URI and reads the first row. This expects the
	            // provider to return a row with the MediaStore DATA column holding a file path.
	            Cursor cursor = getContentResolver().query(intent.getData(), null, null, null, null);
	            cursor.moveToFirst();
	
	            String picturePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
	            cursor.close();

	            NS.Log("Image picked: " + picturePath);
	            Log.d("onACtivityResult", "Picture:" + picturePath);
	            
	            // Datei-URI über den FileProvider erzeugen
    			File fileWithinMyDir = new File(picturePath);
    			
    			// The authority is the package name plus ".provider". getUriForFile throws
    			// IllegalArgumentException if the path lies outside the directories configured for
    			// that provider.
    			Uri imagePath = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", fileWithinMyDir);
    			sendMail(imagePath);
	            
	        }
	        else {
	            Log.d("onACtivityResult", "idButSelPic Photopicker canceled");
	            NS.Log("picking canceled");
	        }
	        
	        break;
        }
    }
        
    /**
     * Asks for confirmation of the image rights first; the picker opens only if "Ja" is pressed.
     */
    private void pickImage() {
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Set title to empty
		builder.setTitle("");
		String message = "<font color='#000000'>Hiermit bestätige ich, dass ich dieses Bild selbst aufgenommen habe oder die Rechte zur Veröffentlichung und Weitergabe besitze.</font>";
		// The message is HTML so the font tag can force black text in the dialog.
		builder.setMessage(Html.fromHtml(message));
		
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent theintent = new Intent(Intent.ACTION_PICK);
				theintent.setType("image/*");
				// Started for a result with idIntentID, so the chosen image comes back to
				// onActivityResult.
				startActivityForResult(theintent, idIntentID);
			}
		});
		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
    }
    
    /**
     * Builds an ACTION_SEND intent with the image as attachment, a fixed recipient, a subject and
     * a long rights declaration as body, then lets the user choose a mail app.
     */
    private void sendMail(Uri imagePath){

    	NS.Log("editing email");
    	
    	String idFahrzeugFilter = "ID: " + inheritedInfo.get("idFahrzeugFilter");
    	String hersteller = inheritedInfo.get("Hersteller");
    	String modell = inheritedInfo.get("Modell");
    	// For id 42 the subject reads "ID: 42, <maker>, <model>", taken from the Hersteller and
    	// Modell values.
    	String betreff = idFahrzeugFilter + ", " + hersteller + ", " + modell;
    	
    	Intent i = new Intent(Intent.ACTION_SEND);		
    	String sendType = "text/html";
    	String recipients = "pictures@mailhost.example";
		
    	i.setType(sendType);
    	i.putExtra(Intent.EXTRA_STREAM, imagePath);
    	// EXTRA_EMAIL expects a String array, even for one recipient.
    	i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipients});
    	i.putExtra(Intent.EXTRA_SUBJECT, betreff);
    	i.putExtra(Intent.EXTRA_TEXT, "Achtung Kleingedrucktes! Wir müssen uns im Internet-Dschungel leider absichern. Der folgende Anhang dreht sich nur um die Bildrechte, damit wir die eingesandten Fotos auch verwenden dürfen. " +
				"Wir würden es gerne lassen, wenn wir könnten. Viele Grüße, Euer Oldtimer-App Team. " +
				"Der Absender hat mit der Beispiel Medien KG eine Vereinbarung über die Vervielfältigung von Bildern, Grafiken, Tondokumente, Videosequenzen und Texte abgeschlossen. Der Absender " +
				"gewährleistet und steht gegenüber der Beispiel Medien KG dafür ein, dass er in vollem Umfange berechtigt ist, diesen Vervielfältigungsauftrag zu erteilen und insbesondere, dass " +
				"er über alle für die Vervielfältigung notwendigen gewerblichen Schutzrechte, Verwertungsrechte, Urheber- und Leistungsschutzrechte und den entsprechenden Nutzungsrechten daran verfügt " +
				"und dass durch die Gewährleistungs- und Freistellungserklärung zur Vervielfältigung der Dokumente keine Rechte Dritter verletzt werden.\n " +
				"Für die Verletzung von Rechten Dritter ist allein der Absender in vollem Umfange haftbar.\n " +
				"Für den Fall einer Inanspruchnahme der Beispiel Medien KG wegen Verletzung solcher Rechte Dritter verpflichtet sich der Absender, die Beispiel Medien KG in vollem Umfange von " +
				"derartigen Ansprüchen Dritter freizustellen und der Beispiel Medien KG sämtliche Kosten einer Rechtsverteidigung zu erstatten sowie der Beispiel Medien KG jeden weiteren durch die Inanspruchnahme entstehenden Schaden zu ersetzen. Der Absender ist verpflichtet, unbegründete Ansprüche Dritter im Hinblick auf die oben genannten Rechte abzuwehren. Verweigert er die Freistellung und überlässt er damit der Beispiel Medien KG die Entscheidung darüber, ob dem Dritten Ansprüche zustehen, so hat er der Beispiel Medien KG die durch diese Entscheidung entstehenden Kosten zu ersetzen.\n " +
				"Rechte Dritter im Sinne dieser Vereinbarung sind auch solche Rechte, deren Wahrnehmung Verwertungsgesellschaften, wie z.B. der GEMA, übertragen sind. Des Weiteren wird versichert, dass die zur Vervielfältigung freigegebenen Objekte, Materialien und Daten keinerlei straf- bzw. haftungsrechtlichen Inhalte haben. " +
				"Der Absender ist von der Beispiel Medien KG darüber informiert worden, dass für eine Veröffentlichung sowie den Vertrieb der vom Absender angefertigten Fotoaufnahmen, Grafiken, Tondokumente, Videosequenzen und Texte eine sogenannte Übertragung der Rechte am Werk erforderlich ist. Er erklärt sich hiermit unwiderruflich mit einer uneingeschränkten zeitlich und örtlich unbegrenzten Veröffentlichung sowie den Vertrieb der von ihm angefertigten Fotoaufnahmen, Grafiken, Tondokumente, Videosequenzen und Texte, auch für Werbezwecke jeder Art, Datenträger und sonstige Speichermedien durch die Beispiel Medien KG einverstanden.\n " +
				"Ebenfalls ist der Absender darüber informiert worden, dass er im Falle einer Veröffentlichung seine zur Verfügung gestellten Dokumente keine weiteren Ansprüche, auch nicht gegen Dritte, hat sondern er der Beispiel Medien KG die von ihm angefertigten Fotoaufnahmen, Grafiken, Tondokumente, Videosequenzen und Texte unentgeltlich zur freien Nutzung und Vervielfältigung überlässt.\n " +
				"Diese Gewährleistungs- und Freistellungserklärung gilt auch für sämtliche künftig zwischen der Beispiel Medien KG und dem Absender abgeschlossenen Vereinbarungen über die Vervielfältigung von Bildern, Grafiken, Tondokumente, Videosequenzen und Texte, selbst wenn nicht in jedem Einzelfall auf sie verwiesen oder sie diesen Vervielfältigungsfreigaben beigefügt wird.\n " +
				"Diese Erklärung unterliegt dem Recht der Bundesrepublik Deutschland.");
    	
    	try {
    		// The chooser lets the user pick a handling app each time. If no app can handle the
    		// send, ActivityNotFoundException is caught and a short toast is shown instead.
    		startActivity(Intent.createChooser(i, "App zum versenden der Mail wählen."));
    	} catch (ActivityNotFoundException ex) {
    		Toast.makeText(this, "Es ist keine App zum versenden der Mail vorhanden.", Toast.LENGTH_SHORT).show();
    	}
    	
    }
    
	/**
	 * Converts each screen side from pixels to inches using that axis's dpi, then applies
	 * Pythagoras. Example: 1600×2560 px at 320 dpi is 5×8 inches, giving √89 ≈ 9.43.
	 */
	private double calculateViewPortDiagonal() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        
		int widthInPixels = metrics.widthPixels;
		int heightInPixels = metrics.heightPixels;
 
		float widthDpi = metrics.xdpi;
		float heightDpi = metrics.ydpi;
 
		float widthInInches = widthInPixels / widthDpi;
		float heightInInches = heightInPixels / heightDpi;
        
		double diagonal = Math.sqrt(widthInInches * widthInInches + heightInInches * heightInInches);
        
		return diagonal;
	}
    
	/**
	 * The SDK check below guards Display.getSize, which exists from API 13; the annotation
	 * silences the lint warning for that guarded call.
	 */
	@SuppressLint("NewApi")
	public Bitmap fixImage(Resources res, int resId, double factor) {
		final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
    	int width;
    	int share;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		display.getSize(size);
    		width = size.x;
    	} else {
    		width = display.getWidth();
    	}
    	// The target edge is the screen width times factor; for width 800 and factor 0.5 it is
    	// 400, and the result is always square (400×400), whatever the source's shape.
    	share = (int) (width * factor);
		NS.Log("newSize: " + share);
        return Bitmap.createScaledBitmap(decodeSampledBitmapFromResource(res, resId, share, share), share, share, true);
	}
	
	/**
	 * Scales a bitmap so its longer side equals screen width × factor while keeping the aspect
	 * ratio.
	 */
	@SuppressLint("NewApi")
	public Bitmap fixBitmap(Bitmap bitmap, double factor) {
		final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
    	int width;
    	int share;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		display.getSize(size);
    		width = size.x;
    	} else {
    		width = display.getWidth();
    	}
    	share = (int) (width * factor);
    	
    	int bmpHeight = bitmap.getHeight();
    	int bmpWidth = bitmap.getWidth();
		NS.Log("bmpSize: " + bmpWidth + "*" + bmpHeight);
		
		int resHeight;
		int resWidth;
		
		// Portrait pictures
		if(bmpHeight >= bmpWidth) {
			double ratio = (double) bmpWidth / bmpHeight;
			resHeight = share;
			resWidth = (int) (share * ratio);
		// Landscape pictures
		} else {
			double ratio = (double) bmpHeight / bmpWidth;
			resWidth = share;
			resHeight = (int) (share * ratio);
		}
		NS.Log("newSize: " + resWidth + "*" + resHeight);
        return Bitmap.createScaledBitmap(bitmap, resWidth, resHeight, true);
	}

	
	/**
	 * The first pass only fills options.outWidth and outHeight without allocating pixels; the
	 * second pass decodes the full image with the same options object.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
            int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
                
        // Decode bitmap
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
        
        }
	
	 /**
	  * Writes the bitmap as PNG to a private file. Errors are logged and swallowed, so callers get
	  * no failure signal.
	  */
	 public void saveImage(String FILENAME, Bitmap image) {
	      try {
	    	  FileOutputStream fos = this.openFileOutput(FILENAME, Context.MODE_PRIVATE);
	    	  image.compress(Bitmap.CompressFormat.PNG, 90, fos);
	          NS.Log("IMAGE SAVED");
	          fos.close();
	      }
	      catch(FileNotFoundException fnfe) {
	    	  NS.Log("EXCEPTION: SAVEIMAGE FILE NOT FOUND");
	          fnfe.printStackTrace();
	      }
	      catch(IOException ioe) {
	    	  NS.Log("EXCEPTION: SAVEIMAGE OBJECT OUTPUT");
	          ioe.printStackTrace();
	      }
	    }
	 
	 /**
	  * Returns null if the file is missing, cannot be read, or does not hold a decodable image.
	  */
	 public Bitmap loadImage(String FILENAME) {
		  Bitmap image = null;
		  try (InputStream in = this.openFileInput(FILENAME)) {
			  image = BitmapFactory.decodeStream(in);
		  }
		  catch(FileNotFoundException fnfe) {
			  NS.Log("EXCEPTION: LOADIMAGE INPUT FILE NOT FOUND");
			  fnfe.printStackTrace();
		  }
		  catch(IOException ioe) {
			  ioe.printStackTrace();
		  }
		return image;
		  
	 }
 
	 /**
	  * Declared as an inner class so onPostExecute can call the activity's own sizing methods.
	  */
	 private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		 ZoomableImageView bmImage;

		 public DownloadImageTask(ZoomableImageView bmImage) {
			 this.bmImage = bmImage;
		 }

		 /**
		  * Runs off the UI thread. Any failure (bad URL, network error, undecodable data) is
		  * caught and yields null.
		  */
		 protected Bitmap doInBackground(String... urls) {
			 String urldisplay = urls[0];
			 Bitmap mIcon11 = null;
			 try (InputStream in = new URL(urldisplay).openStream()) {
				 mIcon11 = BitmapFactory.decodeStream(in);
			 } catch (Exception e) {
				 Log.e("Error", String.valueOf(e.getMessage()));
				 e.printStackTrace();
			 }
			 return mIcon11;
		 }

		 /**
		  * Runs on the UI thread. A null result leaves the image view as it was.
		  */
		 protected void onPostExecute(Bitmap result) {
			 
			 if(result != null) {
				 
				 double diagonal = calculateViewPortDiagonal();
				 
				 double factor = 2.0;
				 // Only screens of nine inches or more get scaling, to twice the screen width
				 // along the image's longer side; smaller screens show the bitmap at its
				 // downloaded size.
				 if(diagonal >= 9.0) {
					 result = fixBitmap(result, factor);
				 }
						 
				 bmImage.setImageBitmap(result);
				 
			 }
			 
			 }
	 }
			 		
}
