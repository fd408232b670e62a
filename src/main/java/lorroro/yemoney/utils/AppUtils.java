/*
 * Static helpers shared by the screens. The preferences store "name_shared" holds the logged-in
 * client and settings, while buildRequest and afterAdsChecked set up ServerRequestTask calls. The
 * rest cover dialogs, views, the local place table, hashing, encryption and the passcode prompt. A
 * missing string preference reads as empty text and a missing int as -1, so empty text means unset
 * throughout.
 */
package lorroro.yemoney.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** Settings, the logged-in client, requests and small screen helpers shared by the screens. */
public class AppUtils {
    // The app's server; this machine's stand-in unless set otherwise.
    public static String baseUrl = "http://127.0.0.1:8080/";
    /**
     * Built once, from baseUrl's first value, when the class loads; assigning baseUrl later leaves
     * this unchanged.
     */
    public static String imageBaseUrl = baseUrl + "images/";
    public static String apiKey = "yemoney-android";
    public static String smsReceiver = "";
    /**
     * Set only by init. The helpers here open preferences from their own context each time rather
     * than reading this field.
     */
    public static SharedPreferences sharedPreferences;

    public static void init(Context context) {
        sharedPreferences = prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
    }

    public static String getPref(Context context, String key) {
        // An absent key reads as empty text, which isLoggedIn and the cached replies rely on.
        return prefs(context).getString(key, "");
    }

    public static void setPref(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getPref straight after already sees the value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntPref(Context context, String key) {
        // -1 marks an absent key, so a stored -1 cannot be told apart from none.
        return prefs(context).getInt(key, -1);
    }

    public static void setIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean isLoggedIn(Context context) {
        // Both client_id and token must be non-empty, as a successful login leaves them.
        return !getPref(context, "client_id").equals("") && !getPref(context, "token").equals("");
    }

    /** client_id, client_name, token and path_img, as login kept them. */
    public static HashMap<String, String> getClientInfo(Context context) {
        HashMap<String, String> info = new HashMap<>();
        // Absent keys come back as empty text, so ServerRequestTask sends both client fields even
        // before login.
        for (String key : new String[]{"client_id", "client_name", "token", "path_img"}) {
            info.put(key, getPref(context, key));
        }
        return info;
    }

    /** The URL and method that ServerRequestTask.execute takes. */
    public static String[] buildRequest(String path, String method) {
        // For example, buildRequest("android/login", "POST") gives the base URL with android/login
        // appended, plus "POST". The path should not start with a slash, since baseUrl already
        // ends with one.
        return new String[]{baseUrl + path, method};
    }

    /** The rows of the reply's "data", each a map of its values as text. */
    public static ArrayList<HashMap<String, String>> parseDataList(JSONObject jo) throws JSONException {
        // Throws when data is missing or is not an array. Each value is kept as its toString text,
        // so 5 becomes "5" and a JSON null becomes "null".
        JSONArray ja = jo.getJSONArray("data");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject row = ja.getJSONObject(i);
            HashMap<String, String> rowMap = new HashMap<>();
            Iterator<String> keys = row.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                rowMap.put(key, row.get(key).toString());
            }
            rows.add(rowMap);
        }
        return rows;
    }

    public static void showMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("موافق", null).show();
    }

    /** The icon font's character kept in the string resource of that name. */
    public static String getIcon(Context context, String name) {
        // getIdentifier returns 0 when no string has that name, and getString then throws.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Gives the default display's width in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /** The view and all its descendants. */
    public static List<View> getAllChildren(View view) {
        // Depth-first with each parent before its children; a group holding one text view gives
        // [group, text view].
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.addAll(getAllChildren(group.getChildAt(i)));
            }
        }
        return all;
    }

    public static void setScreenTitle(Activity activity, String title, String screen) {
        activity.setTitle(title);
        logScreen(activity, title, screen);
    }

    public static void logScreen(Context context, String title, String screen) {
        Log.i("screen", screen + ": " + title);
    }

    /** Keeps one place, found later by its search text. */
    public static void savePlace(Context context, String id, String search, String name, String tel,
                                 String address, String notes, String nameEn, String info,
                                 String terms, String banks) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("search", search);
        values.put("name", name);
        values.put("tel", tel);
        values.put("address", address);
        values.put("notes", notes);
        values.put("name_en", nameEn);
        values.put("info", info);
        values.put("terms", terms);
        values.put("banks", banks);
        DbHelper db = new DbHelper(context);
        // Because id is the primary key, saving an id already present overwrites that row instead
        // of failing.
        db.getWritableDatabase().insertWithOnConflict(DbHelper.placeSearchTable, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // The helper is closed after each save, so every call opens the database again.
        db.close();
    }

    /** Keeps a reply; ServerRequestTask hands it on when that request can't reach the server. */
    public static void saveCache(Context context, String token, String reply) {
        // The key is cache_ followed by the request token, the same key ServerRequestTask reads
        // when its request fails.
        setPref(context, "cache_" + token, reply);
    }

    public static void updateBalance(Context context, String balance, TextView view) {
        view.setText(balance);
        // Shows and stores the same value, so later screens start from it.
        setPref(context, "balance", balance);
    }

    public static String randomKey(int length) {
        // There are 62 characters, each drawn uniformly, so a length of 8 gives one of 62^8 keys.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < length; i++) {
            key.append(chars.charAt(random.nextInt(chars.length())));
        }
        return key.toString();
    }

    /** Lower-case hex of the text's SHA-256. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so each of the 32 digest bytes adds two characters and
                // the result is always 64 long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String text, Context context) {
        // Each call draws a fresh IV, so the same text encrypts differently every time.
        return new Crypter().encrypt(text);
    }

    public static void exitApp(Activity activity) {
        activity.finishAffinity();
    }

    /** Asks for the passcode kept in "pass_code"; only the right one runs onPassed. */
    public static void requestPasscode(final Activity activity, final LinkedHashMap<String, String> extras,
                                       final Callable<Void> onPassed) {
        final EditText input = new EditText(activity);
        // Digits only, masked as a password.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity).setTitle("رمز الدخول").setView(input).setCancelable(false)
                .setPositiveButton("دخول", (dialog, which) -> {
                    // The dialog can't be cancelled, and a wrong code re-opens it, so the prompt
                    // keeps returning until the stored code is typed. extras are only carried
                    // along.
                    if (input.getText().toString().equals(getPref(activity, "pass_code"))) {
                        try {
                            // An exception from onPassed is logged and not passed to the caller.
                            onPassed.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(activity, "رمز الدخول غير صحيح", Toast.LENGTH_SHORT).show();
                        requestPasscode(activity, extras, onPassed);
                    }
                }).show();
    }

    /** Keeps the settings that the ads reply carries. */
    public static void handleAdsResponse(JSONObject jo, Context context) {
        for (String key : new String[]{"sms_rcvr", "op_send_money"}) {
            // Only keys the reply carries are written, so a missing one leaves the earlier value
            // in place.
            if (jo.has(key)) {
                setPref(context, key, jo.optString(key));
            }
        }
    }

    /** Once the ads are dealt with, asks the server for its reply (notice) to this client. */
    public static void afterAdsChecked(Context context) {
        ServerRequestTask task = new ServerRequestTask(context, new HashMap<String, String>(), null, null, "getrad");
        // The context must also be a ResponseCallback, or the cast throws; its onServerResponse
        // then receives token "getrad".
        task.callback = (ResponseCallback) context;
        // Runs without a progress dialog.
        task.showProgress = false;
        task.execute(buildRequest("android/getRad", "POST"));
    }

    /** Shows the server's notice, if it has one. */
    public static void handleRadResponse(Context context, JSONObject jo) {
        // optString gives empty text when data is absent, and then nothing is shown.
        String notice = jo.optString("data");
        if (!notice.equals("")) {
            showMessage(context, "رسالة من الإدارة", notice);
        }
    }
}
