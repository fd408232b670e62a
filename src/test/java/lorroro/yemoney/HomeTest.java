/*
 * Robolectric tests that drive the home screen, Main2Activity, against the test HTTP server. All
 * but the permission test begin with loginAs, build the home, and use waitFor on its background
 * work before checking views, prefs, toasts, dialogs or SQLite counts. Shadows supply the platform
 * pieces the home touches: permissions, connectivity, fingerprint hardware, dialogs and the main
 * looper. Most tests idle the looper by hand so posted work runs. Some swap in their own HTTP
 * handler or a recording server to see what the home sends.
 */
package lorroro.yemoney;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import lorroro.yemoney.nagrat.CheckConnectivity;
import lorroro.yemoney.utils.AppUtils;
import lorroro.yemoney.utils.Crypter;
import lorroro.yemoney.utils.DbHelper;
import lorroro.yemoney.settings.OnClearFromRecentService;
import lorroro.yemoney.utils.SlideScroller;
import lorroro.yemoney.utils.SliderAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class HomeTest extends StandInTest {

    @Test
    public void missingPermissionsAreRequestedAndTheScreenCloses() {
        // With READ_PHONE_STATE denied, the home asks for exactly that one permission and finishes
        // instead of loading.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Main2Activity a = home();
        assertTrue(a.isFinishing());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void passcodeGatesTheHomeWhichLoadsWithTitleWelcomeAndOneReceiver() throws Exception {
        loginAs("ali", "ali123");
        // Turning the passcode on with code 4321 makes the home put up a gate dialog before
        // anything else.
        AppUtils.setPref(app, "ispass_code", "1");
        AppUtils.setPref(app, "pass_code", "4321");
        Main2Activity a = home();
        // A wrong code goes in first, then the right one. On each round the welcome dialog must
        // still be absent while the gate is up.
        for (String code : new String[]{"0000", "4321"}) {
            AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
            assertNull(dialogWith("مرحباً بك في النافذة الجديدة!"));
            ((EditText) shadowOf(gate).getView()).setText(code);
            // The positive button submits the typed code. Idling the main looper lets the check,
            // and any dialog it posts, run.
            gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The latest toast is still the wrong-code message, so the correct code adds no toast of
        // its own.
        assertEquals("رمز الدخول غير صحيح", ShadowToast.getTextOfLatestToast());
        // The title is the client's name, a bar, then client id 1.
        assertEquals("علي أحمد | 1", a.getTitle().toString());
        assertNotNull(dialogWith("مرحباً بك في النافذة الجديدة!"));

        // With the passcode off and the dialog list cleared, a second home shows no welcome
        // dialog. Both live homes still share a single CheckConnectivity registration.
        AppUtils.setPref(app, "ispass_code", "");
        ShadowDialog.reset();
        home();
        assertNull(dialogWith("مرحباً بك في النافذة الجديدة!"));
        assertEquals(1, receivers());

        // the receiver tells when the connection goes and comes back
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be put back after the outage.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network followed by the connectivity broadcast reads as lost, and
        // restoring it reads as back. Each change is reported by a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("انقطع الاتصال بالانترنت", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("عاد الاتصال بالانترنت", ShadowToast.getTextOfLatestToast());

        // swiped from recents: the next start registers the receiver again
        Intent service = shadowOf(app).getNextStartedService();
        // The started service is the one the home launched. Calling its onTaskRemoved directly
        // plays the swipe from recents.
        Robolectric.buildService(OnClearFromRecentService.class, service).create().get().onTaskRemoved(null);
        // After the swipe, a fresh home registers another receiver, so the count reaches 2.
        ActivityController<Main2Activity> last = homeController();
        assertEquals(2, receivers());

        // a destroyed home lets its receiver go, and the next start registers one again
        last.destroy();
        // Destroying the newest home unregisters its receiver and the count drops to 1; building
        // another home registers one again.
        assertEquals(1, receivers());
        home();
        assertEquals(2, receivers());
    }

    /**
     * Counts only the CheckConnectivity receivers among everything registered with the
     * application.
     */
    private int receivers() {
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receivers += w.getBroadcastReceiver() instanceof CheckConnectivity ? 1 : 0;
        }
        return receivers;
    }

    @Test
    public void reportFiguresFillBothSetsAndTheKeyIsDecrypted() throws Exception {
        loginAs("sara", "sara123");
        Main2Activity a = loadedHome();
        assertEquals("الرصيد الحالي \n2000 ريال   " + AppUtils.getIcon(a, "fa_signal"), text(a, R.id.balance));
        // priceallops and txttrixs both show 300 and txtsums repeats it, so the tile labels and
        // the report labels are checked against one set of figures.
        assertEquals("تحصيلات\n300", text(a, R.id.priceallops));
        assertEquals("تحصيلات\n300", text(a, R.id.txttrixs));
        assertEquals("شرائح\n0", text(a, R.id.textsims));
        assertEquals("الاجمالي\n300", text(a, R.id.txtsums));
        assertEquals("التأمينات\n500", text(a, R.id.sumtoyou));
        assertEquals("الرصيد \n2000", text(a, R.id.txtrasid));
        // The uploaded_key pref holds the key in its decrypted form.
        assertEquals("sara-upload-key", AppUtils.getPref(a, "uploaded_key"));
    }

    @Test
    public void adsFillTheMarqueeAndTheLastUnseenAdPopsUpOnce() throws Exception {
        loginAs("ali", "ali123");
        Main2Activity a = home();
        waitFor(() -> dialogWith("الحوالات الفورية متاحة الآن") != null);
        // The marquee is each ad text followed by "@ ", so two ads give two separators, including
        // a trailing one.
        assertEquals("عروض جديدة على الباقات@ الحوالات الفورية متاحة الآن@ ", text(a, R.id.adswidget));
        // After the ads load, the sms_rcvr pref holds the receiver number.
        assertEquals("777000111", AppUtils.getPref(a, "sms_rcvr"));
        Dialog popup = dialogWith("الحوالات الفورية متاحة الآن");
        // The popup's image loads from the network, and waiting for a BitmapDrawable shows that
        // the download finished.
        ImageView image = popup.findViewById(R.id.logtop);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // Closing the popup is what records the ad as seen, so the next home does not show it
        // again.
        popup.findViewById(R.id.btnclose).performClick();
        assertEquals("seen", AppUtils.getPref(a, "adid2"));

        // Clearing the shown dialogs leaves only the second home's dialogs for the checks that
        // follow.
        ShadowDialog.reset();
        home();
        // a seen ad gives way to the server's notice
        waitFor(() -> dialogWith("مرحباً بك في يمن موني") != null);
        assertNull(dialogWith("الحوالات الفورية متاحة الآن"));
        // The static AppUtils.smsReceiver is set as well as the pref.
        assertEquals("777000111", AppUtils.smsReceiver);
    }

    @Test
    public void sliderShowsABlankPageThenOnePerSlideAndAdvances() throws Exception {
        loginAs("ali", "ali123");
        ActivityController<Main2Activity> home = homeController();
        Main2Activity a = home.get();
        ViewPager pager = a.findViewById(R.id.viewPager);
        // Four pages: a blank first page, then one per slide, three here.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        SliderAdapter adapter = (SliderAdapter) pager.getAdapter();
        // instantiateItem is called directly to get each page's view. Page 0 has an empty path, so
        // it gets no image.
        ImageView blank = (ImageView) adapter.instantiateItem(pager, 0);
        ImageView slide = (ImageView) adapter.instantiateItem(pager, 1);
        waitFor(() -> slide.getDrawable() instanceof BitmapDrawable);
        assertNull(blank.getDrawable());
        // The pager moves on its own from the blank page to the first slide.
        waitFor(() -> pager.getCurrentItem() == 1);
        // mScroller is ViewPager's private scroller field. Reading it by reflection shows that the
        // home installed SlideScroller.
        java.lang.reflect.Field scroller = ViewPager.class.getDeclaredField("mScroller");
        scroller.setAccessible(true);
        assertTrue(scroller.get(pager) instanceof SlideScroller);

        // a destroyed home's pager moves no more
        home.destroy();
        // After destroy, a 5.5 s sleep and a drained looper give any leftover advance a chance to
        // run, yet the page must still be 1.
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void refreshingKeepsEveryListInSqlite() throws Exception {
        loginAs("ali", "ali123");
        Main2Activity a = loadedHome();
        // A getads reply whose single ad reads "refresh now" makes the home start a full data
        // refresh, announced by the toast.
        a.onServerResponse("{\"success\":\"1\",\"error\":\"\",\"data\":[{\"ad_id\":\"9\","
                + "\"ad_text\":\"refresh now\",\"path_img\":\"\"}]}", "getads", "0");
        assertEquals("جاري تحديث البيانات، الرجاء الانتظار قليلاً", ShadowToast.getTextOfLatestToast());
        // These are the 21 tables a refresh fills. The wait ends only once none of them is empty.
        String[] tables = {"places", "slides", "ops", "op_groups", "currencies", "transfers", "cities",
                "transport", "wifi_networks", "wifi_units", "adsl_units", "why_units", "mtn_units",
                "mtn_offers", "saba_units", "mobile_units", "bank_units", "bank_services",
                "getsbayoffers", "getsabaoffers", "place_search"};
        waitFor(() -> {
            for (String table : tables) {
                if (count(table) == 0) {
                    return false;
                }
            }
            return true;
        });
        // count appends the given clause to its query and binds the extra argument; here exactly
        // one place_search row matches Al-Salam.
        assertEquals(3, count("wifi_units"));
        assertEquals(1, count("place_search WHERE search LIKE ?", "%Al-Salam%"));

        // a full refresh asks the server for the wifi units too
        List<String> wifiUnits = new ArrayList<>();
        // The handler records the request body and answers 200 with no body (length -1), so only
        // what was sent matters.
        server.createContext("/android/getWifiUnits", ex -> {
            wifiUnits.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        a.refreshAllData();
        waitFor(() -> wifiUnits.size() == 1);
        // Removing the context again keeps this recorder out of the rest of the test.
        server.removeContext("/android/getWifiUnits");
        // The body doubles as the failure message, so a miss shows what was actually sent.
        assertTrue(wifiUnits.get(0), wifiUnits.get(0).contains("isserver=1"));

        // refreshMyData reloads the slider, the report and the ads
        DbHelper db = new DbHelper(a);
        // Saving an empty list empties the slides table, so three rows afterwards can only come
        // from the refresh button's reload.
        db.saveRows("slides", new ArrayList<>());
        db.close();
        a.findViewById(R.id.refresh).performClick();
        waitFor(() -> count("slides") == 3);
    }

    @Test
    public void toolbarButtonOpensAndClosesTheDrawerWhichScalesTheContent() throws Exception {
        loginAs("ali", "ali123");
        Main2Activity a = home();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        View content = a.findViewById(R.id.content);
        // Child 1 of the toolbar is taken as the drawer toggle.
        View toggle = ((ViewGroup) a.findViewById(R.id.toolbar)).getChildAt(1);
        toggle.performClick();
        // settle plays the drawer's slide to its end before the state is read.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // An open drawer scales the content to 0.7 and shows the label; a closed one gives 1 and
        // GONE.
        assertEquals(0.7f, content.getScaleX(), 0.01f);
        assertEquals(View.VISIBLE, a.findViewById(R.id.label).getVisibility());
        toggle.performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(1f, content.getScaleX(), 0.01f);
        assertEquals(View.GONE, a.findViewById(R.id.label).getVisibility());
    }

    @Test
    public void pickedColourIsKeptPerViewAndRestoredWithStatusBarAndDrawer() throws Exception {
        loginAs("ali", "ali123");
        Main2Activity a = home();
        // A long press on the action bar opens the colour picker dialog.
        a.findViewById(R.id.actionbar).performLongClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> bars = new ArrayList<>();
        // The seek bars are collected in view order from the dialog's whole view tree.
        for (View v : AppUtils.getAllChildren(picker.getWindow().getDecorView())) {
            if (v instanceof SeekBar) {
                bars.add((SeekBar) v);
            }
        }
        // Bar 0 at 0 and bar 2 at 255 give 0xFF0000FF, which is full alpha, no red or green, and
        // full blue. So bar 0 and bar 2 feed the red and blue bytes, and green starts at 0.
        bars.get(0).setProgress(0);
        bars.get(2).setProgress(255);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The colour is stored under view_bk_color_ plus the view's id, one key per view.
        assertEquals(0xFF0000FF, AppUtils.getIntPref(a, "view_bk_color_" + R.id.actionbar));

        // A new home restores the colour on the action bar, on the status bar and on the
        // navigation drawer.
        Main2Activity again = home();
        assertEquals(0xFF0000FF, ((ColorDrawable) again.findViewById(R.id.actionbar).getBackground()).getColor());
        assertEquals(0xFF0000FF, again.getWindow().getStatusBarColor());
        NavigationView nav = again.findViewById(R.id.navigation_view);
        assertEquals(0xFF0000FF, ((ColorDrawable) nav.getBackground()).getColor());
    }

    @Test
    public void fingerprintOfferKeepsEncryptedCredentialsOrClearsThem() throws Exception {
        loginAs("ali", "ali123");
        // The permission, detected hardware, one enrolled fingerprint and a secure lock screen are
        // all set before the home is built.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // The un and up extras carry the credentials the same way the login screen passes them on.
        Intent login = new Intent(app, Main2Activity.class).putExtra("un", "ali").putExtra("up", "ali123");
        Robolectric.buildActivity(Main2Activity.class, login).setup();
        ToggleButton toggle = null;
        // The first shown dialog holding btnswitchfinger supplies the toggle, and any later one is
        // ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            toggle = toggle != null ? toggle : d.findViewById(R.id.btnswitchfinger);
        }
        // Switching on sets isfinger to 1 and stores both credentials encrypted; Crypter turns
        // them back into the originals.
        toggle.performClick();
        assertEquals("1", AppUtils.getPref(app, "isfinger"));
        assertEquals("ali", new Crypter().decrypt(AppUtils.getPref(app, "un")));
        assertEquals("ali123", new Crypter().decrypt(AppUtils.getPref(app, "up")));
        // Switching off sets isfinger to 0 and clears the stored user name.
        toggle.performClick();
        assertEquals("0", AppUtils.getPref(app, "isfinger"));
        assertEquals("", AppUtils.getPref(app, "un"));
    }

    @Test
    public void menuHeaderShowsTheClientAndChatStatusGoesOutEveryFiveMinutes() throws Exception {
        loginAs("ali", "ali123");
        ActivityController<Main2Activity> home = homeController();
        Main2Activity a = loaded(home.get());
        // The header logo is the client's image from the server, 48 pixels wide in this data.
        waitFor(() -> a.logoImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) a.logoImage.getDrawable()).getBitmap().getWidth() == 48);
        assertEquals("مرحباً علي أحمد الرقم:1", a.welcomeText.getText().toString());

        List<String> requests = new ArrayList<>();
        // Port 0 lets the system pick a free port. Pointing baseUrl at this recorder captures each
        // request's path and body.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath() + "?" + new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        recorder.start();
        AppUtils.baseUrl = "http://127.0.0.1:" + recorder.getAddress().getPort() + "/";
        // Four minutes of looper time, plus a short real wait for any background request, yield
        // nothing. One more minute gives exactly one chatx call with action updatecidstatus, so
        // the period is five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        Thread.sleep(200);
        assertTrue(requests.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(() -> requests.size() == 1);
        assertTrue(requests.get(0), requests.get(0).startsWith("/android/chatx?")
                && requests.get(0).contains("action=updatecidstatus"));

        // a destroyed home sends no more
        home.destroy();
        // After destroy, another five minutes adds no request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(200);
        assertEquals(1, requests.size());
        recorder.stop(0);
    }

    /** Frames of the drawer's slide, which runs as it draws. */
    private static void settle(DrawerLayout drawer) {
        // Fifty frames of 20 ms cover one second. computeScroll is called by hand on each frame
        // because nothing is drawn here, and it is what moves the drawer.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }
}
