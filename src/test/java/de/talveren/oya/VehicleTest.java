/*
 * Tests the vehicle part of the app: the make list of the Oldtimer category, a make's models, and
 * a car's detail screen with what it leads to. That covers its menu of linked lists, the
 * favourites, the full-size picture with pinch zoom, and the picture upload. The static models and
 * car helpers chain taps and started screens, and other tests use them too. The upload test
 * registers a gallery provider that answers a fixed file path, which then turns up as the mail
 * attachment.
 */
package de.talveren.oya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class VehicleTest extends AppTest {

    @Test
    public void manufacturersArePremiumThenCurrentThenHistoric() throws Exception {
        ListViewController makes = category("Oldtimer");
        // Premium rows come first with a subtitle. Then a heading row for current makes and one
        // for historic makes follow, each with its makes after it.
        assertEquals("Classic Garage Premium|Restaurierte Klassiker|\n"
                + "Aktuelle Fahrzeugmarken|\nMercedes-Benz|\nAlfa Romeo|\n"
                + "Historische Fahrzeugmarken|\nBorgward|\nNSU Motorenwerke|\n", rows(makes.getListView()));
        assertEquals(View.GONE, makes.findViewById(R.id.btnRadialSearch).getVisibility());

        ((EditText) makes.findViewById(R.id.searchText)).setText("benz merc");
        // "benz merc" is not a substring of the make, so the words are matched one by one and in
        // any order. The heading rows drop out.
        assertEquals("Mercedes-Benz|\n", rows(makes.getListView()));
    }

    @Test
    public void premiumMakeOpensItsPageInTheBrowser() throws Exception {
        ListViewController makes = category("Oldtimer");
        tap(makes.getListView(), "Classic Garage Premium");
        Intent browser = shadowOf(makes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.classic-garage.example/", browser.getDataString());
    }

    /**
     * Opens the make list, taps a make, and returns the model list that the tap starts.
     */
    static ListViewController models() throws Exception {
        ListViewController makes = category("Oldtimer");
        tap(makes.getListView(), "Mercedes-Benz");
        return next(makes, ListViewController.class);
    }

    @Test
    public void modelsOfAMakeLeaveOutTheFakeOnesAndAreSearched() throws Exception {
        ListViewController models = models();
        // Each model row shows model, variant and years of production.
        assertEquals("300 SL|Flügeltürer|1954 bis 1957|\n190 SL|Roadster|1955 bis 1963|\n", rows(models.getListView()));

        ((EditText) models.findViewById(R.id.searchText)).setText("roadster");
        // The search also matches the variant field.
        assertEquals("190 SL|Roadster|1955 bis 1963|\n", rows(models.getListView()));
    }

    /**
     * Taps the model and returns the car screen once its menu list can be found.
     */
    static FahrzeugViewController car(String model) throws Exception {
        ListViewController models = models();
        tap(models.getListView(), model);
        FahrzeugViewController car = next(models, FahrzeugViewController.class);
        waitFor(() -> car.findViewById(R.id.arrayList) != null);
        return car;
    }

    @Test
    public void carDetailShowsTheCarAndOpensItsMenu() throws Exception {
        FahrzeugViewController car = car("300 SL");
        assertEquals("300 SL", text(car, R.id.lblModell));
        assertEquals("Mercedes-Benz", text(car, R.id.lblHersteller));
        assertEquals("Flügeltürer", text(car, R.id.lblAusfuehrung));
        assertEquals("1954 bis 1957", text(car, R.id.lblBaujahr));
        assertEquals("Deutschland", text(car, R.id.lblLand));
        waitFor(() -> hasPicture(car.findViewById(R.id.imageView1)));

        ListView menu = car.findViewById(R.id.arrayList);
        String rows = rows(menu);
        // The menu mixes category rows such as Museen with premium rows that carry a subtitle.
        assertTrue(rows, rows.contains("Museen|\n") && rows.contains("Ersatzteile Sterntaler|Originalteile für Ihren SL|\n"));
        tap(menu, "Ersatzteile Sterntaler");
        assertEquals("http://www.sterntaler-teile.example/", shadowOf(car).getNextStartedActivity().getDataString());

        tap(menu, "Museen");
        ListViewController museen = next(car, ListViewController.class);
        // A category opened from a car adds the car's id as idFahrzeugFilter to its download
        // address.
        assertEquals("http://api.example/getXML145.php?idFahrzeugFilter=11001&idMenu1=4", info(museen.getIntent()).get("xmlUrl"));
        assertTrue(rows(museen.getListView()).contains("Autosammlung Stuttgart|70173, Stuttgart|Deutschland|"));
    }

    @Test
    public void carWithoutAnswerShowsTheConnectionMessage() throws Exception {
        ListViewController models = models();
        tap(models.getListView(), "300 SL");
        // The server is stopped before the car screen is taken, so its download fails.
        server.stop(0);
        try {
            FahrzeugViewController car = next(models, FahrzeugViewController.class);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Verbindung zum Server konnte nicht hergestellt werden, bitte versuchen sie es später nochmal.", dialogMessage());
            // Without the downloaded data, the car's layout is never set and the model label
            // cannot be found.
            assertNull(car.findViewById(R.id.lblModell));
        } finally {
            startServer();
        }
    }

    @Test
    public void favouriteIsAddedKeptOpenedAndRemoved() throws Exception {
        FahrzeugViewController car = car("300 SL");
        car.findViewById(R.id.btnFavoriten).performClick();
        FavoritenViewController added = next(car, FavoritenViewController.class);
        // Adding the car opens the favourites screen with that car as its single row.
        assertEquals("300 SL|Flügeltürer|1954 bis 1957|\n", rows(added.findViewById(R.id.arrayList)));

        // A fresh MainActivity still lists the favourite, so it outlasts the screen that added it.
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.btnLoadFavoriten).performClick();
        FavoritenViewController kept = next(main, FavoritenViewController.class);
        tap(kept.findViewById(R.id.arrayList), "300 SL");
        FahrzeugViewController again = next(kept, FahrzeugViewController.class);
        waitFor(() -> again.findViewById(R.id.btnFavoriten) != null);
        // A car already in the favourites offers removal instead.
        assertEquals("Aus Favoriten entfernen", text(again, R.id.btnFavoriten));

        again.findViewById(R.id.btnFavoriten).performClick();
        FavoritenViewController removed = next(again, FavoritenViewController.class);
        assertEquals("", rows(removed.findViewById(R.id.arrayList)));
    }

    @Test
    public void pictureOpensFullSizeAndScalesWithAPinch() throws Exception {
        FahrzeugViewController car = car("300 SL");
        car.findViewById(R.id.imageView1).performClick();
        ImageDetailViewController detail = next(car, ImageDetailViewController.class);
        // This car has a picture, so the upload button is not offered.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btnUpload).getVisibility());
        ZoomableImageView picture = detail.findViewById(R.id.imageView1);
        waitFor(() -> hasPicture(picture));

        // Finger distance is step times 2√2. The expected scale of 1.5 equals the growth from the
        // first move to the second, 300/200.
        long time = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(pinch(time, MotionEvent.ACTION_DOWN, 100));
        // The action carries pointer index 1 in its index bits, so this event adds the second
        // finger.
        picture.dispatchTouchEvent(pinch(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        picture.dispatchTouchEvent(pinch(time + 10, MotionEvent.ACTION_MOVE, 200));
        picture.dispatchTouchEvent(pinch(time + 20, MotionEvent.ACTION_MOVE, 300));
        float[] matrix = new float[9];
        picture.getImageMatrix().getValues(matrix);
        assertEquals(1.5f, matrix[Matrix.MSCALE_X], 0.01f);
    }

    // two fingers, the first one step down-left of the middle, the second one step up-right
    static MotionEvent pinch(long time, int action, float step) {
        // ACTION_DOWN carries the first finger only; the later events carry both.
        int fingers = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // With step s, finger 0 sits at (400-s, 400+s) and finger 1 at (400+s, 400-s). For s =
            // 100 they are about 283 px apart.
            coords[i].x = 400 + (i == 0 ? -step : step);
            coords[i].y = 400 + (i == 0 ? step : -step);
        }
        // Meta and button state are 0, precision is 1 on both axes, and device, edge flags, source
        // and flags are 0.
        return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void uploadOfAPictureForACarWithoutOneAsksThenMailsThePickedPicture() throws Exception {
        // This car has no picture, so the upload button is visible.
        FahrzeugViewController car = car("190 SL");
        car.findViewById(R.id.imageView1).performClick();
        ImageDetailViewController detail = next(car, ImageDetailViewController.class);
        View upload = detail.findViewById(R.id.btnUpload);
        assertEquals(View.VISIBLE, upload.getVisibility());

        upload.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Declining first only closes the dialog and starts nothing.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !confirm.isShowing());

        upload.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the picker request that is posted after the confirmation.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject is built from the car's id, make and model.
        assertEquals("ID: 11002, Mercedes-Benz, 190 SL", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is the picked file as a content URI of the app's own provider, not the
        // gallery URI.
        assertEquals("content://de.talveren.oya.provider/external/DCIM/bild.jpg", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** The host's gallery: answers the file of a picked picture. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Answers one row with the DATA column holding a path under external storage, whatever
            // URI or selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[] {new File(Environment.getExternalStorageDirectory(), "DCIM/bild.jpg").getPath()});
            return cursor;
        }

        /**
         * The remaining operations are not needed for the pick and return fixed empty answers.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
