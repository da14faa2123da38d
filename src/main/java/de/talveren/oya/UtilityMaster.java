/*
 * Bundles general Android helpers: console logging, Base64 object serialization, stream-to-text
 * reading, null-safe checks, great-circle distance, dialogs, and touch-event logging. It also
 * holds three workers for asynchronous jobs. One sends a form POST and returns the reply to a
 * delegate's gotAnswerWithTag(String, String) via reflection. NetworkMaster fetches a URL on a
 * background task and retries through a NetworkHandler's validity check. LocationMaster takes the
 * first GPS or network fix, falling back to the newest last-known location after two seconds.
 * FileMaster saves and loads PNG bitmaps in app-private storage.
 */
package de.talveren.oya;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Base64;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class UtilityMaster implements View.OnClickListener {

    //#td################################## General stuff ########################################

    public final static boolean disableAllLogging = false;

    /**
     * Static fields initialize in textual order, so these formatters must stay above
     * LOGFILE_STRING and the static block, which use them while the class loads.
     */
    public static SimpleDateFormat logFormatter = new SimpleDateFormat("HH:mm:ss.SSS");
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
    public static SimpleDateFormat logWriterDateFormatter = new SimpleDateFormat("yyyy_MM_dd-HH_mm");
    /**
     * Captured once when the class loads, so every later use sees the same minute-resolution
     * stamp.
     */
    private final static String LOGFILE_STRING = logWriterDateFormatter.format(new Date());
    private final static int CLIENT_CODE_STACK_INDEX;

    /**
     * Prints only when msg is exactly a String; any other type, subclass or not, prints nothing. A
     * null msg throws NullPointerException at getClass().
     */
    public static void logs(Object msg) {
        Date logdate = new Date();
        if (msg.getClass().equals(String.class)) {
            System.out.println('[' + logFormatter.format(logdate) + "] " + msg);
        }
    }


    public EditText inputConsole;
    public TableLayout logTable;

    public static void IFDE(String msg) {
        System.out.println("ERROR: " + msg);
    }

    public static void IFDD(String msg) {
        System.out.println(msg);
    }

    public void log(Object msg) {
        if (msg.getClass().equals(String.class)) {
            System.out.println(msg);
        }
    }


    public int debugLevel = 0;
    public Date lastLogDate = new Date();
    public boolean shouldWriteLogfile = false;
    public boolean shouldLogVerbose = false;
    private boolean shouldLiveLog = false;
    private boolean shortLogMode = false;

    private int logWriterInitFails;
    private PrintWriter logWriter;

    /**
     * Formats with at least one integer digit and exactly two decimals, e.g. 3.14159 gives "3.14"
     * and 0.5 gives "0.50".
     */
    DecimalFormat formatter = new DecimalFormat("#0.00");

    // the delegate may provide gotAnswerWithTag(String, String), which is looked up via reflection

    public Object delegate;
    private Context delegateContext;

    //#ebd################################## General stuff ########################################

    static {
        // The formatters above are already initialized here because their declarations come before
        // this block.
        logs("static stuff gets called");
// get the trace for the current thread
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
// count the frames up to and including the first one that belongs to this class
        int i = 0;
        // After the loop, i is the 1-based position of the first frame whose class is
        // UtilityMaster, i.e. the index of the frame just after it; if no frame matches, i ends as
        // traces.length.
        for (StackTraceElement st : traces) {
            i++;
            if (st.getClassName().equals(UtilityMaster.class.getName()))
                break;
        }
// set the index
        CLIENT_CODE_STACK_INDEX = i;
    }

    private ProgressBar pb;
    private Button btn;
    private EditText value;

    /**
     * Only acts when the input field has at least one character, and then needs pb to be set or it
     * throws.
     */
    @Override
    public void onClick(final View v) {
        // if any debug test input cell has content
        if (this.value != null && this.value.getText().toString().length() >= 1) {
            this.pb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a non-null active network that also reports itself connected; with no active
     * network (e.g. airplane mode) it returns false.
     */
    public boolean isConnected(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    //#td################################## serialize to string64 ########################################
    public String serializeToString64(final Object someObject) {

        // Stays null if writing fails, e.g. when the object graph holds a non-Serializable object,
        // so callers must handle a null result.
        String result = null;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(someObject);
            oos.flush();
            IFDD("ByteArraySize: " + baos.toByteArray().length);
            // Base64.DEFAULT wraps the output into lines, so the string can contain line breaks;
            // deserializeFromString64 decodes with the same flag.
            result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            IFDD("Base64StringSize: " + result.length());
        } catch (final Exception e) {
            System.out.println(e);
        }

        return result;
    }

    //#ebd################################## serialize to string64 ########################################

    //#td################################## deserialize string64 ########################################
    public Object deserializeFromString64(final String objectString64) {
        // Returns null on any failure, including bad Base64, a corrupt stream, or a class that
        // cannot be found; the caller must cast the result itself.
        Object myObject = null;
        try {
            final byte[] data = Base64.decode(objectString64, Base64.DEFAULT);
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final ObjectInputStream ois = new ObjectInputStream(bais);
            myObject = ois.readObject();
        } catch (final Exception e) {
            System.out.println(e);
        }

        return myObject;
    }
    //#ebd################################## deserialize string64 ########################################

    //#td################################## inputstream to data ########################################
    public StringBuilder inputStreamToStringBuilder(final InputStream in) throws IOException {
        final StringBuilder sb = new StringBuilder();
        String line;
        final BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // readLine strips line terminators and nothing is re-added, so "a\nb" yields "ab".
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb;
    }

    /**
     * Same line-joining as inputStreamToStringBuilder: lines are concatenated without separators,
     * so "x\ny" becomes "xy".
     */
    public String inputStreamToString(final InputStream inputStream) throws IOException {
        String theString = "";

        final BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        while ((line = r.readLine()) != null) {
            theString += line;
        }

        return theString;
    }

    /**
     * Both null gives true; exactly one null gives false. The case-insensitive check runs
     * regardless of alsoAccurateSearch, so the flag only lets an exact match return early and
     * never narrows the result, e.g. A="Hello", B="hell" is true either way.
     */
    public static boolean stringAContainsB(final String A, final String B, final boolean alsoAccurateSearch) {
        if (A != null && B != null) {
            if (alsoAccurateSearch && A.contains(B)) {
                return true;
            }
            if (A.toLowerCase().contains(B.toLowerCase())) {
                return true;
            }
        }
        return (A == null && B == null);
    }

    public static Point getScreenSize(final Activity context) {
        final Display display = context.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        // From API 13 the display fills the Point directly; older releases read width and height
        // separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        return size;
    }

    /**
     * Null, an empty String, an empty List, and Boolean.FALSE give false; every other non-null
     * value, such as an Integer 0, gives true.
     */
    public boolean checkNotNullNotEmptyNotFalse(Object object) {
        boolean result = true;
        if (object != null) {
            if (object instanceof String) {
                result = ((String) object).length() > 0;
            } else if (object instanceof List) {
                result = ((List) object).size() > 0;
            } else if (object instanceof Boolean) {
                result = (boolean) object;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Static twin of checkNotNullNotEmptyNotFalse with identical rules, usable from the static
     * nested classes such as NetworkMaster.
     */
    public static boolean checkNotNullNotEmptyNotFalseStatic(Object object) {
        boolean result = true;
        if (object != null) {
            if (object instanceof String) {
                result = ((String) object).length() > 0;
            } else if (object instanceof List) {
                result = ((List) object).size() > 0;
            } else if (object instanceof Boolean) {
                result = (boolean) object;
            }
        } else {
            result = false;
        }
        return result;
    }

    //################################## great circle angle => distance in kilometres ########################################
    public static double getGreatCircle(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);

        // Spherical law of cosines: d is the central angle in radians between the two points.
        final double d = Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon1 - lon2));

        // Each degree of arc is 60 nautical miles of 1.852 km, so a 1° separation returns 111.12
        // km.
        return Math.toDegrees(d) * 60 * 1.85200000;
    }

    /**
     * Both strings are parsed as HTML inside a black font tag, so any markup characters in them
     * are interpreted rather than shown literally.
     */
    public AlertDialog toastWithTitleAndMessage(final String titleString, final String messageString, final Context context) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(Html.fromHtml("<font color='#000000'>" + titleString + "</font>"));
        alertDialog.setMessage(Html.fromHtml("<font color='#000000'>" + messageString + "</font>"));

        return alertDialog.show();
    }

    public AlertDialog toastWithTitleAndMessageDestroyAfter(final String titleString, final String messageString,final int destroyTimeInMS, final Context context) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(Html.fromHtml("<font color='#000000'>" + titleString + "</font>"));
        alertDialog.setMessage(Html.fromHtml("<font color='#000000'>" + messageString + "</font>"));

        final AlertDialog alert = alertDialog.show();

        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, normally the UI thread, or the constructor throws.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                alert.dismiss();
            }
        }, destroyTimeInMS);

        return alert;
    }

    /**
     * @param response  The data to post, sent as the form field "HttpData"
     * @param urlString The target URL as a String
     * @param tag       A tag that is handed back to gotAnswerWithTag() together with the answer
     */
    public void sendPostToURLWithTag(final String response, final String urlString, final String tag) {
        // Parameter order matters: AsyncURLConnection reads params[0] as the posted data,
        // params[1] as the URL, and params[2] as the tag.
        final AsyncURLConnection serverCom = new AsyncURLConnection();
        serverCom.execute(response, urlString, tag);
    }

    /**
     * Runs the POST off the main thread in doInBackground, then hands the collected text back on
     * the UI thread in onPostExecute.
     */
    private class AsyncURLConnection extends AsyncTask<String, Integer, Double> {

        /**
         * Stays "fail" when no response or no entity arrives, so the delegate receives "fail" with
         * the tag in that case.
         */
        String responseString = "fail";
        String tag;
        HttpResponse response;

        @Override
        protected Double doInBackground(final String... params) {
            final HttpClient httpclient = new DefaultHttpClient();
            // The Apache client sends this fixed browser user agent on every request.
            HttpProtocolParams.setUserAgent(httpclient.getParams(), "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

            System.out.println("Post test: " + params[1]);
            final HttpPost httppost = new HttpPost(params[1]);

            tag = params[2];

            try {
                // Add your data
                final List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("HttpData", params[0]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                response = httpclient.execute(httppost);


            } catch (final ClientProtocolException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }

            // After a caught exception response is still null, so this skips reading and leaves
            // responseString at "fail".
            final HttpEntity resEntity = response != null ? response.getEntity() : null;

            if (resEntity != null) {
                final String contenttype = EntityUtils.getContentCharSet(resEntity);
                System.out.println("contenttype: " + contenttype);
                try (InputStream is = resEntity.getContent()) {
                    // Line breaks in the reply are dropped by inputStreamToStringBuilder, so
                    // multi-line bodies arrive joined together.
                    responseString = inputStreamToStringBuilder(is).toString();
                    System.out.println("RESPONSE: " + responseString);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            // Nothing in doInBackground publishes progress, and pb must be set if any caller ever
            // does.
            pb.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(final Double result) {
            gotAnswerWithTag(responseString, tag);
        }
    }

    /**
     * getMethod only finds public methods, so the delegate must declare gotAnswerWithTag(String,
     * String) as public. A missing method is silently ignored. delegate must be non-null when the
     * answer arrives.
     */
    private void gotAnswerWithTag(final String str, final String tag) {
        try {
            final Method method = this.delegate.getClass().getMethod("gotAnswerWithTag", String.class, String.class);
            method.invoke(this.delegate, str, tag);
        } catch (final NoSuchMethodException ignored) {
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Events other than MotionEvent are ignored; a touch is copied with its coordinates and the
     * current wall-clock time, then logged.
     */
    public static void dispatchUserEvent(final Object event/*Android Event*/) {
        if (event instanceof MotionEvent) {
            final UserEvent userEvent = new UserEvent();

            final MotionEvent motionEvent = (MotionEvent) event;
            userEvent.xTouchEventLocation = motionEvent.getX();
            userEvent.yTouchEventLocation = motionEvent.getY();
            userEvent.currentTimeMilis = System.currentTimeMillis();

            logDispatchUserEvent(userEvent);
        }
    }

    private static void logDispatchUserEvent(final UserEvent userEvent) {
        // disableAllLogging is a compile-time constant, so with true this body reduces to the
        // return.
        if (disableAllLogging) {
            return;
        }
        UtilityMaster.logs(userEvent.toString());
    }


    public static void IFDF() {
    }

    public static void IFDI() {
    }


    private static class UserEvent {
        public float xTouchEventLocation;
        public float yTouchEventLocation;

        public long currentTimeMilis;

        @Override
        public String toString() {
            return "cTM: " + currentTimeMilis + " Touch Location X: " + xTouchEventLocation + " Y: " + yTouchEventLocation;

        }
    }


    //#td################################## NETWORK ########################################

    public static abstract class NetworkHandler {

        /**
         * Per-fetch settings filled from the NetworkHandler in getAsyncInputStreamFrom;
         * retryConnectionCount is counted down by each retry.
         */
        public static class NetworkOptions {
            public int retryConnectionCount = 3;
            public long retryConnectionDelay = 5 * 1000;
            public boolean forceSSL = false;
            public String url = null;
            public String urlSSL = null;

            public Toast retryNotification = null;

            public AlertDialog.Builder abortNotification = null;

            public NetworkOptions() {
            }
        }

        /**
         * Decides whether a fetch succeeded; NetworkMaster calls it on the UI thread with
         * deepCheck false, and is may be null if the connection failed.
         */
        public abstract boolean gotValidInputStream(InputStream is, Boolean deepCheck);

        public AlertDialog.Builder setAbortNotification() {

            return null;
        }

        public Toast setRetryNotification() {

            return null;
        }

        /**
         * NetworkMaster ignores the returned value and keeps its own object, so changes must be
         * made on the passed options themselves.
         */
        public abstract NetworkOptions editNetworkOptions(final NetworkOptions options);

        public abstract boolean forceSSLOnly();

        public abstract int retryConnectionCount();

        public abstract long retryConnectionDelayMS();
    }

    //use this class instead of NetworkHandler whenever you want to deal with certain data and not with the InputStream
    public static abstract class NetworkParser {


    }

    public static class NetworkMaster {
        private class NetworkAsyncInputStream extends AsyncTask<String, Integer, Double> {

            String tag;

            @Override
            protected Double doInBackground(final String... inputURLString) {

                // The start time is recorded before connecting, so the retry delay in
                // onPostExecute counts from the start of this attempt, not from its end.
                lastTryTimeStamp = System.currentTimeMillis();

                IFDD("Get IS from: " + inputURLString[0]);
                try {
                    is = this.getInputStreamFromUrlString(inputURLString[0]);
                } catch (final IOException e) {
                    e.printStackTrace();
                }

                // The URL is stored as the tag so that a retry can fetch exactly the same address.
                tag = inputURLString[0];


                return null;
            }

            @Override
            protected void onProgressUpdate(final Integer... progress) {
            }

            @Override
            protected void onPostExecute(final Double result) {

                // A null networkHandler falls through to the valid branch, so no retry happens
                // without one.
                if (networkHandler != null && !networkHandler.gotValidInputStream(is, false)) {
                    IFDD("inputstream not valid");
                    if (networkOptions.retryConnectionCount > 0) {
                        if (networkOptions.retryNotification != null) {
                            IFDD("show retry error");
                        }
                        // Waits out whatever remains of the delay since this attempt began: with a
                        // 5000 ms delay and an attempt that started 1200 ms ago, this gives 3800
                        // ms.
                        final long timeUntilTry = lastTryTimeStamp - System.currentTimeMillis() + networkOptions.retryConnectionDelay;
                        // a retry fetches the same url again, so an SSL fetch stays SSL
                        if (timeUntilTry > 100) {
                            // the delay is waited out on the main looper, not by blocking the UI thread
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    networkOptions.retryConnectionCount--;
                                    // A new task object is needed because an AsyncTask instance
                                    // can only be executed once.
                                    nais = new NetworkAsyncInputStream();
                                    nais.execute(tag);
                                }
                            }, timeUntilTry);

                        } else {
                            // When 100 ms or less of the delay remains, the retry starts
                            // immediately instead of posting a delayed run.
                            networkOptions.retryConnectionCount--;
                            nais = new NetworkAsyncInputStream();
                            nais.execute(tag);
                        }

                    } else {
                        // With no retries left, the fetch ends here; only a log line is written
                        // when an abort notification is set.
                        if (networkOptions.abortNotification != null) {
                            IFDD("show abort error");
                        }
                    }

                } else {
                    IFDD("got valid inputstream");
                }
            }

            private InputStream getInputStreamFromUrlString(final String urlString) throws IOException {
                IFDD("getInputStreamFromUrlString: " + urlString);
                final URL url = new URL(urlString);
                final URLConnection conn = url.openConnection();
                // Both the connect and read steps give up after 5 seconds, surfacing as an
                // IOException in doInBackground.
                conn.setReadTimeout(5000 /* milliseconds */);
                conn.setConnectTimeout(5000 /* milliseconds */);
                conn.setDoOutput(false);

                // Starts the query
                conn.connect();
                return conn.getInputStream();
            }
        }

        NetworkHandler networkHandler;
        NetworkHandler.NetworkOptions networkOptions;

        InputStream is;

        /**
         * Two separate task objects exist because each can run only once; nais serves plain HTTP
         * and naisSSL the SSL address.
         */
        NetworkAsyncInputStream nais = new NetworkAsyncInputStream();
        NetworkAsyncInputStream naisSSL = new NetworkAsyncInputStream();

        long lastTryTimeStamp = 0;

        /**
         * Gathers the options from the handler, derives the plain and SSL forms of the URL, then
         * starts exactly one task. Because each task object runs once, a second call on the same
         * NetworkMaster would re-execute a used task.
         */
        public void getAsyncInputStreamFrom(final String urlString, final NetworkHandler networkHandler) throws Exception {


            this.networkHandler = networkHandler;
            networkOptions = new NetworkHandler.NetworkOptions();

            networkOptions.retryConnectionCount = this.networkHandler.retryConnectionCount();
            networkOptions.retryConnectionDelay = this.networkHandler.retryConnectionDelayMS();
            networkOptions.forceSSL = this.networkHandler.forceSSLOnly();
            networkOptions.retryNotification = this.networkHandler.setRetryNotification();
            networkOptions.abortNotification = this.networkHandler.setAbortNotification();

            this.networkHandler.editNetworkOptions(networkOptions);

            boolean forceSSL = networkOptions.forceSSL;

            //check string for url
            if (!checkNotNullNotEmptyNotFalseStatic(urlString)) {
                // Null or empty URLs are rejected before any substring work.
                throw new Exception();
            }



            switch ((urlString.substring(0, Math.min(5, urlString.length()))).toLowerCase()) {
                case "http:":
                    networkOptions.urlSSL = (urlString.substring(0, 4)).toLowerCase() + "s" + urlString.substring(4);
                    networkOptions.url = urlString;

                    break;
                case "https":
                    networkOptions.urlSSL = urlString;
                    networkOptions.url = (urlString.substring(0, 4)).toLowerCase() + urlString.substring(5);
                    forceSSL = true;
                    break;
                default://treat like normal url
                    networkOptions.urlSSL = "https://" + urlString;
                    networkOptions.url = urlString;
                    break;
            }

            // An https input forces SSL even when the handler's options do not.
            if (networkOptions.forceSSL || forceSSL) {
                IFDD("using SSL");
                naisSSL.execute(networkOptions.urlSSL);
            } else {
                IFDD("using http");
                nais.execute(networkOptions.url);
            }
        }

        //#td################################## UNDER DEVELOPMENT
        public void getAsyncDataFrom(final String urlString, final NetworkHandler networkHandler) {
        }

        public void getAsyncInputStreamFrom(final NetworkHandler networkHandler) {
        }

        /**
         * Starts a fetch but returns the empty list at once, without waiting for the task.
         */
        public Object parseUrlWithParser(final String urlString, final NetworkParser networkParser) {
            final ArrayList<String> dasARR = new ArrayList<>();

            new NetworkAsyncInputStream().execute(urlString);


            return dasARR;
        }
        //#ebd################################## UNDER DEVELOPMENT

    }

    //#ebd################################## NETWORK ########################################


    public static abstract class LocationResult {
        public abstract void gotLocation(final Location location);
    }

    // android.permission.ACCESS_FINE_LOCATION
    public static class LocationMaster {
        LocationManager lm;
        LocationResult locationResult;
        boolean gps_enabled = false;
        boolean network_enabled = false;
        Timer timer1;

        /**
         * Returns -1 after requesting the missing fine-location permission (request code 0), 0
         * when neither provider is enabled, and 1 when listeners and the two-second fallback timer
         * are running.
         */
        public int getLocation(final Activity activity, final Context context, final LocationResult result) {

            //I use LocationResult callback class to pass location value from MyLocation to user code.

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                return -1;
            } else {
                locationResult = result;
                if (lm == null) {
                    lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                }
                //exceptions will be thrown if provider is not permitted.
                try {
                    // isProviderEnabled may throw; the flag then keeps its previous value, false
                    // on a fresh instance.
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (final Exception ignored) {
                }
                try {
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (final Exception ignored) {
                }

                //don't start listeners if no provider is enabled
                if (!gps_enabled && !network_enabled) {
                    return 0;
                }
                if (gps_enabled) {
                    // Zero minimum time and distance ask for updates as soon as possible; the
                    // first fix from either listener stops both.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                }
                if (network_enabled) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                }
                timer1 = new Timer();
                // After 2000 ms without a live fix, GetLastLocation removes the listeners and
                // reports the best last-known location on the timer's background thread.
                timer1.schedule(new GetLastLocation(), 2000);
            }
            return 1;
        }

        LocationListener locationListenerGps = new LocationListener() {
            public void onLocationChanged(final Location location) {
                IFDF();
                // Cancelling the timer first keeps GetLastLocation from reporting a second result
                // after this live fix.
                timer1.cancel();
                locationResult.gotLocation(location);
                // Removing both listeners ensures the other provider cannot deliver another
                // callback.
                lm.removeUpdates(this);
                lm.removeUpdates(locationListenerNetwork);
            }

            public void onProviderDisabled(final String provider) {
            }

            public void onProviderEnabled(final String provider) {
            }

            public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            }
        };

        LocationListener locationListenerNetwork = new LocationListener() {
            public void onLocationChanged(final Location location) {
                IFDF();
                timer1.cancel();
                locationResult.gotLocation(location);
                lm.removeUpdates(this);
                lm.removeUpdates(locationListenerGps);
            }

            public void onProviderDisabled(final String provider) {
            }

            public void onProviderEnabled(final String provider) {
            }

            public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            }
        };

        /**
         * Runs on the Timer's own thread, not the UI thread, so gotLocation must not touch views
         * directly when reached this way.
         */
        class GetLastLocation extends TimerTask {
            @SuppressLint("MissingPermission")
            public void run() {

                IFDF();
                lm.removeUpdates(locationListenerGps);
                lm.removeUpdates(locationListenerNetwork);

                Location net_loc = null, gps_loc = null;
                if (gps_enabled) {
                    gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (network_enabled) {
                    net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                //if there are both values use the latest one
                if (gps_loc != null && net_loc != null) {
                    IFDD("got both, returning newest");
                    // Compares fix times: a GPS fix at time 1000 and a network fix at time 2000
                    // reports the network fix; equal times also pick the network fix.
                    if (gps_loc.getTime() > net_loc.getTime()) {
                        locationResult.gotLocation(gps_loc);
                    } else {
                        locationResult.gotLocation(net_loc);
                    }
                    return;
                }

                if (gps_loc != null) {
                    IFDD("got gps, returning");
                    locationResult.gotLocation(gps_loc);
                    return;
                }

                if (net_loc != null) {
                    IFDD("got net, returning");
                    locationResult.gotLocation(net_loc);
                    return;
                }
                IFDD("no valid location, returning null");
                // With no fix from either provider, the callback receives null, so gotLocation
                // must accept null.
                locationResult.gotLocation(null);
            }
        }

        public void cancelTimer(final Activity activity, final Context context) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 0);
            }
            // timer1 and lm are only set after a successful getLocation call that started
            // listeners, so this must not be called before that.
            timer1.cancel();
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
        }

        /**
         * @param context     The context used for the Geocoder.
         * @param inputString The String to geocode.
         * @return The first matching address, or null if there is none.
         */
        public Address getLocationForAddress(final Context context, final String inputString) {

            // Geocoder.isPresent() is false when the platform has no geocoding backend; the method
            // then returns null without trying.
            if (Geocoder.isPresent()) {

                NS.Log("initializing maps...");

                final Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

                List<Address> addresses = new ArrayList<>();

                NS.Log("Get LatLng from: " + inputString);
                try {// Фетч Кординаты
                    // Asks for at most one match, so the first element is the only candidate.
                    addresses = geoCoder.getFromLocationName(inputString, 1);
                } catch (final IOException e) {
                    e.printStackTrace();
                    NS.Log("cant get lat/long");
                    return null;
                }
                if (addresses.size() != 0) {
                    return addresses.get(0);
                }
            }
            return null;
        }
    }

    /**
     * Inner non-static class extending Activity, so it uses Activity's private file storage
     * through openFileOutput and openFileInput.
     */
    public class FileMaster extends Activity {

        public void saveImage(final String fileName, final Bitmap image) {
            try (final FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE)) {
                // PNG is lossless, so the quality value 90 does not affect the saved image;
                // MODE_PRIVATE replaces any existing file of the same name.
                image.compress(Bitmap.CompressFormat.PNG, 90, fos);
                NS.Log("SAVE SUCCESSFUL");
            } catch (final FileNotFoundException e) {
                NS.Log("EXCEPTION: FILE NOT FOUND");
                e.printStackTrace();
            } catch (final IOException e) {
                NS.Log("EXCEPTION: OBJECT OUTPUT");
                e.printStackTrace();
            }
        }

        public Bitmap loadImage(final String fileName) {
            try (final FileInputStream fis = openFileInput(fileName)) {
                // decodeStream returns null when the file is not a decodable image, so a null
                // result can mean either a missing file or bad data.
                return BitmapFactory.decodeStream(fis);
            } catch (final FileNotFoundException e) {
                NS.Log("EXCEPTION: INPUT FILE NOT FOUND");
                e.printStackTrace();
            } catch (final IOException e) {
                NS.Log("EXCEPTION: OBJECT INPUT");
                e.printStackTrace();
            }
            return null;
        }
    }
}
