/*
 * Opens one jTDS connection, loads the settings, then copies nine server tables one after another,
 * posting a progress message before each of the seven steps. Every copy commits on its own, so an
 * exception stops the remaining copies while the tables already copied keep their new rows. The
 * run ends with a single flSync 1 message.
 */
package com.albedex.kvintma_ir;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Downloads the reference data from the server into the local tables in 7 steps. Progress goes to
 * mHandler as what = 1 messages with flSync 0; the last message has flSync 1 and Error 0 (done),
 * 1 (no connection) or 2 (a step failed).
 */
class trSyncDB extends Thread {
	protected Handler mHandler;

	trSyncDB(Handler mainHandler) {
		mHandler = mainHandler;
	}

	/**
	 * Total carries the step number, 1 to 7, not a row count. The final report passes 7 even when
	 * a step failed.
	 */
	void SetStatus(int flSync, int total, String comment, int error) {
		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		Bundle b = new Bundle();
		b.putInt("flSync", flSync);
		b.putInt("Total", total);
		b.putString("Comment", comment);
		b.putInt("Error", error);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	public void run() {
		Connection con;
		try {
			// srvAdres is used as it stands. Unlike the trMySync threads, this class does not
			// choose between the inner and outer address.
			String conName = "jdbc:jtds:sqlserver://"+MainActivity.srvAdres+"/"+MainActivity.srvDB+"; instance=Kvint_MA";
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			con = DriverManager.getConnection(conName, MainActivity.srvUser, MainActivity.srvPsw);
		}
		catch (Exception e) {
			Log.d("SyncDB", "Error open Main DB");
			e.printStackTrace();
			// A failed connection reports Total 0 and returns before any local table is touched.
			SetStatus(1, 0, "", 1);
			return;
		}
		int error = 0;
		try {
			SetStatus(0, 1, "Настройки", 0);
			loadSettings(con);
			SetStatus(0, 2, "Группы товаров", 0);
			copyTable(con, "grouptov", "kod, gname, gname2");
			// LGCO is joined by group code in the product list's query, so it is refreshed
			// together with the groups.
			copyTable(con, "lgco", "kodgn, kodtg, nc");
			SetStatus(0, 3, "Товары", 0);
			copyTable(con, "tovar", "kod, tname, fasov, nds, co1, co2, co3, co4, co5, co6, co7, co8, co9, co10, co11, co12, "
					+ "grouptovar, id_scan, ost, zak, fds, flFocus");
			SetStatus(0, 4, "Фото товаров", 0);
			copyTable(con, "tovfoto", "kod, foto");
			SetStatus(0, 5, "Клиенты", 0);
			// The aliases rename server columns, and copyTable names the local columns by these
			// labels, so coord_l lands in coord_x.
			copyTable(con, "klient", "kod, kname, okpo, bank, mfo, scet, telefon, adres, svid, reg, dolg, gtn, flgoc, flfgc, "
					+ "dd1, dd2, dd3, dd4, dd5, dd6, dd7, ddog2, lizdata2, coord_l as coord_x, coord_w as coord_y, kat");
			copyTable(con, "klt_adres", "kod, klkod, ttadres, coord_l as coord_x, coord_w as coord_y");
			SetStatus(0, 6, "Долги", 0);
			copyTable(con, "kldolg", "kod, datadok, mname, num, typd, fp, so, sn, dpr, koddok, dtta, sparopl, adres, kad, sopl, svosv");
			SetStatus(0, 7, "Предпочтения и типы оплат", 0);
			// mastat supplies kolz and prv to the product list when it shows the client's
			// preferences.
			copyTable(con, "mastat", "kk, kad, kt, kolz, prv");
			copyTable(con, "spropl", "kod, name");
		}
		catch (Exception e) {
			Log.d("SyncDB", "Error update DB");
			e.printStackTrace();
			// The steps after the failing one are skipped, and the earlier tables stay replaced.
			error = 2;
		}
		try {
			// A failure while closing is ignored, so the final report is still sent.
			con.close();
		}
		catch (Exception e) {
		}
		SetStatus(1, 7, "", error);
	}

	/**
	 * minsumotgr and flvosv are kept in the local varcst and MainActivity; verma and httpma only
	 * in MainActivity, for checkVerMA.
	 */
	private void loadSettings(Connection con) throws Exception {
		// Only these four names are requested, and any of them missing on the server leaves its
		// current value untouched.
		PreparedStatement st = con.prepareStatement("select name, valpar from varcst where name in (?, ?, ?, ?)");
		st.setString(1, "minsumotgr");
		st.setString(2, "flvosv");
		st.setString(3, "verma");
		st.setString(4, "httpma");
		ResultSet rs = st.executeQuery();
		try {
			while (rs.next()) {
				String name = rs.getString("name");
				String val = rs.getString("valpar");
				// An unparsable value throws before writeSysIniStr, so nothing is stored, and run
				// reports the step as error 2.
				if (name.equals("minsumotgr")) {
					MainActivity.minSumOtgr = Double.parseDouble(val);
					DBMagent.sysDbKvint.writeSysIniStr(name, val);
				}
				if (name.equals("flvosv")) {
					// Integer.valueOf throws on a non-integer value in the same way, failing the
					// step before the value is saved.
					MainActivity.flVosv = Integer.valueOf(val);
					DBMagent.sysDbKvint.writeSysIniStr(name, val);
				}
				if (name.equals("verma")) MainActivity.verMA = val;
				if (name.equals("httpma")) MainActivity.httpMA = val;
			}
		} finally {
			rs.close();
			st.close();
		}
	}

	/**
	 * Replaces the local table with the server's rows in one local transaction, so a failure keeps
	 * the old rows. Local columns are named by the server query's labels.
	 */
	private void copyTable(Connection con, String table, String columns) throws Exception {
		SQLiteDatabase db = MainActivity.db;
		// The table and column lists are joined into the SQL text, and every call here passes
		// constant strings.
		PreparedStatement st = con.prepareStatement("select " + columns + " from " + table);
		ResultSet rs = st.executeQuery();
		// The transaction starts only after the server query has returned, so a failing server
		// query leaves the local table as it was.
		db.beginTransaction();
		try {
			// All local rows are deleted inside the transaction, and endTransaction without
			// setTransactionSuccessful restores them.
			db.delete(table, null, null);
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				ContentValues cv = new ContentValues();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String col = md.getColumnLabel(i);
					Object v = rs.getObject(i);
					// Integer, Long and Short are stored as long, and any other Number as double,
					// so a server decimal 12.50 is stored as 12.5. A Blob is read whole from
					// position 1, and anything else is stored as its toString text.
					if (v == null) cv.putNull(col);
					else if (v instanceof Integer || v instanceof Long || v instanceof Short) cv.put(col, ((Number) v).longValue());
					else if (v instanceof Number) cv.put(col, ((Number) v).doubleValue());
					else if (v instanceof byte[]) cv.put(col, (byte[]) v);
					else if (v instanceof Blob) cv.put(col, ((Blob) v).getBytes(1, (int) ((Blob) v).length()));
					else cv.put(col, v.toString());
				}
				// A constraint violation throws here, and the transaction then rolls back both the
				// inserted rows and the delete.
				db.insertOrThrow(table, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			// endTransaction commits only when setTransactionSuccessful was reached.
			db.endTransaction();
			rs.close();
			st.close();
		}
	}
}
