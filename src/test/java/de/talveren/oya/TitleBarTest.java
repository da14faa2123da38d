/*
 * Gathers a list of screens that have the title bar, reaching each one through the navigation
 * helpers of the other tests. It then presses the start and back buttons on each. Start must
 * launch MainActivity with FLAG_ACTIVITY_CLEAR_TOP, and back must finish the screen itself.
 */
package de.talveren.oya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TitleBarTest extends AppTest {

    @Test
    public void everyScreenGoesToTheStartOrOneStepBack() throws Exception {
        List<Activity> screens = new ArrayList<>();
        // The car screen comes first, then its picture screen and its favourites screen, both
        // started from it.
        FahrzeugViewController car = VehicleTest.car("300 SL");
        screens.add(car);
        car.findViewById(R.id.imageView1).performClick();
        screens.add(next(car, ImageDetailViewController.class));
        car.findViewById(R.id.btnFavoriten).performClick();
        screens.add(next(car, FavoritenViewController.class));
        screens.add(PlacesTest.detail("Museen", "Autosammlung Stuttgart"));
        screens.add(MapTest.mapDetail());

        // The geocoder must know this address, so that the address search in the workshop list
        // resolves before the radial search button is used.
        Geocoding.know("Berlin Mitte", 52.52, 13.4);
        ListViewController werkstaetten = category("Werkstätten");
        screens.add(werkstaetten);
        MapTest.searchAddress(werkstaetten, "Berlin Mitte");
        click(werkstaetten.findViewById(R.id.btnRadialSearch), "Zur Kartenansicht");
        screens.add(next(werkstaetten, RadialSearchViewController.class));

        BoerseViewController boerse = BoerseTest.boerse();
        screens.add(boerse);
        boerse.findViewById(R.id.buttonRegister).performClick();
        // Registering asks in a dialog which kind of user is registering. Choosing Privatperson
        // opens the web view.
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Privatperson");
        screens.add(next(boerse, WebViewController.class));
        MainActivity main = start(MainActivity.class, null);
        tap(main.getListView(), "Über uns");
        screens.add(next(main, UeberUnsViewController.class));
        tap(main.getListView(), "Tipp des Monats");
        screens.add(next(main, TippViewController.class));

        for (Activity screen : screens) {
            screen.findViewById(R.id.btnAnfang).performClick();
            Intent start = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
            // CLEAR_TOP brings the existing main menu back and drops the screens above it.
            assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            screen.findViewById(R.id.btnBack).performClick();
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }
}
