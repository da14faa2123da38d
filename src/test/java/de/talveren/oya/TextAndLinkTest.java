/*
 * Tests the menu entries that open text pages or links instead of lists. Each case starts
 * MainActivity afresh, taps a menu row by its text, then checks either the text screen that
 * follows or the browser intent. Two cases stop the server and restart it in finally, so the tests
 * after them still find it running.
 */
package de.talveren.oya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TextAndLinkTest extends AppTest {

    @Test
    public void textPagesShowTheirRecordsUnderTheirTitle() throws Exception {
        // Each page holds the menu text, the screen class, the expected title and the page's first
        // rows. Both classes are read as UeberUnsViewController, so the tip screen must be of that
        // type.
        Object[][] pages = {
            {"Über uns", UeberUnsViewController.class, "Über Uns", "Wer wir sind|OYA ist die App für Freunde klassischer Fahrzeuge.|\n"},
            {"Tipp des Monats", TippViewController.class, "Tipp des Monats", "Winterschlaf|Batterie ausbauen und Reifendruck erhöhen.|\n"},
        };
        for (Object[] page : pages) {
            MainActivity main = start(MainActivity.class, null);
            tap(main.getListView(), (String) page[0]);
            UeberUnsViewController screen = next(main, (Class<UeberUnsViewController>) page[1]);
            assertEquals(page[2], text(screen, R.id.navTitle));
            // The list text is cut to the expected length, so only the first rows are compared.
            assertEquals(page[3], rows(screen.getListView()).substring(0, ((String) page[3]).length()));
        }
    }

    @Test
    public void textPageWithoutAnswerShowsTheConnectionMessage() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        tap(main.getListView(), "Über uns");
        // The server is stopped before the next screen is taken, so that screen's download cannot
        // connect.
        server.stop(0);
        try {
            next(main, UeberUnsViewController.class);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Verbindung zum Server konnte nicht hergestellt werden, bitte versuchen sie es später nochmal.", dialogMessage());
        } finally {
            startServer();
        }
    }

    @Test
    public void linksOpenTheFirstUrlOfTheirMenuItem() throws Exception {
        // Each link holds the menu text and the address the item must open with ACTION_VIEW.
        String[][] links = {
            {"Facebook", "http://www.facebook.example/oya"},
            {"Neuigkeiten", "http://www.oya.example/neuigkeiten"},
            {"GTÜ", "http://www.gtue.example/oldtimer"},
        };
        for (String[] link : links) {
            MainActivity main = start(MainActivity.class, null);
            tap(main.getListView(), link[0]);
            // The address is downloaded before the browser starts, so the test polls for the
            // started activity.
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link[1], browser.getDataString());
        }
    }

    @Test
    public void linkWithoutAnswerOpensNothing() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.getListView().getAdapter() != null);
        // AsyncTask's shared pool is a ThreadPoolExecutor. A completed-task count above the one
        // read before the tap shows that the failing download has ended.
        ThreadPoolExecutor downloads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = downloads.getCompletedTaskCount();
        server.stop(0);
        try {
            tap(main.getListView(), "Facebook");
            waitFor(() -> downloads.getCompletedTaskCount() > done);
            // Idling the main looper runs what the download posted back, so a browser start, if
            // there were one, would already be recorded.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            startServer();
        }
    }
}
