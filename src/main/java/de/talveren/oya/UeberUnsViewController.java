/*
 * Shows the Text records of a menu item as a two-line list. onCreate reads the inheritedInfo map
 * from the intent, sets the title and the two navigation buttons, then starts a DownloadXmlTask on
 * its xmlUrl. The task parses the download with MainParserXML into the entries field. Back on the
 * main thread, onPostExecute calls loadingDone, which starts another download, shows an error
 * dialog, or binds entries to the list. asyncError counts the extra downloads across these calls.
 */
package de.talveren.oya;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Über uns: the Text records (Titel, Beschreibung) of its menu item under the title
 * that MainActivity hands on in "listViewTitle".
 */
public class UeberUnsViewController extends ListActivity {

	private HashMap<String, String> inheritedInfo = new HashMap<String, String>();
	private List<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
	private String xmlUrl;

	/**
	 * Counts the downloads started again because entries came back empty. With the check in
	 * loadingDone it goes 0, 1, 2, 3, so one screen makes up to four downloads before the dialog.
	 */
	int asyncError = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);
		NS.Log("UeberUnsViewController Activated");

		// The map must carry listViewTitle and xmlUrl here, and itemName for MainParserXML, which
		// keeps only the records named by itemName.
		inheritedInfo = (HashMap<String, String>) getIntent().getSerializableExtra("inheritedInfo");
		((TextView) findViewById(R.id.navTitle)).setText(inheritedInfo.get("listViewTitle"));

		((Button) findViewById(R.id.btnAnfang)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP brings back the MainActivity already in the task, if there is one, and
				// finishes the screens above it instead of stacking a new menu.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		((Button) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		xmlUrl = inheritedInfo.get("xmlUrl");
		NS.Log("get async xml from " + xmlUrl);
		new DownloadXmlTask().execute(xmlUrl);
	}

	public void loadingDone() {
		// Runs after each download. An empty list, whether from a failed request or a document
		// without matching records, starts another attempt while asyncError is below 3.
		if (entries.size() == 0 && asyncError < 3) {
			new DownloadXmlTask().execute(xmlUrl);
			asyncError++;
			NS.Log("extraload: " + asyncError);
			return;
		} else if (entries.size() == 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(Html.fromHtml("<font color='#000000'>Verbindung zum Server konnte nicht hergestellt werden, bitte versuchen sie es sp\u00e4ter nochmal.</font>"));
			// a screen that the user has left shows no dialog
			if (!isFinishing()) {
				dialog.show();
			}
			return;
		}

		// Each row puts the record's Titel in textView1 and its Beschreibung in textView2,
		// overwriting the text that the plain adapter sets for textView1.
		setListAdapter(new ArrayAdapter<HashMap<String, String>>(this, R.layout.listitem_zeitschrift, R.id.textView1, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(R.id.textView1)).setText(entries.get(position).get("Titel"));
				((TextView) row.findViewById(R.id.textView2)).setText(entries.get(position).get("Beschreibung"));
				return row;
			}
		});
	}

	private class DownloadXmlTask extends AsyncTask<String, Void, List<HashMap<String, String>>> {
		@Override
		protected List<HashMap<String, String>> doInBackground(String... urls) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
				// Both limits are 15 seconds, so an unreachable server fails the attempt instead
				// of holding the task open.
				conn.setReadTimeout(15000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				InputStream stream = conn.getInputStream();
				try {
					// The result replaces the entries field itself, which is what loadingDone
					// reads. On an IOException or XmlPullParserException, entries keeps its
					// earlier value.
					entries = new MainParserXML(inheritedInfo).parse(stream);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return entries;
		}

		@Override
		protected void onPostExecute(List<HashMap<String, String>> result) {
			loadingDone();
		}
	}
}
