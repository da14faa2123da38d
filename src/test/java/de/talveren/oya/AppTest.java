package de.talveren.oya;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ApiServer;

/** Runs the app against the stand-in server, as a user would: from MainActivity on, tap by tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Geocoding.class)
public abstract class AppTest {

    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves stubs/data.xml on port 80 for every test of a class.
        server = ApiServer.start(new File("stubs/data.xml"), 80);
    }

    @AfterClass
    public static void stopServer() {
        // Stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    /** What an uncaught exception on any thread would have ended the app with, as Android does. */
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Resets the geocoder's addresses and main-thread flag, so nothing carries over from the
        // previous test.
        Geocoding.forget();
        crashes.clear();
        // Set before each test so a crash on a background thread, such as a download, is recorded.
        // nothingCrashed then fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
    }

    @After
    public void nothingCrashed() {
        assertTrue(crashes.toString(), crashes.isEmpty());
        assertFalse("the geocoder was asked on the main thread", Geocoding.askedOnMainThread);
    }

    /** Idles the main looper until the condition holds: downloads run on background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with 10 ms sleeps each, so roughly ten seconds before the assertion
        // fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Results posted to the main thread, such as onPostExecute, are delivered only while
            // the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup drives the screen through create, start, resume and visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen that the activity started last, with the intent it was handed. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the list, so a second call sees the screen
        // started after it.
        assertTrue(intent.getComponent().getClassName().equals(screen.getName()));
        return start(screen, intent);
    }

    static HashMap<String, String> info(Intent intent) {
        return (HashMap<String, String>) intent.getSerializableExtra("inheritedInfo");
    }

    /** Taps the first row showing the text, once the list is loaded; returns its position. */
    static int tap(ListView list, String text) throws InterruptedException {
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh with no convertView, not taken from the screen.
            View row = list.getAdapter().getView(i, null, list);
            if (rowText(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        // Only the ids the row layout has are read. Each text ends with '|', so a one-text row
        // reads "Oldtimer|".
        for (int id : new int[] {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5}) {
            View view = row.findViewById(id);
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('|');
            }
        }
        return text.toString();
    }

    /** The app's saved setting, as MainActivity.saveInfo writes it. */
    static void saveSetting(String name, String value) throws Exception {
        // Mode 0 is private and overwrites; each setting is its own file, named after the setting.
        try (ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(name, 0))) {
            out.writeObject(value);
        }
    }

    /** Opens a category of the main menu: its list. */
    static ListViewController category(String name) throws Exception {
        MainActivity main = start(MainActivity.class, null);
        tap(main.getListView(), name);
        return next(main, ListViewController.class);
    }

    /** The texts of every row once the list is loaded, a line a row. */
    static String rows(ListView list) throws Exception {
        waitFor(() -> list.getAdapter() != null);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(rowText(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return rows.toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean hasPicture(View image) {
        return ((ImageView) image).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap() != null;
    }

    /** Clicks the button showing the text, below the view. */
    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match is clicked. No match throws IndexOutOfBoundsException.
        found.get(0).performClick();
        // Idles so the work posted by the click has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        // Throws while no dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
