/*
 * Owns the accounting.db SQLite schema, version 1, and offers row operations on accounting_m keyed
 * by add_history_id. Callers pass in the SQLiteDatabase on every call, so opening, transactions
 * and closing stay with them. Rows read back become PurchaseRecord objects.
 */
package jp.co.brisarex.android.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AccountingDbHelper extends SQLiteOpenHelper {

    public AccountingDbHelper(Context aContext){
        super(aContext, "accounting.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String sql_cancel_m = "create table if not exists cancel_m(cancel_history_id text)";
        // No column is a primary key or unique, so several rows may share an add_history_id or
        // product_id. res_flg starts at '0' because insertPurchase never sets it.
        String sql_account_m = "create table if not exists accounting_m(add_history_id text, product_id text, purchase_time text, order_id text, res_flg text DEFAULT '0', signed_data text, signature text)";

        db.execSQL(sql_cancel_m);
        db.execSQL(sql_account_m);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oVer, int nVer) {

        // Any version change drops both tables and recreates them, so all stored purchase and
        // cancel rows are lost.
        String sql_cancel_m = "drop table if exists cancel_m";
        String sql_account_m = "drop table if exists accounting_m";

        db.execSQL(sql_cancel_m);
        db.execSQL(sql_account_m);

        onCreate(db);

    }

    public List loadPurchases(SQLiteDatabase db) {

        // Returns null, not an empty list, when the table has no rows, so callers must check for
        // null.
        List list = null;

        // Ordered by add_history_id as text, so "10" sorts before "9".
        Cursor cursor = db.query("accounting_m",
                new String[]{
                        "add_history_id",
                        "product_id",
                        "purchase_time",
                        "order_id",
                        "res_flg",
                        "signed_data",
                        "signature"
                },
                null, null, null, null, "add_history_id");
        if (cursor.getCount() != 0){
            list = new ArrayList();
            while(cursor.moveToNext()) {
                // Column indexes 0 to 6 follow the order of the projection array; a NULL column
                // gives a null field.
                PurchaseRecord pr = new PurchaseRecord(this);
                pr.setAddHistoryId(cursor.getString(0));
                pr.setProductId(cursor.getString(1));
                pr.setPurchaseTime(cursor.getString(2));
                pr.setOrderId(cursor.getString(3));
                pr.setResFlg(cursor.getString(4));
                pr.setSignedData(cursor.getString(5));
                pr.setSignature(cursor.getString(6));
                list.add(pr);
            }
        }

        cursor.close();

        return list;
    }

    public void deletePurchase(SQLiteDatabase db, String historyId) {
        // 指定した履歴IDの購入情報を削除
        String whereClause = "add_history_id = ?";
        // Removes every row with that id; String.valueOf turns a null id into the text "null".
        db.delete("accounting_m", whereClause, new String[]{String.valueOf(historyId)});
    }

    public void insertPurchase(SQLiteDatabase db,
                             String historyId,
                             String productId,
                             String purchaseTime,
                             String orderId,
                             String signedData,
                             String signature) {

        ContentValues values = new ContentValues();
        values.put("add_history_id", historyId);
        values.put("product_id", productId);
        values.put("purchase_time", purchaseTime);
        values.put("order_id", orderId);
        values.put("signed_data", signedData);
        values.put("signature", signature);
        // values always holds six columns, so the empty nullColumnHack never comes into play.
        db.insert("accounting_m", "", values);
    }

    public int updatePurchase(SQLiteDatabase db,
                             String historyId,
                             String productId,
                             String purchaseTime,
                             String orderId,
                             String signedData,
                             String signature) {

        ContentValues values = new ContentValues();
        values.put("product_id", productId);
        values.put("purchase_time", purchaseTime);
        values.put("order_id", orderId);
        values.put("signed_data", signedData);
        values.put("signature", signature);

        String whereClause = "add_history_id = ?";
        // Updates every row sharing historyId and returns how many changed, 0 when none matched;
        // add_history_id and res_flg keep their values.
        return db.update("accounting_m", values, whereClause, new String[]{String.valueOf(historyId)});
    }

    public int updateAddHistoryId(SQLiteDatabase db, String historyId, String productId) {

        ContentValues values = new ContentValues();
        values.put("add_history_id", historyId);
        String where = "product_id = ?";
        // Matches by product_id, so every row of that product gets the same add_history_id; the
        // number of changed rows is returned.
        return db.update("accounting_m", values, where, new String[]{String.valueOf(productId)});
    }
}
