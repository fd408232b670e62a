package lorroro.yemoney;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import lorroro.yemoney.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Runs the tests against the server stand-in, started once on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /**
     * Static, so one server outlives the per-test instances and is started only once; nothing here
     * stops it.
     */
    static HttpServer server;
    protected Application app;

    @Before
    public void pointAtStandIn() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back from the server's
            // address below.
            server = StandInServer.start(0);
        }
        // Set again before every test, because these URLs are static and other test classes change
        // them. The image URL must be rebuilt after the base.
        AppUtils.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AppUtils.imageBaseUrl = AppUtils.baseUrl + "images/";
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the activities start as if the user had already allowed these
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s. Each round idles the main looper, so replies
        // that other threads post to it get run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition that only became true in the last idle still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static Main2Activity home() {
        return homeController().get();
    }

    /** A started home whose controller can destroy it. */
    protected static ActivityController<Main2Activity> homeController() {
        return Robolectric.buildActivity(Main2Activity.class).setup();
    }

    /** Starts the home and waits until the report figures are in. */
    protected static Main2Activity loadedHome() throws InterruptedException {
        return loaded(home());
    }

    /** Waits until the report figures of the home are in. */
    protected static Main2Activity loaded(Main2Activity a) throws InterruptedException {
        // Matches once the balance text holds any digit. (?s) lets the dots also match line
        // breaks.
        waitFor(() -> text(a, R.id.balance).matches("(?s).*\\d.*"));
        return a;
    }

    protected static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown dialog whose title, message or note text holds the text, or null. */
    protected static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView note = d.findViewById(R.id.txtnotepopup);
            // Dialogs without the note view can still match on an AlertDialog's title and message.
            String all = note == null ? "" : note.getText().toString();
            if (d instanceof AlertDialog) {
                all += shadowOf((AlertDialog) d).getTitle() + " " + shadowOf((AlertDialog) d).getMessage();
            }
            if (all.contains(text)) {
                return d;
            }
        }
        return null;
    }

    /** Rows in a table of the app's SQLite copy, with an optional WHERE after the name and its values. */
    protected int count(String tableAndWhere, String... args) {
        // Opens a fresh helper on each call and closes it in finally, so the count sees the rows
        // the app has written so far.
        lorroro.yemoney.utils.DbHelper db = new lorroro.yemoney.utils.DbHelper(app);
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + tableAndWhere, args)) {
            // COUNT(*) always yields exactly one row, so the result of moveToFirst is not checked.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    /** A plain POST to the stand-in, as the app's requests go; returns the reply's text. */
    protected static String post(String path, String body) throws Exception {
        // Drops the three-digit status and its space, e.g. "200 {...}" becomes "{...}".
        return fetch(AppUtils.baseUrl + path, body).substring(4);
    }

    /** The status code, a space and the text of the reply to a POST. */
    protected static String fetch(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Sending a body makes this a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        // From status 400 upward the reply text comes from the error stream, because
        // getInputStream throws for those codes.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Keeps what LoginActivity keeps after a login of the stand-in account. */
    protected void loginAs(String user, String password) throws Exception {
        // getString throws if a key is missing, e.g. when the login reply is a failure.
        JSONObject jo = new JSONObject(post("android/login", "username=" + user + "&password=" + password));
        for (String key : new String[]{"client_id", "client_name", "token", "path_img", "balance"}) {
            AppUtils.setPref(app, key, jo.getString(key));
        }
    }
}
