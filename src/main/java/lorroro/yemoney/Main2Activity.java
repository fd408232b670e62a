/*
 * Runs the home screen for a logged-in client. onCreate registers a connectivity receiver, checks
 * permissions and may ask for a passcode, then loadMainScreen builds the drawer, binds the views
 * and starts the ads, report and slider requests. Each ServerRequestTask reports back through
 * onServerResponse, which routes the JSON by its token string. Most data tokens turn the "data"
 * array into a list of string maps and hand it to a cache method, which writes to a DbHelper table
 * only when the first callback argument, kept in lastArgs, is "0". The fetch methods read
 * serverFlag and reset it to "0", and refreshAllData sets it to "1" before each one.
 */
package lorroro.yemoney;

import lorroro.yemoney.images.ImageLoader;
import lorroro.yemoney.utils.ResponseCallback;
import lorroro.yemoney.utils.SlideScroller;
import lorroro.yemoney.utils.AppUtils;
import lorroro.yemoney.utils.Crypter;
import lorroro.yemoney.utils.DbHelper;
import lorroro.yemoney.utils.SliderAdapter;
import lorroro.yemoney.utils.SlideTransformer;
import lorroro.yemoney.utils.ServerRequestTask;
import lorroro.yemoney.nagrat.CheckConnectivity;
import lorroro.yemoney.nagrat.NagratActivity;
import lorroro.yemoney.settings.OnClearFromRecentService;
import lorroro.yemoney.settings.SettingsActivity;
import lorroro.yemoney.wifi.KabinaWifi;
import lorroro.yemoney.wifi.MyWifiNetsActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.defaults.colorpicker.ColorPickerPopup;

public class Main2Activity extends AppCompatActivity
        implements ResponseCallback, NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    public TextView welcomeText;
    private TextView phoneIcon;
    private TextView anotherServiceIcon;
    private TextView transferIcon;
    private TextView simIcon;
    private TextView bulkPaidIcon;
    private TextView managerIcon;
    private TextView khaznaText;
    private TextView bankCardText;
    private TextView trixsText;

    private TextView settingsText;

    /**
     * Client details map, filled from AppUtils.getClientInfo each time the options menu is created
     * and used there for the drawer header greeting and logo.
     */
    public HashMap<String, String> clientInfo;

    public ImageView logoImage;
    private ImageLoader imageLoader;
    /**
     * One-shot value sent as "isserver" by the fetch methods that read it. Each of those methods
     * resets it to "0" right after reading, so a "1" set by refreshAllData or refreshMyData
     * applies only to the next such request.
     */
    private String serverFlag = "0";
    private TextView simPriceText;
    private TextView transfersText;
    private TextView sumText;
    public static boolean isVisible = false;
    private HorizontalScrollView opsScroll;
    private ViewPager viewPager;
    private Timer sliderTimer;
    private Handler timerHandler;
    private CheckConnectivity connectivityReceiver;
    private TextView adsDataText;
    private HorizontalScrollView hisqrScroll;
    private TextView sadidliText;
    private TextView chatText;
    private TextView paidsText;
    private TextView trixsIcon;
    private TextView paidsIcon;
    private TextView myAccountText;
    private TextView transfersIcon;
    private TextView reportText;
    private TextView transfersLabel;
    private TextView rasidText;
    private TextView rasidIcon;
    private TextView sumsText;
    private TextView sumsIcon;
    private TextView simsIcon;
    private TextView simsText;
    private TextView priceAllOpsText;
    private TextView sumToYouText;
    protected Toolbar toolbar;
    protected boolean isRefreshing = false;
    /**
     * Created in bindViews, so any cache method that runs before bindViews would find it null.
     * Each cache method closes it after writing, and saveRows is called again on the same object
     * for later writes.
     */
    private DbHelper db;
    /**
     * Extra arguments of the most recent server callback. The cache methods and showSlides store
     * rows only when its first element is "0", so the same rows can come back without being
     * written to the database.
     */
    private String[] lastArgs;
    /**
     * FontAwesome typeface loaded from assets in bindViews. setupIcons, styleIconText and the
     * report handler apply it so that the glyph strings from AppUtils.getIcon render as icons.
     */
    private Typeface iconFont;

    /**
     * Current slide rows, set by showSlides and read by SliderTask to know when to wrap. It is
     * null while the slider is empty, for example right after loadSlider clears it.
     */
    public ArrayList<HashMap<String, String>> slides;
    /**
     * Index of the next page that SliderTask shows. showSlides resets it to 0, and SliderTask
     * increments it after each page change.
     */
    private int currentSlide = 1;
    private TextView adsWidget;
    private TextView balanceText;
    private TextView titleLabel;
    private View contentView;



    /**
     * Gives the six main service tiles their icon font, glyph, size and padding. All six views
     * must already be assigned by bindViews, and iconFont loaded, or this throws a
     * NullPointerException.
     */
    private void setupIcons() {
        managerIcon.setTypeface(iconFont);
        bulkPaidIcon.setTypeface(iconFont);
        simIcon.setTypeface(iconFont);
        transferIcon.setTypeface(iconFont);
        anotherServiceIcon.setTypeface(iconFont);
        phoneIcon.setTypeface(iconFont);

        phoneIcon.setText(AppUtils.getIcon(this, "fa_mobile"));
        anotherServiceIcon.setText(AppUtils.getIcon(this, "fa_th_large"));
        transferIcon.setText(AppUtils.getIcon(this, "fa_usd"));
        simIcon.setText(AppUtils.getIcon(this, "fa_save"));
        bulkPaidIcon.setText(AppUtils.getIcon(this, "fa_wifi"));
        managerIcon.setText(AppUtils.getIcon(this, "fa_users"));

        // setTextSize with one argument uses scaled pixels, so these icons follow the user's
        // font-size setting.
        managerIcon.setTextSize(40);
        bulkPaidIcon.setTextSize(40);
        simIcon.setTextSize(40);
        transferIcon.setTextSize(40);
        anotherServiceIcon.setTextSize(40);
        phoneIcon.setTextSize(40);

        // Padding is in raw pixels: 15 px above and below, none at the sides.
        managerIcon.setPadding(0, 15, 0, 15);
        bulkPaidIcon.setPadding(0, 15, 0, 15);
        simIcon.setPadding(0, 15, 0, 15);
        transferIcon.setPadding(0, 15, 0, 15);
        anotherServiceIcon.setPadding(0, 15, 0, 15);
        phoneIcon.setPadding(0, 15, 0, 15);


        // The settings entry mixes one glyph and label text in a single string, so the whole view
        // takes the icon font and the glyph renders inline before the label.
        settingsText.setTypeface(iconFont);
        settingsText.setText(AppUtils.getIcon(this, "fa_wrench") + " \u0627\u0644\u0627\u0639\u062f\u0627\u062f\u0627\u062a ");
    }

    /**
     * Looks up the dashboard views, creates the database helper, styles the labels and wires the
     * report and settings clicks. The order matters: every view is assigned before setupIcons and
     * styleIconTexts use it, and setupColorPickers runs last so it walks the finished view tree.
     */
    private void bindViews() {
        // A stored SMS receiver number replaces AppUtils.smsReceiver only when it is non-null,
        // non-empty and contains the digit 7. Otherwise the value AppUtils already holds stays in
        // place.
        String res = AppUtils.getPref(this, "sms_rcvr");
        if (res != null && !res.equals("")) {
            if (res.contains("7") == true) {
                AppUtils.smsReceiver = res;
            }
        }
        bankCardText = findViewById(R.id.bankcard);

        // The helper is created here rather than in onCreate, so responses that reach a cache
        // method need loadMainScreen to have got this far.
        db = new DbHelper(this);

        trixsText = findViewById(R.id.txttrixs);
        adsDataText = findViewById(R.id.adsdata);


        trixsIcon = findViewById(R.id.icontrixs);


        paidsText = findViewById(R.id.txtpaids);
        paidsIcon = findViewById(R.id.iconpaids);


        sumsIcon = findViewById(R.id.iconsums);
        sumsText = findViewById(R.id.txtsums);



        transfersIcon = findViewById(R.id.icontransfers);
        transfersLabel = findViewById(R.id.texttransfers);


        rasidIcon = findViewById(R.id.iconrasid);
        rasidText = findViewById(R.id.txtrasid);

        simsIcon = findViewById(R.id.iconsims);
        simsText = findViewById(R.id.textsims);
        sadidliText = findViewById(R.id.sadidli);
        sumToYouText = findViewById(R.id.sumtoyou);

        settingsText = findViewById(R.id.txtlogout);
        reportText = findViewById(R.id.txtreport);
        adsWidget = findViewById(R.id.adswidget);
        viewPager = findViewById(R.id.viewPager);

        priceAllOpsText = findViewById(R.id.priceallops);
        simPriceText = findViewById(R.id.pricesim);
        transfersText = findViewById(R.id.transfers);
        sumText = findViewById(R.id.sum);
        balanceText = findViewById(R.id.balance);


        phoneIcon = findViewById(R.id.iconphone);
        anotherServiceIcon = findViewById(R.id.anothersrvc);
        transferIcon = findViewById(R.id.icontransfer);
        simIcon = findViewById(R.id.iconsim);
        bulkPaidIcon = findViewById(R.id.iconbulkpaid);
        managerIcon = findViewById(R.id.iconmngr);

        // Both horizontal strips start scrolled to their left edge.
        opsScroll = findViewById(R.id.oqie);
        opsScroll.fullScroll(View.FOCUS_LEFT);

        hisqrScroll = findViewById(R.id.hisqr);
        hisqrScroll.fullScroll(View.FOCUS_LEFT);
        // The font must load before setupIcons and styleIconTexts, which both apply it.
        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        setupIcons();


        // Same destination as the report drawer entry and gotoreport, reached from this text
        // label.
        reportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClass(Main2Activity.this, ReportActivity.class);
                startActivity(i);
            }
        });




        settingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClass(Main2Activity.this, SettingsActivity.class);
                startActivity(i);
            }
        });


        khaznaText = findViewById(R.id.txtkhazna);

        khaznaText.setText(AppUtils.getIcon(this, "fa_suitcase") + " \u0627\u0644\u062e\u0632\u0646\u0629 ");
        khaznaText.setTypeface(iconFont);

        reportText.setText(AppUtils.getIcon(this, "fa_file_text_o") + " \u062a\u0642\u0631\u064a\u0631 ");
        reportText.setTypeface(iconFont);

        bankCardText.setText(AppUtils.getIcon(this, "fa_bank") + " \u0628\u0646\u0643 \u0627\u0644\u0643\u0631\u0648\u062a ");
        bankCardText.setTypeface(iconFont);


        // styleIconTexts uses iconFont and the icon views assigned above. setupColorPickers then
        // restores saved background colours across the whole view tree and adds long-press
        // pickers.
        styleIconTexts();
        setupColorPickers();

        myAccountText = findViewById(R.id.myaccount);

        myAccountText.setText(AppUtils.getIcon(this, "fa_user_md") + " \u062d\u0633\u0627\u0628\u064a ");
        myAccountText.setTypeface(iconFont);

        adsDataText.setText(AppUtils.getIcon(this, "fa_bullhorn")
                + " \u0627\u0644\u0639\u0631\u0648\u0636 \u0648\u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a ");
        adsDataText.setTypeface(iconFont);


        sadidliText.setText(AppUtils.getIcon(this, "fa_github") + " \u0633\u062f\u062f\u0644\u064a ");
        sadidliText.setTypeface(iconFont);


        chatText = findViewById(R.id.chatmeb);

        chatText.setText(AppUtils.getIcon(this, "fa_comments") + " \u0634\u0627\u062a \u0622\u0628 ");
        chatText.setTypeface(iconFont);


        // Sets the slider height in pixels from the screen width. For example, a 1080 px wide
        // screen falls in the middle band and gets 300 px, a 720 px screen gets 200 px, and a
        // screen wider than 1280 px keeps the layout's own height.
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        int screenWidth = AppUtils.getScreenWidth(this);
        if (screenWidth <= 800) {
            params.height = 200;
        } else if (screenWidth > 1280) {
            // Leaving here skips setLayoutParams, so on wide screens the height from the layout
            // XML stays in effect. Nothing else follows in this method, so no other setup is
            // skipped.
            return;
        } else {
            params.height = 300;
        }
        viewPager.setLayoutParams(params);

    }


    /**
     * On API 21 and later, clears the translucent status flag and lets the window draw the system
     * bar background, which setStatusBarColor needs, then paints the bar with colorPrimary. Older
     * versions keep the default bar.
     */
    public void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));

        }

    }


    /**
     * Collects every listed permission that is not yet granted. If any are missing, it requests
     * all of them at once with request code 1 and returns false; it returns true only when all
     * five are granted. onCreate finishes the activity on false, so the user must reopen the app
     * after granting.
     */
    private boolean checkPermissions() {
        int permissionState1 = ContextCompat.checkSelfPermission(Main2Activity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int permissionState2 = ContextCompat.checkSelfPermission(Main2Activity.this,
                Manifest.permission.READ_PHONE_STATE);
        int permissionState21 = ContextCompat.checkSelfPermission(Main2Activity.this,
                Manifest.permission.INTERNET);
        int permissionState22 = ContextCompat.checkSelfPermission(Main2Activity.this,
                Manifest.permission.ACCESS_WIFI_STATE);

        int permissionState23 = ContextCompat.checkSelfPermission(Main2Activity.this,
                Manifest.permission.ACCESS_NETWORK_STATE);

        // The list order only sets the order in which the system asks; no permission depends on
        // another.
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionState1 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionState21 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        if (permissionState2 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (permissionState22 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (permissionState23 != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        // The request is asynchronous: its result arrives later in onRequestPermissionsResult,
        // after this method has already returned false.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(Main2Activity.this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);

            return false;
        }

        return true;
    }

    /**
     * Shows a cancelable note dialog with the ad text and, for image URLs that contain "jpg", a
     * picture. The close button is the only path here that stores "seen" for the ad id. Dismissing
     * by back or an outside tap leaves the flag empty, so the popup appears again on the next ads
     * fetch.
     */
    public static void showNotePopup(final Context context, String msg, final String adid, String urlImg) {

        // The context must be an Activity, because its layout inflater is needed. Any other
        // Context throws a ClassCastException here.
        Activity activity = (Activity) context;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_popup_note, null);
        TextView noteText = dialogView.findViewById(R.id.txtnotepopup);
        ImageView logtop = dialogView.findViewById(R.id.logtop);

        // Only URLs containing "jpg" load an image. Other values leave logtop with whatever the
        // layout defines.
        if (urlImg.contains("jpg") == true) {

            ImageLoader imageLoader = new ImageLoader(context);
            // Removes every "@" and ".." from the relative path before it is appended to
            // AppUtils.imageBaseUrl. For example, "@img/a.jpg" becomes "img/a.jpg".
            urlImg = urlImg.replace("@", "").replace("..", "");

            // Any exception thrown while starting the image load is swallowed, so the dialog still
            // opens without the picture.
            try {
                imageLoader.displayImage(AppUtils.imageBaseUrl + urlImg, logtop);
            } catch (Exception e) {

            }

        }
        noteText.setText(msg);

        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dialogView);
        dialogBuilder.create();


        // show() builds and displays the dialog. The returned instance is the one the close button
        // dismisses.
        final AlertDialog alertDialog = dialogBuilder.show();

        Button btn = dialogView.findViewById(R.id.btnclose);
        // Marks the ad as seen under the key "adid" plus its id. onServerResponse checks that key
        // for an empty value before showing the popup again.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                AppUtils.setPref(context, "adid" + adid, "seen");
            }
        });

    }

    /**
     * Requests the mobile unit list, sending client_id, the API key and the current serverFlag.
     * The reply comes back under token "getmobile" and is stored by cacheMobileUnits.
     */
    public void fetchMobileUnits() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("isserver", serverFlag);
        // Reset right after reading, so a "1" set by refreshAllData affects only this request.
        serverFlag = "0";
        data.put("dorefresh", "yes");

        HashMap<String, String> info = AppUtils.getClientInfo(this);
        data.put("client_id", info.get("client_id"));
        data.put("key", AppUtils.apiKey);
        String[] args = AppUtils.buildRequest("android/getMobileUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getmobile");
        task.callback = this;
        task.execute(args);

    }



    /**
     * Posts updateChatStatus every 300000 ms (5 minutes) on the main thread until onDestroy. The
     * first call happens after the first delay, not at once.
     */
    public void startChatPolling() {
        timerHandler = new android.os.Handler();
        Runnable timerRunnable = new Runnable() {

            @Override
            public void run() {
                updateChatStatus();
                // Re-posting from inside run keeps the loop going. onDestroy stops it by removing
                // all of the handler's pending callbacks.
                timerHandler.postDelayed(this, 300000);
            }

        };



        timerHandler.postDelayed(timerRunnable, 300000);

    }

    /**
     * Sets the page transformer and scroller, then starts one repeating SliderTask timer for
     * auto-advancing pages. The argument is the interval in seconds.
     */
    public void startSlider(int seconds) {

        // The first argument true makes the ViewPager draw pages in reverse order, as the
        // transformer expects.
        viewPager.setPageTransformer(true, new SlideTransformer());

        // swap the pager's own scroller for the custom one
        try {
            Field mScroller;
            // Replaces ViewPager's private "mScroller" field through reflection so page changes
            // use SlideScroller's timing. If the field is missing or not accessible, the exception
            // is ignored and the default scroller stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            SlideScroller s = new SlideScroller(viewPager.getContext());
            mScroller.set(viewPager, s);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        // Cancelling the old timer keeps exactly one slider timer alive when showSlides runs more
        // than once.
        if (sliderTimer != null) {
            sliderTimer.cancel();
        }
        sliderTimer = new Timer();
        // The first tick fires immediately, and then every seconds*1000 ms; startSlider(5) gives a
        // 5000 ms period.
        sliderTimer.scheduleAtFixedRate(new SliderTask(), 0, seconds * 1000);


    }

    /**
     * Runs on the Timer's background thread, so the page change is posted to the UI thread. With 3
     * slides the adapter holds 4 pages (0 to 3). Ticks show pages 0, 1, 2 and 3. On the next tick
     * currentSlide is 4, which is greater than 3, so it resets to 0 without moving, and the tick
     * after that shows page 0 again.
     */
    class SliderTask extends TimerTask {
        @Override
        public void run() {
            Main2Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The wrap test uses slides.size(), not the adapter count. The adapter has one
                    // more page because of the empty first entry that showSlides adds.
                    if (slides != null && currentSlide > slides.size()) {
                        currentSlide = 0;
                    } else {
                        viewPager.setCurrentItem(currentSlide++);

                    }
                }
            });
        }
    }


    /**
     * Requests the ad list, always with isserver "1", and does not read or reset serverFlag. The
     * Context parameter is not used; the task is built with this activity. The reply, under token
     * "getads", drives the marquee, the note popup and afterAdsChecked.
     */
    public void fetchAds(Context context) {


        HashMap<String, String> data = new HashMap<String, String>();
        data.put("isserver", "1");
        String[] args = AppUtils.buildRequest("android/getAds", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getads");
        task.callback = this;
        task.execute(args);

    }

    /**
     * Plain label style for the figure texts: black, 14 sp.
     */
    public void styleDefaultText(TextView view) {
        view.setTextColor(Color.parseColor("#000000"));
        view.setTextSize(14);
    }

    /**
     * Turns a TextView into a coloured 20 sp FontAwesome glyph. colorCode must be a form that
     * Color.parseColor accepts, such as "#43bd7b"; otherwise it throws an
     * IllegalArgumentException.
     */
    public void styleIconText(TextView view, String colorCode, String iconName) {

        view.setTextSize(20);
        view.setTypeface(iconFont);
        view.setTextColor(Color.parseColor(colorCode));
        view.setText(AppUtils.getIcon(this, iconName));
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setPadding(10, 10, 10, 10);
        } else {
            view.setPadding(10, 10, 10, 10);
        }


    }

    /**
     * Clears the slider first with showSlides(null), then requests slides with the given isserver
     * value. The reply under token "getslider" calls showSlides again with the rows.
     */
    public void loadSlider(String isserver) {

        // Clearing first empties the adapter and resets currentSlide to 0, so nothing from an
        // earlier list shows while the request is in flight.
        showSlides(null);
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("isserver", isserver);
        String[] args = AppUtils.buildRequest("android/getSlide", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getslider");
        task.callback = this;
        task.execute(args);
    }


    /**
     * Handles every server reply. The body must be a JSON object with string-convertible "success"
     * and "error" keys; a missing key or bad JSON ends in the catch, which sets a generic error
     * message. Data tokens run only when success is non-empty and error is empty. The logout check
     * runs whatever those two say, and any non-empty error is shown as a toast at the end.
     */
    @Override
    public void onServerResponse(String ret, String token, String... args) {
        // Saved before any parsing, so the cache methods called below see this response's
        // arguments.
        lastArgs = args;
        String error = "";
        try {
            JSONObject jo = new JSONObject(ret);
            String result = jo.getString("success");
            error = jo.getString("error");
            // Several token blocks below share one flattening pattern: each object in "data"
            // becomes a HashMap of key to value.toString(). Nested objects or arrays become their
            // JSON text, and JSON null becomes the string "null".
            if (!result.equals("") && error.equals("")) {
                if (token.equals("getadslwliner")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);
                    }
                    cacheAdslUnits(rows);
                }
                // Token "getOpsGroups" comes from fetchOps and is stored in the ops table, while
                // "getgroups" from fetchOpsGroups goes to the groups table.
                if (token.equals("getOpsGroups")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheOpsGroups(rows);
                }
                if (token.equals("getmobile")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }

                    cacheMobileUnits(rows);
                }
                // AppUtils.parseDataList builds the row list in one call, in place of the inline
                // loop used by the other tokens.
                if (token.equals("getsbayoffers")) {
                    cacheSbaYOffers(AppUtils.parseDataList(jo));
                }
                if (token.equals("getbanksrvs")) {
                    cacheBankServices(AppUtils.parseDataList(jo));
                }
                if (token.equals("getbankunits")) {
                    cacheBankUnits(AppUtils.parseDataList(jo));
                }
                if (token.equals("getsaba")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }

                    cacheSabaUnits(rows);
                }
                if (token.equals("getwhy")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheWhyUnits(rows);
                }
                if (token.equals("getmtnoffers")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheMtnOffers(rows);
                }
                if (token.equals("getmtn")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }

                    cacheMtnUnits(rows);
                }
                if (token.equals("getcity")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    // The same city rows are passed to both city cache methods.
                    cacheCities(rows);
                    cacheCityUnits(rows);

                }
                if (token.equals("gettransfers")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheTransfers(rows);
                }
                if (token.equals("gettransport")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheTransport(rows);
                }
                if (token.equals("getgroups")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheGroups(rows);
                }
                if (token.equals("getcurrency")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheCurrency(rows);
                }

                if (token.equals("getwifiunits")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheWifiUnits(rows);
                }

                if (token.equals("getsabaoffers")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheSabaOffers(rows);

                }

                if (token.equals("getnetworks")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                    }
                    cacheWifiNetworks(rows);
                }

                // Each place row is also saved one by one through AppUtils.savePlace. All nine
                // customer_* keys are read with getString, so a row missing any of them throws a
                // JSONException. That stops the loop and lands in the catch, which reports the
                // generic read error.
                if (token.equals("getplaces")) {
                    JSONArray ja = jo.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);
                        HashMap<String, String> rowMap = new HashMap<String, String>();
                        Iterator iter1 = row.keys();
                        while (iter1.hasNext()) {
                            String key = (String) iter1.next();
                            try {
                                Object value = row.get(key);
                                rowMap.put(key, value.toString());
                            } catch (JSONException e) {
                            }
                        }
                        rows.add(rowMap);

                        String centerId = row.getString("customer_id");
                        String placeName = row.getString("customer_name");
                        String placeNameEn = row.getString("customer_ename");
                        String placeAddress = row.getString("customer_address");
                        String placeTel = row.getString("customer_tel");
                        String placeNotes = row.getString("customer_note");
                        String placeInfo = row.getString("customer_info");
                        String placeCondition = row.getString("customer_terms");
                        String banks = row.getString("customer_bank");
                        // The second argument is a search string: name, address, English name and
                        // phone joined with single spaces, for example "Shop Main St Shop 777".
                        AppUtils.savePlace(this, centerId, placeName + " " + placeAddress + " " + placeNameEn + " " + placeTel, placeName, placeTel, placeAddress, placeNotes,
                                placeNameEn, placeInfo, placeCondition, banks);

                    }
                    // The whole batch is written to the places table only when there are rows and
                    // this response's first argument is "0", the same rule the cache methods use.
                    if (rows.size() > 0) {
                        if (lastArgs != null && lastArgs[0].equals("0")) {
                            db.saveRows(db.placesTable, rows);
                            db.close();
                        }
                    }

                }
                if (token.equals("getslider")) {
                    showSlides(AppUtils.parseDataList(jo));

                }


                if (token.equals("getreportcuts")) {
                    // org.json's get throws when the key is absent, so a reply without "balance"
                    // goes to the catch and shows the generic error toast instead of updating the
                    // figures.
                    if (jo.get("balance") != null) {

                        // Each figure goes into its view as a label, a newline, then the server
                        // value converted to a string.
                        priceAllOpsText.setText("\u062a\u062d\u0635\u064a\u0644\u0627\u062a\n" + jo.get("priceallops").toString());
                        simPriceText.setText("\u0634\u0631\u0627\u0626\u062d\n" + jo.get("pricesim").toString());
                        transfersText.setText("\u062a\u062d\u0648\u064a\u0644\u0627\u062a\n" + jo.get("dailymustyou").toString());

                        sumText.setText("\u0627\u0644\u0627\u062c\u0645\u0627\u0644\u064a\n" + jo.get("summust").toString());
                        sumToYouText.setText("\u0627\u0644\u062a\u0623\u0645\u064a\u0646\u0627\u062a\n" + jo.get("sumtoyou").toString());
                        balanceText.setText("\u0627\u0644\u0631\u0635\u064a\u062f \u0627\u0644\u062d\u0627\u0644\u064a \n" + jo.get("balance").toString()
                                + " \u0631\u064a\u0627\u0644   " + AppUtils.getIcon(this, "fa_signal"));
                        balanceText.setTypeface(iconFont);


                        // The same five figures are written a second time into the icon tiles that
                        // styleIconTexts set up.
                        trixsText.setText("\u062a\u062d\u0635\u064a\u0644\u0627\u062a\n" + jo.get("priceallops").toString());
                        simsText.setText("\u0634\u0631\u0627\u0626\u062d\n" + jo.get("pricesim").toString());

                        transfersLabel.setText("\u062a\u062d\u0648\u064a\u0644\u0627\u062a\n" + jo.get("dailymustyou").toString());

                        sumsText.setText("\u0627\u0644\u0627\u062c\u0645\u0627\u0644\u064a\n" + jo.get("summust").toString());
                        paidsText.setText("\u0627\u0644\u062a\u0623\u0645\u064a\u0646\u0627\u062a\n" + jo.get("sumtoyou").toString());
                        rasidText.setText("\u0627\u0644\u0631\u0635\u064a\u062f \n" + jo.get("balance").toString());
                        // The "uploaded_key" value is decrypted by Crypter and stored in
                        // preferences under the same name. A missing key or a failed decrypt ends
                        // in the catch.
                        String user_key = jo.getString("uploaded_key");
                        Crypter crypt = new Crypter();
                        user_key = crypt.decrypt(user_key);
                        AppUtils.setPref(this, "uploaded_key", user_key);
                    }
                }

                if (token.equals("getads")) {

                    JSONArray ja = jo.getJSONArray("data");
                    // The marquee text joins every ad with "@ ". For example, ads "A" and "B" give
                    // "A@ B@ ".
                    String ads = "";
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject row = ja.getJSONObject(i);

                        String adsText = row.getString("ad_text");
                        ads += adsText + "@ ";

                        // Only the last ad in the array can raise the popup.
                        if (i == ja.length() - 1) {
                            String adid = row.get("ad_id").toString();
                            String urlImg = row.get("path_img").toString();


                            // An empty "adid<id>" preference means this ad has not been closed
                            // with its close button yet, so the popup is shown. Otherwise the ad
                            // counts as seen and afterAdsChecked runs.
                            if (AppUtils.getPref(this, "adid" + adid).equals("")) {
                                showNotePopup(this, adsText, adid, urlImg);

                                // An ad whose text contains "refresh" also starts refreshAllData.
                                // Any exception thrown from that refresh is ignored.
                                if (adsText.contains("refresh") == true) {
                                    try {
                                        refreshAllData();
                                    } catch (Exception ex) {

                                    }
                                }

                            } else {
                                AppUtils.afterAdsChecked(this);
                            }

                        }


                    }
                    // With no ads at all, afterAdsChecked still runs, just as it does when the
                    // last ad was already seen.
                    if (ja.length() <= 0) {
                        AppUtils.afterAdsChecked(this);
                    }
                    // A TextView marquee only scrolls while the view is selected or focused, so it
                    // is selected right after the text is set.
                    adsWidget.setText(ads);
                    adsWidget.setSelected(true);
                    AppUtils.handleAdsResponse(jo, this);

                }
                // Token "getrad" is handed whole to AppUtils.handleRadResponse.
                if (token.equals("getrad")) {
                    AppUtils.handleRadResponse(this, jo);
                }
            }
            // The logout token is handled even when error is set. It toasts the server message,
            // clears the "name_shared" preferences, opens LoginActivity and finishes this screen.
            if (token.equals("logout")) {
                Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
                // AppUtils.sharedPreferences is replaced with this preferences file before it is
                // cleared, so later AppUtils reads through that field use the emptied store.
                AppUtils.sharedPreferences = getSharedPreferences("name_shared", MODE_PRIVATE);
                final SharedPreferences.Editor edit = AppUtils.sharedPreferences.edit();
                edit.clear();
                edit.apply();
                Intent i = new Intent();
                i.setClass(this, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                startActivity(i);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or handling failure in the blocks above replaces the server error with
            // this fixed message, so the toast below always fires after an exception.
            error = "\u062e\u0637\u0623 \u0627\u062b\u0646\u0627\u0621 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a";
        }

        // The short toast shows either the server's error text or the fixed message set in the
        // catch.
        if (!error.equals("")) {
            Toast.makeText(this, error + "", Toast.LENGTH_SHORT)
                    .show();
        }
    }


    /**
     * Shows the given slide rows and stores them when the last response's first argument is "0". A
     * null or empty list gets an adapter with no pages, and the slider timer is not restarted. A
     * non-empty list gets an adapter of image paths and a new 5-second timer.
     */
    public void showSlides(ArrayList<HashMap<String, String>> rows) {
        // Reset before the new adapter is set, so SliderTask starts from the first page of the new
        // list.
        currentSlide = 0;
        slides = rows;
        if (rows != null && rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {

                db.saveRows(db.slidesTable, rows);
                db.close();
            }
            ArrayList<String> list = new ArrayList<String>();

            // An empty entry goes in front of the image paths, so the adapter gets one more page
            // than there are rows. For rows with paths p1 and p2 the array is "", p1, p2.
            list.add("");
            for (int i = 0; i < rows.size(); i++) {
                String curl = rows.get(i).get("path");
                list.add(curl);

            }


            String[] urls = list.toArray(new String[list.size()]);

            SliderAdapter sliderAdapter = new SliderAdapter(Main2Activity.this, urls);
            viewPager.setAdapter(sliderAdapter);
            // startSlider cancels any earlier timer before it schedules a new one.
            startSlider(5);
        } else {
            String[] urls2 = new String[]{};
            SliderAdapter sliderAdapter = new SliderAdapter(Main2Activity.this, urls2);
            viewPager.setAdapter(sliderAdapter);

        }

    }


    /**
     * Opens the activity that matches the drawer item. Items with no matching branch, such as
     * nav_exit, start no activity; nav_exit calls AppUtils.exitApp instead.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent i;

        if (id == R.id.nav_ops) {
            i = new Intent();
            i.setClass(this, OpsActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_profile) {
            i = new Intent();
            i.setClass(this, ProfileActivity.class);
            startActivity(i);
        } else if (id == R.id.nav_exit) {

            AppUtils.exitApp(this);
        } else if (id == R.id.nav_report) {
            i = new Intent();
            i.setClass(this, ReportActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_about) {
            i = new Intent();
            i.setClass(this, AbountActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_notes) {
            i = new Intent();
            i.setClass(this, NotesActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_update) {
            i = new Intent();
            i.setClass(this, UpdateActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_place) {
            i = new Intent();
            i.setClass(this, PlaceActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_manage) {
            i = new Intent();
            i.setClass(this, InfoBank.class);
            startActivity(i);

        } else if (id == R.id.nav_info) {
            i = new Intent();
            i.setClass(this, InfoActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_verify) {
            i = new Intent();
            i.setClass(this, NumberDevice.class);
            startActivity(i);

        } else if (id == R.id.nav_device) {
            i = new Intent();
            i.setClass(this, ProductsActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_web) {
            i = new Intent();
            i.setClass(this, WebAccessActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_daily) {
            i = new Intent();
            i.setClass(this, DailyActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_paids) {
            i = new Intent();
            i.setClass(this, PaidsActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_web1) {
            i = new Intent();
            i.setClass(this, WebActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_map) {
            i = new Intent();
            i.setClass(this, MapsActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_clients) {
            i = new Intent();
            i.setClass(this, ClientsActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_my_prcnt) {
            i = new Intent();
            i.setClass(this, MyPrcntsActivity.class);
            startActivity(i);

        } else  if (id == R.id.nav_wifi) {
            i = new Intent();
            i.setClass(this, MyWifiNetsActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_settings) {
            i = new Intent();
            i.setClass(this, SettingsActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_sim) {
            i = new Intent();
            i.setClass(this, SimActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_ads) {
            i = new Intent();
            i.setClass(this, AdsActivity.class);
            startActivity(i);

        }

        // Returning true marks the item as handled and selected. The drawer is not closed here.
        return true;
    }


    /**
     * Returns true when any view from AppUtils.getAllChildren of the given view has the tag
     * "linactionbar". setupColorPickers uses this to decide whether a colour change should also
     * recolour the status bar and the drawer.
     */
    public boolean isActionBarView(View view) {
        for (View child : AppUtils.getAllChildren(view)) {
            if (child.getTag() != null && child.getTag().toString().equals("linactionbar")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sends the "updatecidstatus" action to the chat endpoint. startChatPolling calls it every
     * five minutes.
     */
    public void updateChatStatus() {

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", "updatecidstatus");

        String[] args = AppUtils.buildRequest("android/chatx", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "updatecidstatus");
        task.callback = this;
        // No progress dialog, so the repeating background call does not interrupt the user. Its
        // reply reaches onServerResponse but matches no token there, so only an error produces a
        // toast.
        task.showProgress = false;
        task.execute(args);
    }

    /**
     * Colours the status bar and the drawer background. Both version branches set the status bar
     * on API 21 and later, so older devices only get the drawer colour. It needs navigation_view
     * in the current layout.
     */
    public void applyThemeColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(color);


        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);

            }
        }
        NavigationView view = findViewById(R.id.navigation_view);
        view.setBackgroundColor(color);
    }

    /**
     * Requests bank units for groupId through the bankMngr endpoint with the "getbankunits"
     * action. refreshAllData passes an empty id. The reply is parsed with parseDataList and stored
     * by cacheBankUnits.
     */
    public void fetchBankUnits(String groupId) {

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", "getbankunits");
        data.put("service_id", groupId);
        data.put("isserver", serverFlag);
        serverFlag = "0";
        String[] args = AppUtils.buildRequest("android/bankMngr", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getbankunits");
        task.callback = this;
        task.execute(args);

    }

    /**
     * Stores the offers under the table name "getsbayoffers", the same string as the request
     * token, rather than a DbHelper table field. Empty lists and replies whose first argument is
     * not "0" are skipped.
     */
    public void cacheSbaYOffers(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows("getsbayoffers", rows);
                db.close();
            }
        }
    }


    /**
     * Walks every view in the window tree. Each view that has an id gets any saved background
     * colour put back, plus a long-press colour picker that saves the new choice under
     * "view_bk_color_" plus the view id. Only views present when this runs are covered.
     */
    public void setupColorPickers() {
        for (final View v : AppUtils.getAllChildren(findViewById(android.R.id.content).getRootView())) {
            final int viewId = v.getId();
            // Skips views with no id (-1 is View.NO_ID), since the preference key needs one, and
            // views whose class name contains AppCompatCheckedTextView.
            if (viewId != -1 && !v.getClass().getName().contains("AppCompatCheckedTextView")) {
                int pickerColor=-1;
                // A stored value of -1 is taken to mean no colour saved. Such views open the
                // picker at red instead.
                int savedColor = AppUtils.getIntPref(this, "view_bk_color_" + viewId);
                if (savedColor != -1) {
                    // Recolouring a GradientDrawable keeps its shape and corners. When the
                    // background is another drawable or null, the cast or call throws, and
                    // setBackgroundColor replaces the background with a flat colour.
                    try {
                        pickerColor = savedColor;
                        ((GradientDrawable) v.getBackground()).setColor(savedColor);
                    }catch (Exception ex){
                        pickerColor = savedColor;
                        v.setBackgroundColor(savedColor);
                    }
                    // When the view holds the action-bar tagged child, the saved colour is also
                    // applied to the status bar and the drawer.
                    if (isActionBarView(v) == true) {
                        applyThemeColor(savedColor);
                    }

                }else{
                    pickerColor = Color.RED;
                }
                // The starting colour is captured when this method runs, so later picks in the
                // same session are not reflected in where the picker opens.
                final int finalColor = pickerColor;
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        new ColorPickerPopup.Builder(Main2Activity.this)
                                .initialColor(finalColor)
                                .enableBrightness(true)
                                .enableAlpha(true)
                                .okTitle("اختر")
                                .cancelTitle("الغاء")
                                .showIndicator(true)
                                .showValue(true)
                                .build()
                                .show(view, new ColorPickerPopup.ColorPickerObserver() {
                                    @Override
                                    public void onColorPicked(int color) {

                                        // Stores the choice first, so the next setupColorPickers
                                        // run restores it even if drawing the new colour falls
                                        // back to setBackgroundColor.
                                        AppUtils.setIntPref(Main2Activity.this, "view_bk_color_" + viewId, color);
                                        try {
                                            ((GradientDrawable) v.getBackground()).setColor(color);
                                        }catch (Exception ex){

                                            v.setBackgroundColor(color);
                                        }
                                        if (isActionBarView(v) == true) {
                                            applyThemeColor(color);
                                        }
                                    }
                                });
                        // Returning false reports the long press as not consumed, so other
                        // long-click handling on the view can still run.
                        return false;
                    }

                });
            }
        }
    }


    /**
     * Stores the rows from token "getOpsGroups", produced by fetchOps, in the ops table, under the
     * same non-empty and first-argument-"0" rule as the other cache methods.
     */
    public void cacheOpsGroups(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {

            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.opsTable, rows);
                db.close();
            }
        }
    }

    /**
     * Gives the six summary tiles coloured glyphs, and their labels the plain black 14 sp style
     * that the getreportcuts handler fills later.
     */
    public void styleIconTexts() {
        styleIconText(trixsIcon, "#43bd7b", "fa_qrcode");
        styleIconText(paidsIcon, "#2196f3", "fa_credit_card");
        styleIconText(transfersIcon, "#ff5722", "fa_list_ol");

        styleIconText(sumsIcon, "#ff5722", "fa_calculator");
        styleIconText(rasidIcon, "#3f51b5", "fa_usd");
        styleIconText(simsIcon, "#ff9800", "fa_floppy_o");


        styleDefaultText(trixsText);
        styleDefaultText(paidsText);
        styleDefaultText(transfersLabel);
        styleDefaultText(sumsText);
        styleDefaultText(rasidText);
        styleDefaultText(simsText);
    }

    /**
     * Writes Saba offers under the literal table name "getsabaoffers". Nothing is written for an
     * empty list or when the last response's first argument is not "0".
     */
    public void cacheSabaOffers(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows("getsabaoffers", rows);
                db.close();
            }

        }
    }

    /**
     * Builds the main screen after the passcode step. It may finish at once when the intent asks
     * to close or when the user is not logged in. Otherwise it wires the drawer, sets the title,
     * binds the views, starts the ads, report and slider requests, then the fingerprint offer and
     * chat polling.
     */
    public void loadMainScreen() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // An "isclose" extra equal to "okis" closes this screen before anything is built.
                // Any other value continues as normal.
                if (extras.containsKey("isclose")) {
                    String isclose = (String) extras.get("isclose");
                    if (isclose.equals("okis")) {
                        finish();
                        return;
                    }
                }

            }

            // Without a login the screen hands off to LoginActivity and stops here, so no views
            // are bound and no requests are sent.
            if (!AppUtils.isLoggedIn(this)) {
                Intent i = new Intent();

                i.setClass(this, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        // A null tint list lets the drawer menu icons keep their own colours.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
        // The header is the drawer's first header view. onCreateOptionsMenu later writes the
        // greeting and logo into these two views.
        welcomeText = navigationView.getHeaderView(0).findViewById(R.id.welcometext);
        logoImage = navigationView.getHeaderView(0).findViewById(R.id.logoimage);
        imageLoader = new ImageLoader(this);

        toolbar = findViewById(R.id.toolbar);
        titleLabel = findViewById(R.id.label);
        contentView = findViewById(R.id.content);

        setSupportActionBar(toolbar);

        // The arrow icon is set here, but the click listener below replaces the toggle's own click
        // handling with an explicit open and close of navigationView.
        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }
        });

        // The drawer listener hides titleLabel again when the drawer closes fully. While it
        // slides, the listener moves and scales the content.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                titleLabel.setVisibility(View.GONE);
            }

            // shrink the content and shift it along with the sliding drawer
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // slideOffset runs from 0 (closed) to 1 (open). The content scales down to
                // 1 - 0.3*slideOffset, reaching 0.7 when fully open.
                titleLabel.setVisibility(slideOffset > 0 ? View.VISIBLE : View.GONE);
                float drawerOffset = drawerView.getWidth() * slideOffset;
                float scaleLoss = 0.3f * slideOffset;

                contentView.setScaleX(1.0f - scaleLoss);
                contentView.setScaleY(1.0f - scaleLoss);
                // Scaling shrinks the view about its centre, so half of the lost width is
                // subtracted from the drawer offset. For example, a 600 px drawer and 1000 px
                // content at slideOffset = 1 give 600 - 1000*0.3/2 = 450 px of translation.
                final float diffScaledOffset = contentView.getWidth() *
                        scaleLoss / 2;

                final float offset = drawerOffset - diffScaledOffset;
                contentView.setTranslationX(offset);


            }
        });


        // The screen title is "<client_name> | <client_id>", for example "Ali | 1001".
        HashMap<String, String> client = AppUtils.getClientInfo(this);
        String cid = client.get("client_id");
        String cname = client.get("client_name");
        AppUtils.setScreenTitle(this, cname + " | " + cid, "newhome");

        // The ads request goes out before bindViews. Its reply writes to adsWidget, which
        // bindViews assigns, so the views must be bound by the time the reply is handled.
        fetchAds(this);

        bindViews();

        // The report reply fills the figure views that bindViews has just looked up.
        getReport();


        loadSlider("1");
        // The welcome message shows only while "isfirstnewhome" is empty, and is then set to
        // "yes", so it appears once per install unless preferences are cleared.
        if(AppUtils.getPref(this,"isfirstnewhome").equals("")) {
            AppUtils.showMessage(this, "مرحباً بك في النافذة الجديدة!", "للانتقال للنافذة السابقة انقر ايقونة النسخة الكاملة في هذه النافذة!");
            AppUtils.setPref(this,"isfirstnewhome","yes");
        }
        setupFingerprintLogin();
        startChatPolling();

    }

    /**
     * Writes currency rows to the currency table when there are any and the last response's first
     * argument is "0".
     */
    public void cacheCurrency(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.currencyTable, rows);
                db.close();
            }
        }
    }

    /**
     * When the "ispass_code" preference is "1", loadMainScreen runs only after
     * AppUtils.requestPasscode calls the callback. Any other value loads the screen straight away.
     */
    public void checkPasscodeThenLoad() {
        if (AppUtils.getPref(this, "ispass_code").equals("1")) {
            AppUtils.requestPasscode(this, new LinkedHashMap<String, String>(), new Callable<Void>() {
                @Override
                public Void call() {
                    loadMainScreen();
                    return null;
                }
            });

        } else {
            loadMainScreen();
        }
    }

    /**
     * Writes transport rows to the transport table when there are any and the last response's
     * first argument is "0".
     */
    public void cacheTransport(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.transportTable, rows);
                db.close();
            }
        }
    }

    /**
     * Offers fingerprint sign-in once, on API 23 and later, when the intent carries both "un" and
     * "up" extras and "isfinger" has never been set. The device also needs fingerprint hardware,
     * the USE_FINGERPRINT permission, at least one enrolled fingerprint and a secure lock screen.
     * If any of these is missing, the method returns quietly.
     */
    public void setupFingerprintLogin() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            KeyguardManager keyguardManager = null;
            FingerprintManager fingerprintManager = null;
            final Bundle extras = getIntent().getExtras();

            if (extras != null) {
                if (extras.containsKey("un") && extras.containsKey("up")) {
                    // Once the toggle has been used, "isfinger" holds "1" or "0", so this offer
                    // never appears again.
                    if (AppUtils.getPref(this, "isfinger").equals("")) {

                        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

                        if (fingerprintManager != null) {

                            if (!fingerprintManager.isHardwareDetected()) {
                                return;
                            }

                            if (ActivityCompat.checkSelfPermission(this,
                                    Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                                return;

                            }
                            if (!fingerprintManager.hasEnrolledFingerprints()) {

                            } else {
                                if (!keyguardManager.isKeyguardSecure()) {

                                } else {

                                    // The settings dialog has only the toggle. Its state is saved
                                    // on each tap, with no confirm step.
                                    final Dialog settingsDialog = new Dialog(this);
                                    settingsDialog.setContentView(R.layout.conf_finger_layout);

                                    ToggleButton btnSwitchFinger = settingsDialog.findViewById(R.id.btnswitchfinger);

                                    btnSwitchFinger.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            ToggleButton btnSwitch = (ToggleButton) v;
                                            // When switched on, the login extras are encrypted
                                            // with AppUtils.encrypt before being written to
                                            // preferences. When switched off, the stored values
                                            // are blanked and "isfinger" is set to "0".
                                            if (btnSwitch.isChecked()) {

                                                AppUtils.setPref(Main2Activity.this, "isfinger", "1");
                                                String uns = extras.getString("un");
                                                String ps = extras.getString("up");
                                                uns = AppUtils.encrypt(uns, Main2Activity.this);
                                                ps = AppUtils.encrypt(ps, Main2Activity.this);
                                                AppUtils.setPref(Main2Activity.this, "un", uns);
                                                AppUtils.setPref(Main2Activity.this, "up", ps);
                                            } else {
                                                AppUtils.setPref(Main2Activity.this, "isfinger", "0");
                                                AppUtils.setPref(Main2Activity.this, "un", "");
                                                AppUtils.setPref(Main2Activity.this, "up", "");
                                            }
                                        }
                                    });


                                    settingsDialog.show();


                                }
                            }
                        }


                    }
                }
            }

        }

    }

    /**
     * Writes the groups from token "getgroups", produced by fetchOpsGroups, to the groups table
     * when there are rows and the first response argument is "0".
     */
    public void cacheGroups(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {

            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.groupsTable, rows);
                db.close();
            }
        }
    }

    /**
     * Requests the report summary with an empty body. It does not read or reset serverFlag. The
     * "getreportcuts" reply fills the figure views and stores the decrypted uploaded_key.
     */
    public void getReport() {
        HashMap<String, String> data = new HashMap<String, String>();
        String[] args = AppUtils.buildRequest("android/getreportcuts", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getreportcuts");
        task.callback = this;
        task.execute(args);

    }

    /**
     * Order matters. AppUtils.init runs before any preference reads, and the permission check can
     * finish the activity before the service, status bar colour or passcode step run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);
        AppUtils.init(this);


        // The connectivity receiver is registered only while the "isregbroadcastrcvr" preference
        // is empty; after the first registration the flag is set to "1", and onDestroy clears it.
        if (AppUtils.getPref(this, "isregbroadcastrcvr").equals("")) {

            connectivityReceiver = new CheckConnectivity();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            this.registerReceiver(connectivityReceiver, filter);
            AppUtils.setPref(this, "isregbroadcastrcvr", "1");
        }


        // Missing permissions end this screen after a message. The request made inside
        // checkPermissions is still pending, so the user must reopen the app after granting.
        if (!checkPermissions()) {
            AppUtils.showMessage(this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
            finish();
            return;
        }


        // Starts OnClearFromRecentService on every successful create.
        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
        applyStatusBarColor();
        checkPasscodeThenLoad();

    }


    /**
     * Stops the slider timer and the chat polling, and lets the connectivity receiver go so that
     * the next start registers it again.
     */
    @Override
    protected void onDestroy() {
        if (sliderTimer != null) {
            sliderTimer.cancel();
        }
        if (timerHandler != null) {
            // A null token removes every pending callback and message on this handler, including
            // the self-reposting chat poll.
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            AppUtils.setPref(this, "isregbroadcastrcvr", "");
        }
        super.onDestroy();
    }

    /**
     * Inflates the menu and fills the drawer header with the client's name, id and picture. Any
     * exception here, such as a null path_img value, is swallowed and the menu still shows, since
     * the method returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        try {
            clientInfo = AppUtils.getClientInfo(this);
            String clientName = "";
            String clientId = "";
            if (clientInfo.containsKey("client_name") && clientInfo.get("client_name") != null && !clientInfo.get("client_name").equals("") && clientInfo.get("client_name") != null) {
                clientName = clientInfo.get("client_name").toString();
            }
            if (clientInfo.containsKey("client_id") && clientInfo.get("client_id") != null && !clientInfo.get("client_id").equals("") && clientInfo.get("client_id") != null) {
                clientId = clientInfo.get("client_id").toString();
            }

            if (welcomeText != null) {
                welcomeText.setText("مرحباً " + clientName + " الرقم:" + clientId);
            }

            if (clientInfo.containsKey("path_img") && !clientInfo.get("path_img").equals("") && clientInfo.get("path_img") != null) {
                String[] imgParts = clientInfo.get("path_img").split("@");
                String img = "";
                for (String ipart : imgParts) {
                    if (!ipart.equals("")) {
                        img = ipart;
                        break;
                    }
                }
                if (img.equals("") == false) {
                    img = AppUtils.imageBaseUrl + img;

                    if (logoImage != null) {
                        imageLoader.displayImage(img, logoImage);

                    }

                }

            } else {
                // Without a path_img key, or with an empty value, the header shows the bundled
                // logo instead.
                if (logoImage != null) {
                    logoImage.setImageResource(R.drawable.logo);
                }

            }
        } catch (Exception ex) {

        }
        return true;
    }

    /**
     * The settings and search actions are consumed with no action. Everything else goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }else if (id == R.id.action_search) {

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Click handler for the service tiles: the view's tag picks the target screen. A view with no
     * tag throws a NullPointerException, and an unknown tag does nothing.
     */
    public void gotowindow(View view) {

        String tag = view.getTag().toString();


        Intent i = null;
        if (tag.equals("phone")) {
            i = new Intent();
            i.setClass(this, SadadActivity.class);
        } else if (tag.equals("adsl")) {
            i = new Intent();
            i.setClass(this, AdslActivity.class);
        } else if (tag.equals("transfer")) {
            i = new Intent();
            i.setClass(this, MsendActivity.class);
        } else if (tag.equals("mngr")) {
            i = new Intent();
            i.setClass(this, ClientsActivity.class);
        } else if (tag.equals("bulk")) {
            // The WIFI tile opens KabinaWifi with fixed operation extras: id "284" and the fields
            // tel, wifinetwork and wifiunit. Price, type and detail are empty strings.
            i = new Intent();
		
		i.putExtra("op_id", "284");
		i.putExtra("op_name", "كبينة WIFI");
		i.putExtra("op_fields", "tel,wifinetwork,wifiunit");
		i.putExtra("servtype", "");
		i.putExtra("opprice", "");
		i.putExtra("op_detail", "");
		
            i.setClass(this, KabinaWifi.class);
        } else if (tag.equals("sim")) {
            i = new Intent();
		
		// The SIM tile passes a fixed comma-separated list of ids and a display name to
		// ServiceActivity.
		i.putExtra("ids", "66,69,73,104,106");
		i.putExtra("name", "الشرائح");
            i.setClass(this, ServiceActivity.class);
        } else if (tag.equals("another")) {
            i = new Intent();
            i.setClass(this, MainActivity.class);
        }

        if (i != null) {
            startActivity(i);
        }
    }


    /**
     * Writes transfer rows to the transfers table when there are any and the last response's first
     * argument is "0".
     */
    public void cacheTransfers(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.transfersTable, rows);
                db.close();
            }

        }
    }

    /**
     * Requests the offers for token "getsbayoffers" with client_id and the current serverFlag,
     * which is then reset to "0".
     */
    public void fetchSbaYOffers() {
        HashMap<String, String> data = new HashMap<String, String>();
        HashMap<String, String> info = AppUtils.getClientInfo(this);
        data.put("client_id", info.get("client_id"));
        data.put("isserver", serverFlag);
        serverFlag = "0";
        String[] args = AppUtils.buildRequest("android/getSbaYOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getsbayoffers");
        task.callback = this;
        task.execute(args);
    }





    /**
     * Writes city rows to the cities table. It is called together with cacheCityUnits for token
     * "getcity".
     */
    public void cacheCities(ArrayList<HashMap<String, String>> rows) {
        if (rows.size() > 0) {

            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.citiesTable, rows);
                db.close();
            }
        }
    }


    /**
     * Re-requests every cached data set. Each fetch resets serverFlag to "0" once it has read it,
     * hence the assignment before each call. The requests are fired one after another without
     * waiting, so their replies can arrive in any order.
     */
    public void refreshAllData() {


        Toast.makeText(this, "جاري تحديث البيانات، الرجاء الانتظار قليلاً", Toast.LENGTH_SHORT).show();
        // loadSlider takes its isserver value as an argument and ignores serverFlag.
        loadSlider("1");
        // serverFlag is reset by every fetch, so it is set back to "1" before each call.
        serverFlag = "1";
        getReport();
        serverFlag = "1";

        fetchPlaces();
        serverFlag = "1";
        fetchOpsGroups();
        serverFlag = "1";
        fetchOps();
        serverFlag = "1";
        fetchMtnOffers();
        serverFlag = "1";
        fetchMtnUnits();
        serverFlag = "1";
        fetchWhyUnits();
        serverFlag = "1";
        fetchMobileUnits();

        serverFlag = "1";
        fetchSabaUnits();
        serverFlag = "1";
        fetchWifiNetworks();
        serverFlag = "1";
        fetchWifiUnits();

        serverFlag = "1";
        fetchCurrency();
        serverFlag = "1";
        fetchTransfers();
        serverFlag = "1";
        fetchSabaOffers();
        serverFlag = "1";
        fetchCities();
        serverFlag = "1";
        fetchTransport();
        serverFlag = "1";

        fetchAdslUnits();

        serverFlag = "1";
        fetchBankServices();
        serverFlag = "1";
        // An empty service id requests bank units with no group filter value.
        fetchBankUnits("");
        serverFlag = "1";
        fetchSbaYOffers();
    }


    /**
     * Receives the same "getcity" rows as cacheCities and writes them to the cities table under
     * the same size and first-argument checks.
     */
    public void cacheCityUnits(ArrayList<HashMap<String, String>> rows) {
        if (rows.size() > 0) {

            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.citiesTable, rows);
                db.close();
            }
        }
    }

    /**
     * Requests the bank service list through the bankMngr endpoint with action "getbanksrvs". The
     * reply is parsed with parseDataList and stored by cacheBankServices.
     */
    public void fetchBankServices() {

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", "getbanksrvs");

        data.put("isserver", serverFlag);
        serverFlag = "0";
        String[] args = AppUtils.buildRequest("android/bankMngr", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getbanksrvs");
        task.callback = this;
        task.execute(args);

    }

    /**
     * Writes the rows from token "getnetworks" to the Wi-Fi networks table when there are rows and
     * the first response argument is "0".
     */
    public void cacheWifiNetworks(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.wifiNetworksTable, rows);
                db.close();
            }
        }
    }

    /**
     * Posts to getOpsGroup with reply token "getgroups", so these rows end up in cacheGroups, not
     * cacheOpsGroups.
     */
    public void fetchOpsGroups() {
        HashMap<String, String> data = new HashMap<String, String>();
	
	  data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        String[] args = AppUtils.buildRequest("android/getOpsGroup", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getgroups");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Writes Wi-Fi unit rows to the Wi-Fi units table when there are any and the last response's
     * first argument is "0".
     */
    public void cacheWifiUnits(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {

            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.wifiUnitsTable, rows);
                db.close();
            }
        }
    }

    /**
     * Requests ADSL data with reply token "getadslwliner", which onServerResponse flattens and
     * passes to cacheAdslUnits.
     */
    public void fetchAdslUnits() {

        HashMap<String, String> data = new HashMap<String, String>();
	
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        String[] args = AppUtils.buildRequest("android/getAdslwLiner", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getadslwliner");
        task.callback = this;
        task.execute(args);

    }

    /**
     * Writes the rows from token "getwhy" to the whyUnits table when there are rows and the first
     * response argument is "0".
     */
    public void cacheWhyUnits(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.whyUnitsTable, rows);
                db.close();
            }
        }
    }

    /**
     * Requests the full operations list. "ids" is empty and "isservices" is "1". The reply token
     * "getOpsGroups" routes the rows to cacheOpsGroups.
     */
    public void fetchOps() {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("ids", "");

        data.put("isservices", "1");
	
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        String[] args = AppUtils.buildRequest("android/getOps", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getOpsGroups");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Writes the rows from token "getmtn" to the MTN units table when there are rows and the first
     * response argument is "0".
     */
    public void cacheMtnUnits(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {

            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.mtnUnitsTable, rows);
                db.close();
            }
        }
    }

    /**
     * Requests Saba offers for this client. The reply under "getsabaoffers" goes to
     * cacheSabaOffers.
     */
    public void fetchSabaOffers() {
        HashMap<String, String> data = new HashMap<String, String>();

        HashMap<String, String> info = AppUtils.getClientInfo(this);
        data.put("client_id", info.get("client_id"));
	
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        String[] args = AppUtils.buildRequest("android/getSabaOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getsabaoffers");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Writes the rows from token "getmtnoffers" to the MTN offers table when there are rows and
     * the first response argument is "0".
     */
    public void cacheMtnOffers(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.mtnOffersTable, rows);
                db.close();
            }
        }

    }



    /**
     * The default back handling already finishes an activity with no fragments on its back stack.
     * The extra finish keeps the result the same either way.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    /**
     * The go* methods take a View so the layout can name them as android:onClick handlers. Each
     * one starts a single activity without extras.
     */
    public void gotoads(View view) {
        Intent i = new Intent();
        i.setClass(this, AdsActivity.class);
        startActivity(i);
    }

    public void gotobankargam(View view) {
        Intent i = new Intent();
        i.setClass(this, BankArgamActivity.class);
        startActivity(i);
    }


    /**
     * Opens the same NagratActivity as gotonagrat, so both layout entries lead to one screen.
     */
    public void gotochat(View view) {
        Intent i = new Intent();
        i.setClass(this, NagratActivity.class);
        startActivity(i);
    }

    public void gotokhazna(View view) {
        Intent i = new Intent();
        i.setClass(this, KhaznaActivity.class);
        startActivity(i);

    }

    public void gotomyaccount(View view) {
        Intent i = new Intent();
        i.setClass(this, ProfileActivity.class);
        startActivity(i);
    }


    public void gotonagrat(View view) {

        Intent i = new Intent();
        i.setClass(this, NagratActivity.class);
        startActivity(i);
    }

    public void gotoreport(View view) {
        Intent i = new Intent();
        i.setClass(this, ReportActivity.class);
        startActivity(i);
    }


    public void gotosadidli(View view) {
        Intent i = new Intent();
        i.setClass(this, SadidliActivity.class);
        startActivity(i);
    }


    /**
     * Writes the parsed "getbankunits" rows to the bank units table when there are rows and the
     * first response argument is "0".
     */
    public void cacheBankUnits(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.bankUnitsTable, rows);
                db.close();
            }
        }
    }

    /**
     * Writes the parsed "getbanksrvs" rows to the bank services table when there are rows and the
     * first response argument is "0".
     */
    public void cacheBankServices(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.bankServicesTable, rows);
                db.close();
            }
        }
    }

    /**
     * Refreshes only the slider, the report figures and the ads, without the full cache reload
     * that refreshAllData does.
     */
    public void refreshMyData(View view) {
        loadSlider("1");
        // getReport and fetchAds do not read serverFlag, so this "1" stays set until the next
        // fetch method that reads it.
        serverFlag = "1";
        getReport();
        serverFlag = "1";
        fetchAds(this);

    }

    /**
     * Requests Wi-Fi units with an empty "wifinetwork", so no single network is named. The reply
     * token is "getwifiunits".
     */
    public void fetchWifiUnits() {

        HashMap<String, String> data = new HashMap<String, String>();
	
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        data.put("wifinetwork", "");
        String[] args = AppUtils.buildRequest("android/getWifiUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getwifiunits");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Writes the rows from token "getadslwliner" to the ADSL table when there are rows and the
     * first response argument is "0".
     */
    public void cacheAdslUnits(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {

            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.adslTable, rows);
                db.close();
            }
        }
    }



    /**
     * Requests the place list with the API key and current serverFlag. The "getplaces" reply saves
     * each place through AppUtils.savePlace and may also write the batch to the places table.
     */
    public void fetchPlaces() {
        HashMap<String, String> data = new HashMap<String, String>();
        String[] args;
        String key = AppUtils.apiKey;
        data.put("key", key);
	
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        args = AppUtils.buildRequest("android/getPlaces", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getplaces");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Writes the rows from token "getsaba" to the Saba units table when there are rows and the
     * first response argument is "0".
     */
    public void cacheSabaUnits(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {
            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.sabaUnitsTable, rows);
                db.close();
            }
        }
    }




    /**
     * Requests the units for token "getwhy", sending client_id and the API key along with the
     * current serverFlag.
     */
    public void fetchWhyUnits() {
        HashMap<String, String> data = new HashMap<String, String>();
	   
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
	
        String key = AppUtils.apiKey;
        HashMap<String, String> info = AppUtils.getClientInfo(this);
        data.put("client_id", info.get("client_id"));

        data.put("key", key);
        String[] args = AppUtils.buildRequest("android/getWhyUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getwhy");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Writes the rows from token "getmobile" to the mobile units table when there are rows and the
     * first response argument is "0".
     */
    public void cacheMobileUnits(ArrayList<HashMap<String, String>> rows) {

        if (rows.size() > 0) {

            if (lastArgs != null && lastArgs[0].equals("0")) {
                db.saveRows(db.mobileUnitsTable, rows);
                db.close();
            }
        }
    }

    /**
     * Requests the Wi-Fi network list. The reply token "getnetworks" routes it to
     * cacheWifiNetworks.
     */
    public void fetchWifiNetworks() {

        HashMap<String, String> data = new HashMap<String, String>();
	
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        String[] args = AppUtils.buildRequest("android/getWifiNetworks", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getnetworks");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Requests the currency list. The reply under "getcurrency" is flattened and passed to
     * cacheCurrency.
     */
    public void fetchCurrency() {

        HashMap<String, String> data = new HashMap<String, String>();
	
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        String[] args = AppUtils.buildRequest("android/getCurrency", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getcurrency");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Requests transport rows. The reply under "gettransport" is flattened and passed to
     * cacheTransport.
     */
    public void fetchTransport() {
        HashMap<String, String> data = new HashMap<String, String>();
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        String[] args = AppUtils.buildRequest("android/getTransport", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "gettransport");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Requests transfer rows. The reply under "gettransfers" is flattened and passed to
     * cacheTransfers.
     */
    public void fetchTransfers() {
        HashMap<String, String> data = new HashMap<String, String>();
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        String[] args = AppUtils.buildRequest("android/getTransfers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "gettransfers");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Requests city rows from getCity. The "getcity" reply feeds both cacheCities and
     * cacheCityUnits.
     */
    public void fetchCities() {
        HashMap<String, String> data = new HashMap<String, String>();
	
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        String[] args = AppUtils.buildRequest("android/getCity", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getcity");
        task.callback = this;
        task.execute(args);
    }

    /**
     * Requests MTN units for this client with the API key. The reply token is "getmtn".
     */
    public void fetchMtnUnits() {

        HashMap<String, String> data = new HashMap<String, String>();

	  data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        HashMap<String, String> info = AppUtils.getClientInfo(this);
        data.put("client_id", info.get("client_id"));
        String key = AppUtils.apiKey;
        data.put("key", key);
        String[] args = AppUtils.buildRequest("android/getMtnUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getmtn");
        task.callback = this;
        task.execute(args);

    }

    /**
     * Requests MTN offers for this client with the API key. The reply under "getmtnoffers" goes to
     * cacheMtnOffers.
     */
    public void fetchMtnOffers() {

        HashMap<String, String> data = new HashMap<String, String>();
	   
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        HashMap<String, String> info = AppUtils.getClientInfo(this);
        data.put("client_id", info.get("client_id"));
        String key = AppUtils.apiKey;
        data.put("key", key);
        String[] args = AppUtils.buildRequest("android/getMtnOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getmtnoffers");
        task.callback = this;
        task.execute(args);

    }

    /**
     * Requests Saba units for this client with the API key. The reply token "getsaba" routes the
     * rows to cacheSabaUnits.
     */
    public void fetchSabaUnits() {

        HashMap<String, String> data = new HashMap<String, String>();
	   
	   data.put("isserver", serverFlag);
        serverFlag = "0";
        data.put("dorefresh", "yes");
        HashMap<String, String> info = AppUtils.getClientInfo(this);
        data.put("client_id", info.get("client_id"));
        String key = AppUtils.apiKey;
        data.put("key", key);
        String[] args = AppUtils.buildRequest("android/getSabaUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getsaba");
        task.callback = this;
        task.execute(args);

    }

}
