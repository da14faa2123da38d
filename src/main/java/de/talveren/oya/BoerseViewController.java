/*
 * Shows a screen with a fixed four-row list and location options, and sends the user on to a
 * result list or a web page. onCreate reads the HashMap passed in the intent extra
 * "inheritedInfo", wires up the views and sets the default state: the position switch is on and
 * the first segment is checked. It then builds the list through loadingDone. A row click writes
 * the chosen category, the extended XML URL and either a position flag or a postcode lookup URL
 * into that same map, then passes it to ListViewController. The register dialog instead stores a
 * direct URL in the map and opens WebViewController, so each later screen receives every key
 * gathered so far.
 */
package de.talveren.oya;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Most of this activity's state lives in inheritedInfo, which every click handler changes in place
 * before passing it on, so keys set by one click remain for the next.
 */
public class BoerseViewController extends Activity {



    private UtilityMaster um = new UtilityMaster();

    /**
     * Debug switch: when it equals 1, the row click prints trace lines to standard output; nothing
     * in this class changes it.
     */
    private static int globalDebug = 1;
    Button btnRegister;
    int idMenu1;
    int idPremium = 0;
    SegmentedGroup segmented;
    TextView strUseMyPosition, strUsePLZ;
    EditText editPLZ;
    Switch switchUseMyPosition;

    private ArrayAdapter<String> arrayAdapter;
    /**
     * Labels of the four list rows; the adapter reads this list directly, so a row's position
     * indexes both this list and the switch in the click handler.
     */
    private List<String> entries = new ArrayList<String>();
    /**
     * Replaced in onCreate by the map from the intent extra, then extended with new keys and
     * forwarded to the next activity.
     */
    private HashMap<String, String> inheritedInfo = new HashMap<String, String>();
    /**
     * xmlUrl keeps the base URL as received, so each row click appends its suffix to the unchanged
     * base and not to the result of an earlier click.
     */
    private String xmlUrl, itemName, keyId, keyModell, keyLand;
    private HashMap<String, String> item = new HashMap<String, String>();
    private HashMap<String, String> car = new HashMap<String, String>();

    private HashMap<Integer, Bitmap> fixedImages = new HashMap<Integer, Bitmap>();
    private HashMap<Integer, Bitmap> premiumImages = new HashMap<Integer, Bitmap>();

    int asyncError = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView or Android throws; the
        // title layout itself can only be set afterwards, hence the setFeatureInt call below.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.detail_boerse_options);


        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titlebar);

        NS.Log("FahrzeugViewController Activated");

        // inheritedInfo (all the info from previous activities) are retrieved, using the intent extra
        Intent intent = getIntent();
        // Unchecked cast; if the extra is absent this is null and the first get below throws a
        // NullPointerException, so callers must supply the map with at least navTitle, xmlUrl,
        // itemName and idMenu1.
        inheritedInfo = (HashMap<String, String>) intent.getSerializableExtra("inheritedInfo");


            // Row order matters: positions 0 to 3 here match the cases of the switch in the item
            // click handler.
            entries.add("Schüler");
            entries.add("Fachkräfte");
            entries.add("Ausbildungsplätze");
            entries.add("Stellenangebote");


        // Keeps the soft keyboard hidden when the window gains focus, even though the screen
        // contains the postcode field.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // navigation Title
        TextView navTitle = (TextView) findViewById(R.id.navTitle);
        navTitle.setText(inheritedInfo.get("navTitle"));


        // register the buttons with listener
        Button btnAnfang = (Button) findViewById(R.id.btnAnfang);
        Button btnZurueck = (Button) findViewById(R.id.btnBack);

        btnAnfang.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP finishes any activities above an existing MainActivity in the back
                // stack, so this button unwinds the navigation instead of stacking a new home
                // screen on top.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        btnZurueck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Back only closes this screen; the changes made to the map here are not returned
                // to the caller.
                finish();
            }
        });

        // get infos from previous activiy

        xmlUrl  = inheritedInfo.get("xmlUrl");
        itemName = inheritedInfo.get("itemName");
        keyId = "idFahrzeugFilter";
        keyLand ="Herstellungsland";
        keyModell = "Modell";

        // fill UI elements references
        strUseMyPosition = (TextView) findViewById(R.id.stringUseMyPosition);
        switchUseMyPosition = (Switch) findViewById(R.id.switchUseMyPosition);
        strUsePLZ = (TextView) findViewById(R.id.stringUsePLZ);
        editPLZ = (EditText) findViewById(R.id.editTextPLZ);
        btnRegister = (Button) findViewById(R.id.buttonRegister);
        segmented = (SegmentedGroup) findViewById(R.id.segmented);


        // idMenu1 must be an integer string; a missing or non-numeric value makes parseInt throw
        // NumberFormatException and aborts onCreate. It is read again only in a debug print.
        idMenu1 = Integer.parseInt(inheritedInfo.get("idMenu1"));

        // Written into the shared map so that later screens reading showKeyboard see false.
        inheritedInfo.put("showKeyboard", "false");

        // Default Menustate
        switchUseMyPosition.setChecked(true);
        segmented.setTintColor(getResources().getColor(R.color.oyared));
        segmented.setBackgroundColor(getResources().getColor(R.color.background));


        //check first tab (tab0)
        segmented.check((segmented.getChildAt(0)).getId());

        // disable text (grey out) based on default switch state
        switchStateChanged(null);

        // set up the list
        loadingDone();


    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_boerse_view_controller, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // action_settings is reported as handled but triggers no action; other items fall
            // through to the default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the adapter over entries and attaches the row click handler; it must run after the
     * view fields are assigned, because the click handler reads switchUseMyPosition, segmented and
     * editPLZ.
     */
    protected void  loadingDone(){

        // Anonymous ArrayAdapter subclass; getView hands off to normal, which inflates its own row
        // layout instead of using the base class's view creation.
        arrayAdapter = new ArrayAdapter<String>(this, R.layout.listitem_boerse_options, R.id.textView1, entries) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                return normal(position, convertView, parent);
            }



            @Override
            public int getCount(){

                return entries.size();
            }
            public View normal(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;

                // A recycled view is reused only if its tag is one of these ViewHolders; otherwise
                // a fresh row is inflated and a holder attached, so the cast in the else branch
                // cannot fail.
                if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Inflating with a null parent returns the row root without attaching it, and
                    // the root's layout params are not resolved against the list.
                    convertView = inflater.inflate(R.layout.listitem_boerse_options, null);

                    viewHolder = new ViewHolder();

                    viewHolder.titleView = (TextView) convertView.findViewById(R.id.textView1);



                    convertView.setTag(viewHolder);
                }
                else {
                    // view already defined, retrieve view holder
                    viewHolder = (ViewHolder) convertView.getTag();
                }


                // Runs for new and recycled rows alike, so a reused view always shows the label of
                // its current position.
                viewHolder.titleView.setText(entries.get(position));


                return convertView;

            }
        };

        ListView listView = (ListView) findViewById(R.id.arrayList);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, final View v,
                                                                    int position, long id)
                                            {

                                                // For an ArrayAdapter the item id equals the row
                                                // position, so savePos is 0 to 3 for the four rows;
                                                // any other value falls to default and leaves all
                                                // three strings empty.
                                                int savePos = (int)id;





                                                if (globalDebug == 1) System.out.println("selectedid " + idMenu1);
                                                String categString = "";
                                                String itemNameStr = "";
                                                String xmlStrTemp = "";

                                                // Example: tapping the third row gives savePos 2, so
                                                // navTitle becomes Ausbildungsplätze, itemName
                                                // becomes Arbeitgeber, and xmlUrl becomes the
                                                // received base followed by &idMenu2=2. Rows 0 and 1
                                                // both map to Arbeitnehmer with idMenu2=1, and rows
                                                // 2 and 3 both map to Arbeitgeber with idMenu2=2.
                                                switch (savePos) {
                                                    case 0:
                                                        categString = "Schüler";
                                                        itemNameStr = "Arbeitnehmer";
                                                        xmlStrTemp = "&idMenu2=" + "1";
                                                        break;
                                                    case 1:
                                                        categString = "Fachkräfte";
                                                        itemNameStr = "Arbeitnehmer";
                                                        xmlStrTemp = "&idMenu2=" + "1";
                                                        break;
                                                    case 2:
                                                        categString = "Ausbildungsplätze";
                                                        itemNameStr = "Arbeitgeber";
                                                        xmlStrTemp = "&idMenu2=" + "2";
                                                        break;
                                                    case 3:
                                                        categString = "Stellenangebote";
                                                        itemNameStr = "Arbeitgeber";
                                                        xmlStrTemp = "&idMenu2=" + "2";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // The two flags are always written as a
                                                // complementary pair, so the next screen sees
                                                // exactly one location mode. When the switch is on,
                                                // geoURL is not written, so a value stored by an
                                                // earlier click in postcode mode stays in the map.
                                                if (switchUseMyPosition.isChecked()) {
                                                    inheritedInfo.put("useMyPosition", "true");
                                                    inheritedInfo.put("useGeoURL", "false");
                                                } else {
                                                    inheritedInfo.put("useMyPosition", "false");
                                                    inheritedInfo.put("useGeoURL", "true");

                                                    // postcode lookup URL depends on the selected country tab
                                                    String plzURL="http://vintage-portal.example/Ajax-PLZGeoGetter.php?type=plzOrt&atch=ch&name_startsWith=";

                                                    System.out.println("SEGMENT:"+segmented.getId()+"blub: "+segmented.getCheckedRadioButtonId()+segmented.getChildAt(0).getId());

                                                    // Checking the first or second segment replaces the
                                                    // default prefix; if the third segment is checked,
                                                    // or none (checked id -1), the default stays.
                                                    if (segmented.getCheckedRadioButtonId()==segmented.getChildAt(0).getId()){
                                                        plzURL = "http://vintage-portal.example/Ajax-PLZGeoGetter.php?type=plzOrt&name_startsWith=";
                                                    } else if (segmented.getCheckedRadioButtonId()==segmented.getChildAt(1).getId()){
                                                        plzURL = "http://vintage-portal.example/Ajax-PLZGeoGetter.php?type=plzOrt&atch=at&name_startsWith=";
                                                    }

                                                    // The postcode text is appended unchanged to the
                                                    // prefix; an empty field leaves just the prefix as
                                                    // geoURL.
                                                    String destURL= editPLZ.getText().toString();
                                                    String finalURL = plzURL+destURL;
                                                    inheritedInfo.put("geoURL",finalURL);
                                                }
                                                inheritedInfo.put("xmlUrl", xmlUrl + xmlStrTemp);
                                                // The suffix is also stored on its own under
                                                // xmlPart2, next to the combined URL.
                                                inheritedInfo.put("xmlPart2", xmlStrTemp);
                                                // navTitle and itemName are overwritten here, so the
                                                // next screen's title shows the chosen category.
                                                inheritedInfo.put("navTitle", categString);
                                                inheritedInfo.put("itemName", itemNameStr);

                                                if (globalDebug == 1) System.out.println("starting new intent...");

                                                 Intent i = new Intent(getApplicationContext(), ListViewController.class);

                                                 // Pass the extras
                                                 i.putExtra("inheritedInfo", inheritedInfo);
                                                 // The whole map, including keys from earlier screens
                                                 // and from previous clicks, goes to
                                                 // ListViewController as a single serializable extra.
                                                 startActivity(i);


                                            }
                                        }
        );

    }

    /**
     * Caches the row's TextView in the view tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {

        public TextView titleView;
    }

    /**
     * Greys out one option and enables the other according to the switch; v is never read, so
     * onCreate calls it with null to apply the initial state.
     */
    public void switchStateChanged(View v){

        // make sure ui is in correct state
        if (switchUseMyPosition.isChecked()){
            strUseMyPosition.setTextColor(getResources().getColor(R.color.black));
            strUsePLZ.setTextColor(getResources().getColor(R.color.oyagrey));
            editPLZ.setBackgroundColor(getResources().getColor(R.color.oyagrey));
            // In position mode the postcode field and segments are disabled; the click handler
            // reads them only when the switch is off, so their values would be ignored anyway.
            editPLZ.setEnabled(false);
            segmented.setEnabled(false);
            segmented.setTintColor(getResources().getColor(R.color.oyagrey));

        } else {
            strUseMyPosition.setTextColor(getResources().getColor(R.color.oyagrey));
            strUsePLZ.setTextColor(getResources().getColor(R.color.black));
            editPLZ.setBackgroundColor(getResources().getColor(R.color.white));
            editPLZ.setEnabled(true);
            segmented.setEnabled(true);
            segmented.setTintColor(getResources().getColor(R.color.oyared));
        }
    }

    /**
     * Asks whether the user is a private person or a company; each button stores a different
     * directURL in the shared map and opens WebViewController with that map.
     */
    public void btnRegister(View v){


        // build alert
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setPositiveButton("Privatperson", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        inheritedInfo.put("directURL",  "http://vintage-portal.example/Ausbildungsboerse/Ausbildung-Arbeitnehmer-App.php");
                        Intent i = new Intent(getApplicationContext(), WebViewController.class);

                        // Pass the extras
                        i.putExtra("inheritedInfo", inheritedInfo);
                        startActivity(i);

                    }
                })
                .setNegativeButton("Unternehmen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        // The directURL key stays in inheritedInfo afterwards, so later list
                        // clicks also carry it along.
                        inheritedInfo.put("directURL",  "http://vintage-portal.example/Ausbildungsboerse/Ausbildung-Unternehmen-App.php");
                        Intent i = new Intent(getApplicationContext(), WebViewController.class);

                        // Pass the extras
                        i.putExtra("inheritedInfo", inheritedInfo);
                        startActivity(i);



                    }
                });


        // The dialog has no title or message, only the two buttons, and it dismisses itself when
        // either button is pressed.
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }


}
