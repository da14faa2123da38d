/*
 * Drives the Ausbildungsbörse screen from the main menu: its four category rows, the switch that
 * enables the postcode field and country tabs, and lists sorted by distance from the device
 * position or from a typed postcode. It also covers search filtering, the detail pages opened in
 * WebViewController, the registration dialog, and the report when the server is down. Each test
 * reaches the screen through boerse and opens a list with open. loadedPage reads the URL that a
 * detail screen's WebView loaded last.
 */
package de.talveren.oya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class BoerseTest extends AppTest {

    /**
     * Taps the Ausbildungsbörse row of the main menu; next asserts that BoerseViewController is
     * the screen that row started.
     */
    static BoerseViewController boerse() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        tap(main.getListView(), "Ausbildungsbörse");
        return next(main, BoerseViewController.class);
    }

    static ListViewController open(BoerseViewController boerse, String category) throws Exception {
        tap(boerse.findViewById(R.id.arrayList), category);
        return next(boerse, ListViewController.class);
    }

    static String loadedPage(WebViewController web) {
        // Reads the first child of the activity's content frame as the WebView; the cast fails if
        // the screen puts another view there.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void positionSwitchGreysOutThePostcodeAndTheCountryTabs() throws Exception {
        BoerseViewController boerse = boerse();
        assertEquals("Schüler|\nFachkräfte|\nAusbildungsplätze|\nStellenangebote|\n", rows(boerse.findViewById(R.id.arrayList)));
        // In the switch's starting state, the postcode field and the tabs are disabled; one click
        // on the switch enables both.
        assertFalse(boerse.findViewById(R.id.editTextPLZ).isEnabled());
        assertFalse(boerse.findViewById(R.id.segmented).isEnabled());

        boerse.findViewById(R.id.switchUseMyPosition).performClick();
        assertTrue(boerse.findViewById(R.id.editTextPLZ).isEnabled());
        assertTrue(boerse.findViewById(R.id.segmented).isEnabled());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void jobSeekersAreSortedByTheDevicePosition() throws Exception {
        // Permission is granted before the screen opens. With no fix yet, the rows keep the
        // server's order and show "- KM".
        MapTest.grantLocation();
        BoerseViewController boerse = boerse();
        ListViewController schueler = open(boerse, "Schüler");
        assertEquals("Lena Huber|10115, Berlin|Deutschland|- KM|\nJonas Maier|70173, Stuttgart|Deutschland|- KM|\n",
                rows(schueler.getListView()));
        // no fresh fix: after two seconds the last known position is taken
        Location lastKnown = new Location(LocationManager.GPS_PROVIDER);
        lastKnown.setLatitude(48.78);
        lastKnown.setLongitude(9.18);
        shadowOf((LocationManager) schueler.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
        // The list sorts again once the last known position is taken. Waiting until the first row
        // changes keeps the assertion from running before that.
        waitFor(() -> rowText(schueler.getListView().getAdapter().getView(0, null, schueler.getListView())).startsWith("Jonas"));
        // The de-rDE qualifier gives the comma decimal. The row at the set position shows 0,00 KM,
        // and the other row moves below it.
        assertEquals("Jonas Maier|70173, Stuttgart|Deutschland|0,00 KM|\nLena Huber|10115, Berlin|Deutschland|510,87 KM|\n",
                rows(schueler.getListView()));
        ((EditText) schueler.findViewById(R.id.searchText)).setText("lena");
        // The search matches in lowercase against the row, and the remaining row keeps the
        // distance already computed.
        assertEquals("Lena Huber|10115, Berlin|Deutschland|510,87 KM|\n", rows(schueler.getListView()));

        // A second category opened from the same Börse screen keeps the server order with "- KM"
        // on every row. Tapping a row opens its detail page with the record's id.
        ListViewController fachkraefte = open(boerse, "Fachkräfte");
        assertEquals("Karl Schmid|1010, Wien|Österreich|- KM|\nEva Keller|8001, Zürich|Schweiz|- KM|\n",
                rows(fachkraefte.getListView()));
        tap(fachkraefte.getListView(), "Karl Schmid");
        assertEquals("http://listing-host.example/Ausbildungsboerse/Arbeitnehmer-Detail.php?KommtFromForm=An&id=7003",
                loadedPage(next(fachkraefte, WebViewController.class)));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void companiesAreSortedByThePositionOfTheTypedPostcode() throws Exception {
        BoerseViewController boerse = boerse();
        // The click enables the postcode field and the tabs, so the typed postcode is the point
        // distances are measured from.
        boerse.findViewById(R.id.switchUseMyPosition).performClick();
        ((EditText) boerse.findViewById(R.id.editTextPLZ)).setText("1010");
        SegmentedGroup tabs = boerse.findViewById(R.id.segmented);
        // Selects the second tab before the list opens, alongside the typed postcode.
        tabs.check(tabs.getChildAt(1).getId());

        ListViewController stellen = open(boerse, "Stellenangebote");
        ListView list = stellen.getListView();
        // Waits for the sorted order and not just for an adapter, since the adapter may be set
        // before the sort by the postcode's position is done.
        waitFor(() -> list.getAdapter() != null && rowText(list.getAdapter().getView(0, null, list)).startsWith("Motorenbau"));
        // The row that has no distance shows "- KM" and comes last.
        assertEquals("Motorenbau Wien|1010, Wien|Österreich|0,00 KM|\nKarosserie Süd|70173, Stuttgart|Deutschland|533,03 KM|\n"
                + "Sattlerei Zürich|8001, Zürich|Schweiz|- KM|\n", rows(list));
        View logo = list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1);
        // Logos load in the background; hasPicture turns true once a bitmap is set on the row's
        // ImageView.
        waitFor(() -> hasPicture(logo));
        EditText search = stellen.findViewById(R.id.searchText);
        search.setText("karosserie");
        assertEquals("Karosserie Süd|70173, Stuttgart|Deutschland|533,03 KM|\n", rows(list));
        // Clearing the search brings all three rows back.
        search.setText("");
        assertEquals(3, list.getAdapter().getCount());

        ListViewController ausbildung = open(boerse, "Ausbildungsplätze");
        String rows = rows(ausbildung.getListView());
        // This category holds a different set of rows: the record listed under Stellenangebote
        // must not appear here.
        assertTrue(rows, rows.contains("Oldtimerwerkstatt Nord") && rows.contains("Karosserie Süd") && !rows.contains("Motorenbau"));
        tap(ausbildung.getListView(), "Karosserie Süd");
        assertEquals("http://listing-host.example/Ausbildungsboerse/Arbeitgeber-Detail.php?KommtFromForm=Ag&id=8002",
                loadedPage(next(ausbildung, WebViewController.class)));
    }

    @Test
    public void registerOpensThePageOfPersonsOrOfCompanies() throws Exception {
        BoerseViewController boerse = boerse();
        String[][] choices = {
            {"Privatperson", "http://vintage-portal.example/Ausbildungsboerse/Ausbildung-Arbeitnehmer-App.php"},
            {"Unternehmen", "http://vintage-portal.example/Ausbildungsboerse/Ausbildung-Unternehmen-App.php"},
        };
        for (String[] choice : choices) {
            // Each pass opens the register dialog anew, picks one choice and checks the page that
            // the started WebViewController loads.
            boerse.findViewById(R.id.buttonRegister).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            click(dialog.getWindow().getDecorView(), choice[0]);
            assertEquals(choice[1], loadedPage(next(boerse, WebViewController.class)));
        }
    }

    @Test
    public void noEntriesIsReported() throws Exception {
        BoerseViewController boerse = boerse();
        // With the server stopped the list cannot load, and the dialog text names both possible
        // causes. The finally block starts the server again so later tests in the class still
        // reach it.
        server.stop(0);
        try {
            open(boerse, "Schüler");
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Noch keine Einträge vorhanden oder Verbindung zum Server konnte nicht hergestellt werden.", dialogMessage());
        } finally {
            startServer();
        }
    }
}
