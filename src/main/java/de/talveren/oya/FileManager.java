/*
 * Saves a bitmap as PNG to a private app file and reads it back. Both methods log and swallow I/O
 * errors, so a failed load returns null instead of throwing.
 */
package de.talveren.oya;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager  extends Activity{
	
	 public void saveImage(String FILENAME, Bitmap image) {
	      try (FileOutputStream fos = this.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
	          // PNG is lossless, so the quality value 90 has no effect on the output.
	          image.compress(Bitmap.CompressFormat.PNG, 90, fos);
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
	    }
	 
	 public Bitmap loadImage(String FILENAME) {
		  try (FileInputStream fis = openFileInput(FILENAME)) {
		      return BitmapFactory.decodeStream(fis);
		  }
		  catch(FileNotFoundException fnfe) {
			  NS.Log("EXCEPTION: INPUT FILE NOT FOUND");
		      fnfe.printStackTrace();
		  }
		  catch(IOException ioe) {
			  NS.Log("EXCEPTION: OBJECT INPUT");
		      ioe.printStackTrace();
		  }
		// Also reached after a caught exception. decodeStream itself returns null when the bytes
		// are not a decodable image.
		return null;
		  
	  }
	
}
