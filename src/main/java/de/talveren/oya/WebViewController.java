/*
 * Shows one web page in a WebView under a custom title bar, taking the title and address from the
 * "inheritedInfo" map in the starting intent. The title bar's two buttons either return to
 * MainActivity or close this screen.
 */
package de.talveren.oya;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Shows the web page of inheritedInfo's "directURL" under the title bar.
 */
public class WebViewController extends Activity {

	private HashMap<String, String> inheritedInfo = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, and its layout set after it,
		// or Android rejects the feature.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		WebView webView = new WebView(this);
		setContentView(webView);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);
		NS.Log("WebViewController Activated");

		// Requires the extra to hold a map with "navTitle" and "directURL".
		inheritedInfo = (HashMap<String, String>) getIntent().getSerializableExtra("inheritedInfo");
		((TextView) findViewById(R.id.navTitle)).setText(inheritedInfo.get("navTitle"));

		((Button) findViewById(R.id.btnAnfang)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// If MainActivity is already running, the activities above it close instead of a
				// new copy stacking on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		((Button) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// links of the page open in this view, not in the browser
		webView.setWebViewClient(new WebViewClient());
		NS.Log("load " + inheritedInfo.get("directURL"));
		webView.loadUrl(inheritedInfo.get("directURL"));
	}
}
