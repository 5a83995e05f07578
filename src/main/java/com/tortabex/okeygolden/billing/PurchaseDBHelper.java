/*
 * Keeps purchases in a local SQLite table keyed by order id, so they can be saved, found by state
 * and moved between states. insertPurchase writes all six fields of a Purchase, changeState
 * rewrites only the state column of the row with that purchase's order id, and getByState reads
 * the matching rows back into Purchase objects. Each of these three methods opens its own database
 * handle and closes it before returning. The table is created by onCreate the first time the
 * database is opened.
 */
package com.tortabex.okeygolden.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PurchaseDBHelper extends SQLiteOpenHelper {
    private static final String TAG = PurchaseDBHelper.class.getName();

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "purchases.db";
    private static final String PURCHASES_TABLE_NAME = "purchases";

    private static final String ORDER_ID = "order_id";
    private static final String SKU = "sku";
    private static final String TIME = "purchase_time";
    private static final String STATE = "state";
    private static final String JSON = "original_json";
    private static final String SIGNATURE = "signature";

    /**
     * Making order_id the primary key turns a second insert with the same order id into a
     * constraint error, which insertPurchase catches to switch to a replace.
     */
    private static final String PURCHASES_TABLE_CREATE =
            "CREATE TABLE " + PURCHASES_TABLE_NAME + " (" +
                    ORDER_ID + " TEXT PRIMARY KEY, " +
                    SKU + " TEXT, " +
                    TIME + " INTEGER, " +
                    STATE + " INTEGER, " +
                    JSON + " TEXT, " +
                    SIGNATURE + " TEXT" +
            ");";

    //Constructor
    public PurchaseDBHelper(Context context) {
        // Version 1 with a null cursor factory means the default cursor is used and onCreate runs
        // only when purchases.db does not yet exist.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * onCreate
     * <p>
     * Creates the purchases table.
     *
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PURCHASES_TABLE_CREATE);
    }

    /**
     * onUpgrade
     * <p>
     * Not implemented.
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * getByState
     * <p>
     * Gets a list of purchases by the state.
     *
     * @param state
     */
    public List<Purchase> getByState(Purchase.State state) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The state value is written straight into the SQL text, so the argument array passed to
        // rawQuery is empty.
        String selectQuery = "SELECT * FROM " + PURCHASES_TABLE_NAME
                + " WHERE " + STATE + " = " + state.getValue();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{});
        List<Purchase> purchases = new ArrayList<>();

        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and an empty list is returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

            Purchase purchase = new Purchase(
                    cursor.getString(cursor.getColumnIndex(ORDER_ID)),
                    cursor.getString(cursor.getColumnIndex(SKU)),
                    cursor.getLong(cursor.getColumnIndex(TIME)),
                    cursor.getInt(cursor.getColumnIndex(STATE)),
                    cursor.getString(cursor.getColumnIndex(JSON)),
                    cursor.getString(cursor.getColumnIndex(SIGNATURE))
            );
            purchases.add(purchase);
        }
        db.close();
        return purchases;
    }

    /**
     * insertPurchase
     * <p>
     * Insert a purchase, replacing an existing one with the same order id.
     *
     * @param purchase
     */
    public void insertPurchase(Purchase purchase){
    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues contentValues = new ContentValues();
    contentValues.put(ORDER_ID, purchase.getOrderId());
    contentValues.put(SKU, purchase.getSku());
    contentValues.put(TIME, purchase.getPurchaseTime());
    contentValues.put(STATE, purchase.getPurchaseState());
    contentValues.put(JSON, purchase.getOriginalJson());
    contentValues.put(SIGNATURE, purchase.getSignature());
    try{
        // insertOrThrow raises SQLiteConstraintException when the order id is already stored; the
        // catch then calls replace, which in SQLite deletes the clashing row and inserts this one.
        db.insertOrThrow(PURCHASES_TABLE_NAME, null, contentValues);
    } catch (SQLiteConstraintException e) {
        Log.d(TAG, "This purchases alread exists. Replace it.");
        db.replace(PURCHASES_TABLE_NAME, null, contentValues);
    }
    db.close();
    }

    /**
     * changeState
     * <p>
     * Change the state of a specific purchase.
     *
     * @param purchase
     * @param state
     */
    public void changeState(Purchase purchase, Purchase.State state) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues(1);
        contentValues.put(STATE, state.getValue());
        // The order id is bound as a parameter; if no row has it, nothing changes, and the
        // returned row count is not checked.
        db.update(PURCHASES_TABLE_NAME, contentValues, ORDER_ID + " = ?", new String[] {purchase.getOrderId()});
        db.close();
    }
}
