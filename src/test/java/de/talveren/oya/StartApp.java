package de.talveren.oya;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start, not part of the test run: the stand-in server, and MainActivity under
 * Robolectric (the Android host here) until the main menu has loaded; prints what it shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ListView list = main.getListView();
        // The adapter is set only once the main menu has loaded.
        waitFor(() -> list.getAdapter() != null);

        System.out.println("== " + ((TextView) main.findViewById(R.id.navTitle)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // This cast assumes every row's image is a BitmapDrawable. Any other drawable throws
            // ClassCastException, and a missing one throws NullPointerException.
            boolean picture = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getBitmap() != null;
            System.out.println("== " + ((TextView) row.findViewById(R.id.textView1)).getText() + (picture ? " (Bild)" : " (kein Bild)"));
        }
    }
}
