/*
 * Runs on its own thread once the trMySync constructor has posted start(), so idtel and the server
 * address are set before run() reads them. It opens one jTDS connection, looks up this phone and
 * agent pair, closes the connection and posts the outcome to the screen's handler.
 */
package com.albedex.kvintma_ir;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Checks that this phone id is registered for agent taKod in regmakey. Reports one message with
 * what = 2 and "flag": 1 registered, 3 not registered, -1 on any error.
 */
class trCheckReg extends trMySync {

	protected String idtel;

	trCheckReg(Handler mainHandler, String tel, Context ctx) {
		super(mainHandler, ctx);
		idtel = tel;
	}

	/**
	 * The message goes through mHandler, so the receiving screen reads flag on its handler's
	 * thread rather than on this one.
	 */
	void SetStatus(int r) {
		Message msg = mHandler.obtainMessage();
		msg.what = 2;
		Bundle b = new Bundle();
		b.putInt("flag", r);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	public void run() {
		int res = -1;
		try {
			String conName = "jdbc:jtds:sqlserver://"+MainActivity.srvAdres+"/"+MainActivity.srvDB+"; instance=Kvint_MA";
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			Connection con = DriverManager.getConnection(conName, MainActivity.srvUser, MainActivity.srvPsw);
			try {
				PreparedStatement stat = con.prepareStatement("select * from regmakey where  idtel = ? and kman = ? ");
				stat.setString(1, idtel);
				stat.setInt(2, MainActivity.taKod);
				ResultSet rs = stat.executeQuery();
				// Any matching row counts as registered, and its columns are never read.
				if (rs.next())
					res = 1;
				else
					res = 3;
				rs.close();
				stat.close();
			} finally {
				// Closing in finally releases the connection when the query throws, and that
				// exception still reaches the outer catch, giving -1.
				con.close();
			}
		}
		catch (Exception e) {
			res = -1;
			Log.d("SyncDB", "Error check registration");
			e.printStackTrace();
		}
		// Exactly one status message is sent per run, after the connection has been closed.
		SetStatus(res);
	}

}
