/*
 * Keeps a SQLite table of bought product ids, each with a quantity, opened lazily through a nested
 * SQLiteOpenHelper that creates the table the first time the database is opened. Callers query
 * with contains and call close when done, which releases the helper's connection.
 */
package com.alrono.dictionary.wnfree;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of the items bought, one row an item.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE = "purchased";
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";
	private static final String PURCHASED_QUANTITY_COL = "quantity";

	private final DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	/**
	 * True when the item has been bought at least once.
	 */
	public boolean contains(String productId) {
		// Reads only the quantity of the row whose primary key equals productId, which is passed
		// as a bound argument rather than spliced into the SQL.
		Cursor cursor = mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE,
				new String[] { PURCHASED_QUANTITY_COL }, PURCHASED_PRODUCT_ID_COL + "=?",
				new String[] { productId }, null, null, null);
		try {
			// No row gives false, as does a quantity of zero or less; a quantity of 2 gives true.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			// Closing in finally frees the cursor even when reading the column throws.
			cursor.close();
		}
	}

	public void close() {
		mDatabaseHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The product id is the primary key, so one id has at most one row.
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE + "(" + PURCHASED_PRODUCT_ID_COL
					+ " TEXT PRIMARY KEY, " + PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
