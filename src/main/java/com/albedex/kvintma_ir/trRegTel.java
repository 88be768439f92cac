/*
 * Registers a phone identifier against the current agent code in the server's regmakey table on a
 * worker thread and reports one int to the handler under "flag". The result is 1 after inserting a
 * new row, 3 or 2 when a row already exists (depending on whether its idtel equals the given one),
 * or -1 when the connection or lookup fails first.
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

class trRegTel extends trMySync {

	protected String idtel;
	public int res;
	
	trRegTel(Handler mainHandler, String tel, Context ctx) {
        super(mainHandler, ctx);
        idtel = tel;
    	// Stays -1 unless the lookup or insert below gets far enough to set it, so failures report
    	// -1.
    	res = -1;
	}

	/**
	 * Passes the result code to the UI thread as the "flag" key of a message bundle.
	 */
	void SetStatus(int r) {
		Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("flag", r);
        msg.setData(b);
        mHandler.sendMessage(msg);
	}
	
	public void run() {
		Connection con;
		
		try {
			String conName = "jdbc:jtds:sqlserver://"+MainActivity.srvAdres+"/"+MainActivity.srvDB+"; instance=Kvint_MA";
			  Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			  con = DriverManager.getConnection(conName, MainActivity.srvUser, MainActivity.srvPsw);
			  PreparedStatement stat = null;
			  try {
				  stat = con.prepareStatement("select * from regmakey where  idtel = ? and kman = ? ");
				  stat.setString(1, idtel );
				  stat.setInt(2, MainActivity.taKod);
				  ResultSet rs = stat.executeQuery();
				  String idtel2 = "";
				  if (rs.next()) {
					  idtel2 = rs.getString("idtel");
					  if (idtel2.equals(idtel))
						  res = 3;
					  else
						  res = 2;
				  }
				  rs.close();
				  stat.close();
				  // An empty idtel2 means the lookup returned no row, so the phone is inserted as
				  // a new registration.
				  if (idtel2.equals("")) {
					  stat = con.prepareStatement("insert into regmakey (idtel, mname, kman) values(?,?,?)");
					  stat.setString(1, idtel);
					  stat.setString(2, MainActivity.taName);
					  stat.setInt(3, MainActivity.taKod);
					  stat.execute();
					  res = 1;
				  }
				  stat.close();
				  con.close();
			  }
			  catch (Exception e) {
				  if (stat != null)
					  stat.close();
				  Log.d("SyncDB", "Error update DB");
		          e.printStackTrace();		
			  }
			  con.close();
		}
		catch (Exception e) {
			Log.d("SyncDB", "Error open Main DB");
			e.printStackTrace();		
		}
        // Reached on both success and caught failure, so the handler gets exactly one result
        // message per run.
        SetStatus(res);
		
	}

}
