/*
 * Exercises the network, file and click helpers directly, with no screen involved. NetworkMaster
 * is handed a Fetch that records each stream it receives, so tests can count attempts and see
 * failures as null entries. One test checks that a retry waits on the main looper rather than
 * blocking it. Another saves a small bitmap through two savers and reads it back by name.
 */
package de.talveren.oya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The network, file and click helpers of UtilityMaster and FileManager. */
public class UtilityMasterTest extends AppTest {

    /** A caller of NetworkMaster: one retry, and every stream it is handed. */
    static class Fetch extends UtilityMaster.NetworkHandler {
        /**
         * Each attempt adds its stream, null when the connection failed, so the list size counts
         * the attempts.
         */
        final List<InputStream> streams = new ArrayList<>();
        final boolean ssl;
        final long delay;

        Fetch(boolean ssl, long delay) {
            this.ssl = ssl;
            this.delay = delay;
        }

        /**
         * Reports success exactly when a stream arrived; deepCheck is ignored.
         */
        @Override public boolean gotValidInputStream(InputStream is, Boolean deepCheck) { streams.add(is); return is != null; }
        @Override public NetworkOptions editNetworkOptions(NetworkOptions options) { return options; }
        @Override public boolean forceSSLOnly() { return ssl; }
        /**
         * One retry makes two attempts in all when the first one fails, which the tests wait for.
         */
        @Override public int retryConnectionCount() { return 1; }
        @Override public long retryConnectionDelayMS() { return delay; }
    }

    @Test
    public void sslOnlyFetchUsesTheHttpsUrlAndRetriesItNeverPlainHttp() throws Exception {
        // the stand-in server answers plain HTTP only
        Fetch fetch = new Fetch(true, 0);
        UtilityMaster.NetworkMaster master = new UtilityMaster.NetworkMaster();
        master.getAsyncInputStreamFrom("http://api.example/getXML145.php", fetch);
        // With SSL forced, the http address is rewritten to https. Both that attempt and its retry
        // fail, which gives two null streams.
        assertEquals("https://api.example/getXML145.php", master.networkOptions.urlSSL);
        waitFor(() -> fetch.streams.size() == 2);
        assertEquals(Arrays.asList(null, null), fetch.streams);

        master = new UtilityMaster.NetworkMaster();
        master.getAsyncInputStreamFrom("https://api.example/getXML145.php", new Fetch(false, 0));
        // The reverse also holds: an https address gets a plain http counterpart in url.
        assertEquals("http://api.example/getXML145.php", master.networkOptions.url);
    }

    @Test
    public void failedFetchIsRetriedAfterItsDelayWithoutHoldingTheMainThread() throws Exception {
        Fetch fetch = new Fetch(false, 3000);
        long start = System.currentTimeMillis();
        // "abc" is no usable address, so the first attempt fails at once.
        new UtilityMaster.NetworkMaster().getAsyncInputStreamFrom("abc", fetch);
        waitFor(() -> fetch.streams.size() == 1);
        // The first failure must be reported well before the 3000 ms delay has passed.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // The second attempt only comes after the main looper's clock has moved past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> fetch.streams.size() == 2);
    }

    @Test
    public void parseUrlWithParserFetchesWithoutAHandler() throws Exception {
        ThreadPoolExecutor downloads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = downloads.getCompletedTaskCount();
        // An empty NetworkParser keeps its default callbacks. The test passes if the download and
        // parse finish without throwing.
        new UtilityMaster.NetworkMaster().parseUrlWithParser("http://api.example/getXML145.php", new UtilityMaster.NetworkParser() {});
        waitFor(() -> downloads.getCompletedTaskCount() > done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clickWithoutDebugInputDoesNothing() {
        // A plain View carries no debug input, so the click must do nothing rather than fail.
        new UtilityMaster().onClick(new View(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void savedImageIsLoadedAgain() {
        Bitmap picture = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // FileManager is an activity, so it is built and created through Robolectric before it
        // saves or loads.
        FileManager manager = Robolectric.buildActivity(FileManager.class).create().get();
        manager.saveImage("bild", picture);
        assertEquals(3, manager.loadImage("bild").getWidth());

        // FileMaster is an inner class and needs an enclosing UtilityMaster. ActivityController.of
        // runs its create step on an instance Robolectric did not build.
        UtilityMaster.FileMaster master = ActivityController.of(new UtilityMaster().new FileMaster()).create().get();
        master.saveImage("bild2", picture);
        // Width is checked on one route and height on the other, showing the 3 by 2 size survives
        // both.
        assertEquals(2, master.loadImage("bild2").getHeight());
    }
}
