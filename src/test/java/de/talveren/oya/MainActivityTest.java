/*
 * Checks the main menu: its title, its first row with icon, and the extras handed to a category
 * screen. It also covers the retries and the final dialog when the saved API address is
 * unreachable, and an API update read from an older address that is saved and used again at the
 * next start. saveSetting writes the address before MainActivity starts, so the activity finds it
 * on creation.
 */
package de.talveren.oya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ApiServer;

public class MainActivityTest extends AppTest {

    @Test
    public void mainMenuListsTheCategoriesAndOpensTheScreenOfEach() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ListView list = main.getListView();
        waitFor(() -> list.getAdapter() != null);

        assertEquals("Oldtimer App", ((TextView) main.findViewById(R.id.navTitle)).getText().toString());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Oldtimer", ((TextView) first.findViewById(R.id.textView1)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.imageView1)).getDrawable()).getBitmap());

        tap(list, "Museen");
        Intent museen = shadowOf(main).getNextStartedActivity();
        assertEquals(ListViewController.class.getName(), museen.getComponent().getClassName());
        HashMap<String, String> info = info(museen);
        // The category's xmlUrl is the API address with the menu id appended. itemName names the
        // records the next screen keeps.
        assertEquals("http://api.example/getXML145.php?idMenu1=4", info.get("xmlUrl"));
        assertEquals("Museum", info.get("itemName"));
        assertEquals("Museen", info.get("navTitle"));
    }

    @Test
    public void unreachableServerIsTriedThreeTimesMoreThenReported() throws Exception {
        // Saving an address that does not resolve makes every download fail.
        saveSetting("XMLURL", "http://unreachable.example/getXML145.php");
        start(MainActivity.class, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Each of the three retries shows a numbered toast before the dialog appears. The dialog
        // text ends with the API number.
        assertEquals(3, ShadowToast.shownToastCount());
        for (int i = 1; i <= 3; i++) {
            assertTrue(ShadowToast.showedToast("Erneuter Verbindungsversuch " + i));
        }
        String message = dialogMessage();
        assertTrue(message, message.startsWith("Verbindung zum Server konnte nicht hergestellt werden"));
        assertTrue(message, message.endsWith("(API:145)"));
    }

    @Test
    public void apiUpdateIsSavedAndLoadedNowAndAtTheNextStart() throws Exception {
        // A second server on port 8081 answers the older address with an update document. Stopping
        // it in finally frees the port whatever the outcome.
        HttpServer oldApi = ApiServer.start(new File("src/test/resources/api-update.xml"), 8081);
        try {
            saveSetting("XMLURL", "http://localhost:8081/getXML144.php");
            MainActivity main = start(MainActivity.class, null);
            waitFor(() -> main.getListView().getAdapter() != null);
            String message = dialogMessage();
            assertTrue(message, message.startsWith("API Update erfolgreich durchgeführt."));
            // loadInfo reads back the address that the update saved.
            assertEquals("http://api.example/getXML145.php", main.loadInfo("XMLURL"));
        } finally {
            oldApi.stop(0);
        }
        // A fresh MainActivity, started after the old server is gone, builds its category URLs
        // from the saved address.
        MainActivity next = start(MainActivity.class, null);
        tap(next.getListView(), "Museen");
        assertEquals("http://api.example/getXML145.php?idMenu1=4", info(shadowOf(next).getNextStartedActivity()).get("xmlUrl"));
    }
}
