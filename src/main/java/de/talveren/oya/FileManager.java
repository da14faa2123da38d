package de.talveren.oya;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileManager  extends Activity{
	
	 public void saveImage(String FILENAME, Bitmap image) {
	      try {
	          FileOutputStream fos = this.openFileOutput(FILENAME, Context.MODE_PRIVATE);
	          ObjectOutputStream oos = new ObjectOutputStream(fos);
	          oos.writeObject(image);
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
	    }
	 
	 public Bitmap loadImage(String FILENAME) {
		  Bitmap entries = null;
		  try {
		      FileInputStream fis = openFileInput(FILENAME);
		      ObjectInputStream ois = new ObjectInputStream(fis);
		      entries = (Bitmap) ois.readObject();
		      return entries;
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
		return null;
		  
	  }
	
}
