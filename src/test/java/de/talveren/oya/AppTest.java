package de.talveren.oya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ApiServer;

/** Runs the app against the stand-in server, as a user would: from MainActivity on, tap by tap. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(new File("stubs/data.xml"), 80);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Idles the main looper until the condition holds: downloads run on background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen that the activity started last, with the intent it was handed. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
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
        for (int id : new int[] {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5}) {
            View view = row.findViewById(id);
            if (view instanceof android.widget.TextView) {
                text.append(((android.widget.TextView) view).getText()).append('|');
            }
        }
        return text.toString();
    }

    /** The app's saved setting, as MainActivity.saveInfo writes it. */
    static void saveSetting(String name, String value) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(name, 0))) {
            out.writeObject(value);
        }
    }
}
