/*
 * Keeps a small lstDB catalog of titles and database file names, created with one seeded row that
 * points at kvint_ma.db. onUpgrade does nothing, so a version change leaves the catalog as it is.
 */
package com.albedex.kvintma_ir;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DMMain extends SQLiteOpenHelper {

	public DMMain(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table lstDB " +
				"(_id integer primary key autoincrement, " +
				"title text, " +
				"dbname text)" );
		db.execSQL("insert into lstDB (title, dbname) values('Основная БД', 'kvint_ma.db')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
