/*
 * Tests the place categories of the app under Robolectric. Each test opens a category list, then
 * checks its rows, its search filter, taps on premium rows, or the detail screen a row opens,
 * including its buttons, the call permission flow and the map. The static detail helper is also
 * used by other tests. As the expected strings show, a row is compared as its fields joined by
 * '|', each row ending in a newline.
 */
package de.talveren.oya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlacesTest extends AppTest {

    @Test
    public void addressListsShowTheirRowsUnderTheirSearchHint() throws Exception {
        // Each entry holds a category title, its expected search hint, and one row that must
        // appear in that category. An empty hint stands for a search field without any hint.
        String[][] lists = {
            {"Museen", "Museum suchen...", "Autosammlung Stuttgart|70173, Stuttgart|Deutschland|"},
            {"Clubs", "Club suchen...", "Veteranenclub Zürich|8001, Zürich|Schweiz|"},
            {"Händler", "Händler suchen...", "Autohaus Wien|1010, Wien|Österreich|"},
            {"Werkstätten", "Werkstatt suchen...", "Werkstatt Hinterhof|70173, Stuttgart|Deutschland|"},
            {"Württembergische", "", "Württembergische Berlin|10115, Berlin|Deutschland|"},
            {"Material", "", "Chrom und Lack|70173, Stuttgart|Deutschland|"},
            {"Termine", "Termin suchen...", "Oldtimer-Treffen am See|88045, Friedrichshafen|Deutschland|12.06.2027|13.06.2027|"},
            {"Zeitschriften", "Zeitschrift suchen...", "Klassik Revue|Motorpresse Süd|"},
            {"Knoop", "Eintrag suchen...", "Knoop Oldtimerteile|"},
        };
        for (String[] list : lists) {
            ListViewController screen = category(list[0]);
            assertEquals(list[0], text(screen, R.id.navTitle));
            // String.valueOf turns a missing hint into the text "null". Removing that text lets
            // the empty expectations match a field that has no hint.
            assertEquals(list[1], String.valueOf(((EditText) screen.findViewById(R.id.searchText)).getHint()).replace("null", ""));
            String rows = rows(screen.getListView());
            // The appended newline means the expected text must reach the end of a row. The
            // category title is put in front of the failure message.
            assertTrue(list[0] + ": " + rows, rows.contains(list[2] + "\n"));
            assertFalse(rows, rows.contains("Testclub"));
        }
    }

    @Test
    public void searchMatchesNameOrtPlzLandAndVerlag() throws Exception {
        ListViewController museen = category("Museen");
        EditText search = museen.findViewById(R.id.searchText);
        // Each pair is a search word and the only row expected to remain. The words hit the city,
        // the postcode and the country in turn, and lower-case words still match capitalised
        // fields.
        String[][] searches = {
            {"stuttgart", "Autosammlung Stuttgart"}, {"wien", "Zweiradmuseum Wien"},
            {"80331", "Museum der Klassiker"}, {"österreich", "Zweiradmuseum Wien"},
        };
        for (String[] words : searches) {
            search.setText(words[0]);
            assertEquals(1, museen.getListView().getAdapter().getCount());
            assertTrue(rows(museen.getListView()).startsWith(words[1]));
        }
        // Material rows are matched on their city as well. Magazine rows are matched on their
        // publisher, which is their second field.
        ListViewController material = category("Material");
        ((EditText) material.findViewById(R.id.searchText)).setText("berlin");
        assertEquals("Sattlerei Berlin|10115, Berlin|Deutschland|\n", rows(material.getListView()));
        ListViewController zeitschriften = category("Zeitschriften");
        ((EditText) zeitschriften.findViewById(R.id.searchText)).setText("werkstattverlag");
        assertEquals("Schrauber Journal|Werkstattverlag|\n", rows(zeitschriften.getListView()));
    }

    @Test
    public void premiumAndKnoopRowsShowTheirPictureAndOpenTheirPage() throws Exception {
        // Each entry holds a category, the premium row to tap, and the address that tap must open
        // as the started activity's data.
        String[][] rows = {
            {"Museen", "Museum der Klassiker", "http://www.klassiker-museum.example/"},
            {"Knoop", "Knoop Versicherung", "http://www.knoop.example/versicherung"},
        };
        for (String[] row : rows) {
            ListViewController list = category(row[0]);
            ListView view = list.getListView();
            // tap returns the tapped row's position, which is used below to build that row's view
            // again.
            int position = tap(view, row[1]);
            assertEquals(row[2], shadowOf(list).getNextStartedActivity().getDataString());
            // The view comes fresh from the adapter. Its picture arrives later, so the check polls
            // until the image view holds one.
            View shown = view.getAdapter().getView(position, null, view);
            waitFor(() -> hasPicture(shown.findViewById(R.id.imageView1)));
        }
        // The premium museum must be the first row of its list, with its subtitle as the second
        // field.
        assertTrue(rows(category("Museen").getListView()).startsWith("Museum der Klassiker|Sonderausstellung|\n"));
    }

    /**
     * Opens the category, taps the named row and takes the detail screen that starts. It returns
     * only once the screen's name label can be found, because the layout is not in place right
     * away.
     */
    static AnotherViewController detail(String category, String row) throws Exception {
        ListViewController list = category(category);
        tap(list.getListView(), row);
        AnotherViewController detail = next(list, AnotherViewController.class);
        waitFor(() -> detail.findViewById(R.id.lblName) != null);
        return detail;
    }

    @Test
    public void detailPageShowsTheRecordItsButtonsAndItsMap() throws Exception {
        AnotherViewController detail = detail("Museen", "Autosammlung Stuttgart");
        // The detail screen receives its download address in the intent, built from the menu id
        // and the tapped museum's id.
        assertEquals("http://api.example/getXML145.php?idMenu1=4&idMuseum=7", info(detail.getIntent()).get("xmlUrl"));
        assertEquals("Autosammlung Stuttgart|Königstraße 10|70173|Stuttgart|Deutschland|Di-So 10-18 Uhr",
                String.join("|", text(detail, R.id.lblName), text(detail, R.id.lblStrasse), text(detail, R.id.lblPlz),
                        text(detail, R.id.lblOrt), text(detail, R.id.lblLand), text(detail, R.id.lblOeffnungszeiten)));
        assertEquals("Über 100 Fahrzeuge aus acht Jahrzehnten.", text(detail, R.id.lblBeschreibung));
        assertEquals("Tel: 0711123456", text(detail, R.id.buttonTel));
        // This record has no fax number, so the fax button stays disabled.
        assertFalse(detail.findViewById(R.id.buttonFax).isEnabled());

        detail.findViewById(R.id.buttonHomepage).performClick();
        assertEquals("http://www.autosammlung.example", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.buttonEmail).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, so the
        // address is read from the inner intent.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@autosammlung.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The first tap is made without the CALL_PHONE permission. It shows the no-mobile-network
        // dialog and requests the permission. After the permission is granted, the second tap
        // starts ACTION_CALL directly.
        detail.findViewById(R.id.buttonTel).performClick();
        assertTrue(dialogMessage().startsWith("Kein Mobilfunk verfügbar"));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.buttonTel).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0711123456", call.getDataString());

        // MapTest.placed gives the screen's map with its marker in place. The first marker carries
        // the record's latitude and name.
        GoogleMap map = MapTest.placed(detail);
        assertEquals(48.7784, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("Autosammlung Stuttgart", map.getMarkers().get(0).getTitle());
        // Whatever point is clicked, here 0,0, the started map screen receives the record's
        // coordinates as text extras.
        map.performMapClick(new LatLng(0, 0));
        HashMap<String, String> mapInfo = info(shadowOf(detail).getNextStartedActivity());
        assertEquals("48.7784", mapInfo.get("lat"));
        assertEquals("9.18", mapInfo.get("long"));
    }

    @Test
    public void detailPageHidesWhatTheRecordLacks() throws Exception {
        // This record has no opening hours, description or contact data, so those views are hidden
        // or disabled.
        AnotherViewController detail = detail("Museen", "Zweiradmuseum Wien");
        assertEquals(View.GONE, detail.findViewById(R.id.lblOeffnungszeiten).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.stringBeschreibung).getVisibility());
        for (int button : new int[] {R.id.buttonTel, R.id.buttonFax, R.id.buttonHomepage, R.id.buttonEmail}) {
            assertFalse(detail.findViewById(button).isEnabled());
        }
        // The toast comes from the failed address lookup and can arrive after the screen is built,
        // hence the polling.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Adresse konnte von Google Maps nicht aufgelöst werden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventAndMagazineDetailsFillTheirOwnLayouts() throws Exception {
        // Event records fill their start and end labels. Magazine records fill publisher,
        // circulation and price, and leave the phone button disabled.
        AnotherViewController termin = detail("Termine", "Oldtimer-Treffen am See");
        assertEquals("12.06.2027 13.06.2027", text(termin, R.id.lblStart) + " " + text(termin, R.id.lblEnde));
        AnotherViewController zeitschrift = detail("Zeitschriften", "Schrauber Journal");
        assertEquals("Werkstattverlag 12000 4,50 EUR", text(zeitschrift, R.id.lblVerlag) + " "
                + text(zeitschrift, R.id.lblAuflage) + " " + text(zeitschrift, R.id.lblPreis));
        assertFalse(zeitschrift.findViewById(R.id.buttonTel).isEnabled());
    }

    @Test
    public void geocodedAddressPlacesTheMarker() throws Exception {
        // The geocoder is told the address in the form country, postcode city, street. Its result
        // then replaces the record's own longitude of 9.18 with 9.177.
        Geocoding.know("Deutschland, 70173 Stuttgart, Königstraße 10", 48.78, 9.177);
        AnotherViewController detail = detail("Museen", "Autosammlung Stuttgart");
        assertEquals(9.177, MapTest.placed(detail).getMarkers().get(0).getPosition().longitude, 1e-9);
    }
}
