/*
 * Robolectric tests that walk the app's screens: a fresh start through login to the loaded home,
 * the login form's checks, and every drawer item, home tile and button. Each navigation is
 * followed by opened, which builds the started activity from its intent. It also checks the target
 * class and that the screen stays open with a title.
 */
package lorroro.yemoney;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import lorroro.yemoney.nagrat.NagratActivity;
import lorroro.yemoney.settings.SettingsActivity;
import lorroro.yemoney.utils.AppUtils;
import lorroro.yemoney.wifi.KabinaWifi;
import lorroro.yemoney.wifi.MyWifiNetsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends StandInTest {

    @Test
    public void aNewUserLogsInAndReachesTheLoadedHome() throws Exception {
        // Without a login the home finishes at once and starts the login screen.
        Main2Activity gate = home();
        assertTrue(gate.isFinishing());
        LoginActivity login = (LoginActivity) opened(gate, LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText("ali");
        ((EditText) login.findViewById(R.id.password)).setText("ali123");
        login.findViewById(R.id.btnlogin).performClick();
        waitFor(login::isFinishing);
        // Login passes the credentials on to the home as the un and up extras, and it stores the
        // client id and the image path.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals("ali", next.getStringExtra("un"));
        assertEquals("ali123", next.getStringExtra("up"));
        assertEquals("1", AppUtils.getPref(app, "client_id"));
        assertEquals("@profile1.png", AppUtils.getPref(app, "path_img"));
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class, next).setup().get();
        assertEquals("علي أحمد | 1", a.getTitle().toString());
        // The (?s) flag lets the pattern cross the newline in the balance text, and any digit
        // means the balance has loaded.
        waitFor(() -> text(a, R.id.balance).matches("(?s).*\\d.*"));
    }

    @Test
    public void loginTellsEachEmptyFieldAndAWrongPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each empty field gets its own alert. A wrong password keeps the screen open and leaves
        // the user logged out.
        login.findViewById(R.id.btnlogin).performClick();
        assertNotNull(dialogWith("يجب كتابة اسم المستخدم"));
        ((EditText) login.findViewById(R.id.username)).setText("ali");
        login.findViewById(R.id.btnlogin).performClick();
        assertNotNull(dialogWith("يجب كتابة كلمة المرور"));
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.btnlogin).performClick();
        waitFor(() -> dialogWith("اسم المستخدم او كلمة المرور غير صحيحة") != null);
        assertFalse(login.isFinishing());
        assertFalse(AppUtils.isLoggedIn(login));
    }

    @Test
    public void everyDrawerItemTileAndButtonOpensItsDeclaredScreen() throws Exception {
        loginAs("ali", "ali123");
        // With checkActivities on, starting an activity the manifest does not declare throws, so
        // every target here must be declared.
        shadowOf(app).checkActivities(true);
        Main2Activity a = home();
        NavigationView nav = a.findViewById(R.id.navigation_view);
        // items and screens are parallel arrays: items[i] must open screens[i], so the two change
        // together.
        int[] items = {R.id.nav_ops, R.id.nav_profile, R.id.nav_report, R.id.nav_about, R.id.nav_notes,
                R.id.nav_update, R.id.nav_place, R.id.nav_manage, R.id.nav_info, R.id.nav_verify,
                R.id.nav_device, R.id.nav_web, R.id.nav_daily, R.id.nav_paids, R.id.nav_web1, R.id.nav_map,
                R.id.nav_clients, R.id.nav_my_prcnt, R.id.nav_wifi, R.id.nav_settings, R.id.nav_sim,
                R.id.nav_ads};
        Class<?>[] screens = {OpsActivity.class, ProfileActivity.class, ReportActivity.class,
                AbountActivity.class, NotesActivity.class, UpdateActivity.class, PlaceActivity.class,
                InfoBank.class, InfoActivity.class, NumberDevice.class, ProductsActivity.class,
                WebAccessActivity.class, DailyActivity.class, PaidsActivity.class, WebActivity.class,
                MapsActivity.class, ClientsActivity.class, MyPrcntsActivity.class, MyWifiNetsActivity.class,
                SettingsActivity.class, SimActivity.class, AdsActivity.class};
        for (int i = 0; i < items.length; i++) {
            a.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            opened(a, screens[i]);
        }

        // views and opens pair the same way. A view without its own click listener is clicked
        // through its parent.
        int[] views = {R.id.iconphone, R.id.iconadsl, R.id.iconmngr, R.id.anothersrvc, R.id.txtkhazna,
                R.id.bankcard, R.id.myaccount, R.id.adsdata, R.id.adswidget, R.id.sadidli, R.id.chatmeb,
                R.id.txtreport, R.id.txtlogout, R.id.priceallops, R.id.iconsums};
        Class<?>[] opens = {SadadActivity.class, AdslActivity.class, ClientsActivity.class,
                MainActivity.class, KhaznaActivity.class, BankArgamActivity.class, ProfileActivity.class,
                AdsActivity.class, AdsActivity.class, SadidliActivity.class, NagratActivity.class,
                ReportActivity.class, SettingsActivity.class, ReportActivity.class, NagratActivity.class};
        for (int i = 0; i < views.length; i++) {
            android.view.View v = a.findViewById(views[i]);
            (v.hasOnClickListeners() ? v : (android.view.View) v.getParent()).performClick();
            opened(a, opens[i]);
        }
        // Tiles whose intents carry extras are checked one by one. The wifi tile passes op id 284
        // and its field list, and the sim tile passes a list of ids and a title.
        a.findViewById(R.id.icontransfer).performClick();
        opened(a, MsendActivity.class);
        a.findViewById(R.id.iconbulkpaid).performClick();
        Activity wifi = opened(a, KabinaWifi.class);
        assertEquals("كبينة WIFI", wifi.getTitle().toString());
        assertEquals("284", wifi.getIntent().getStringExtra("op_id"));
        assertEquals("tel,wifinetwork,wifiunit", wifi.getIntent().getStringExtra("op_fields"));
        a.findViewById(R.id.iconsim).performClick();
        Activity sims = opened(a, ServiceActivity.class);
        assertEquals("الشرائح", sims.getTitle().toString());
        assertEquals("66,69,73,104,106", sims.getIntent().getStringExtra("ids"));

        // The exit item finishes the home.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_exit));
        assertTrue(a.isFinishing());
    }

    /** The screen that from started, opened from its intent. */
    @SuppressWarnings("unchecked")
    private static Activity opened(Activity from, Class<?> screen) {
        // Takes the next started intent, checks its target class, and builds that activity. The
        // check fails if the activity finishes at once or has an empty title.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
        assertFalse(screen.getName(), opened.isFinishing() || opened.getTitle().toString().isEmpty());
        return opened;
    }
}
