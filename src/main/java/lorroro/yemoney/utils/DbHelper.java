/*
 * Opens "yemoney.db" at version 1. onCreate makes one two-column table per name in listTables,
 * plus the place_search table keyed by id. saveRows replaces a list's whole contents in one
 * transaction, storing each row's map as JSON text beside its index. AppUtils.savePlace writes
 * place_search directly through placeSearchTable.
 */
package lorroro.yemoney.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The local copy of the server's lists. Each list has a table of its rows in server order, each
 * row kept as the JSON text of its map; places are also kept one a row with their search text.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * These are instance fields, so callers need a DbHelper to name the tables; only
     * placeSearchTable is static, for use by AppUtils.savePlace.
     */
    public final String placesTable = "places";
    public final String slidesTable = "slides";
    public final String opsTable = "ops";
    public final String groupsTable = "op_groups";
    public final String currencyTable = "currencies";
    public final String transfersTable = "transfers";
    public final String citiesTable = "cities";
    public final String transportTable = "transport";
    public final String wifiNetworksTable = "wifi_networks";
    public final String wifiUnitsTable = "wifi_units";
    public final String adslTable = "adsl_units";
    public final String whyUnitsTable = "why_units";
    public final String mtnUnitsTable = "mtn_units";
    public final String mtnOffersTable = "mtn_offers";
    public final String sabaUnitsTable = "saba_units";
    public final String mobileUnitsTable = "mobile_units";
    public final String bankUnitsTable = "bank_units";
    public final String bankServicesTable = "bank_services";
    public static final String placeSearchTable = "place_search";
    /**
     * Every name here gets a list table in onCreate, including the last two, which have no field
     * of their own. onCreate runs only when the database file is first made, so a name added here
     * reaches new databases only.
     */
    private final String[] listTables = {placesTable, slidesTable, opsTable, groupsTable,
            currencyTable, transfersTable, citiesTable, transportTable, wifiNetworksTable,
            wifiUnitsTable, adslTable, whyUnitsTable, mtnUnitsTable, mtnOffersTable, sabaUnitsTable,
            mobileUnitsTable, bankUnitsTable, bankServicesTable, "getsbayoffers", "getsabaoffers"};

    public DbHelper(Context context) {
        super(context, "yemoney.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : listTables) {
            // pos keeps the server's order, since SQLite returns rows in no set order without
            // ORDER BY; row holds the JSON text.
            db.execSQL("CREATE TABLE " + table + " (pos INTEGER, row TEXT)");
        }
        // Making id the primary key is what lets savePlace replace a place by its id.
        db.execSQL("CREATE TABLE " + placeSearchTable + " (id TEXT PRIMARY KEY, search TEXT, name TEXT,"
                + " tel TEXT, address TEXT, notes TEXT, name_en TEXT, info TEXT, terms TEXT, banks TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Replaces the rows of a list table with the given ones. */
    public void saveRows(String table, ArrayList<HashMap<String, String>> rows) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share one transaction, so a failure midway keeps the old rows
        // rather than leaving half a list.
        db.beginTransaction();
        try {
            db.delete(table, null, null);
            for (int i = 0; i < rows.size(); i++) {
                ContentValues values = new ContentValues();
                // For example, three rows are stored with pos 0, 1 and 2.
                values.put("pos", i);
                values.put("row", new JSONObject(rows.get(i)).toString());
                // A failed insert throws, which skips setTransactionSuccessful so that
                // endTransaction rolls everything back.
                db.insertOrThrow(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
