/*
 * Keeps one shared entry list for the app process; getEntries returns null until setEntries is
 * called.
 */
package de.talveren.oya;

import android.app.Application;

import java.util.HashMap;
import java.util.List;

public class TempStoreSingleton extends Application{
	List<HashMap<String, String>> entries;
	public void setEntries(List<HashMap<String, String>> nEntries){
		entries = nEntries;
	}
	public List<HashMap<String, String>> getEntries(){
		return entries;
	}
}
