/*
 * Uploads local SQLite documents marked prov = 1 to the SQL Server database, then pushes pending
 * lst_ta dates and client coordinates, on a worker thread. Progress and errors go to the handler
 * as what = 1 messages whose bundle carries flag, Total, Comment, sync and error. Each uploaded
 * document is committed on its own and then marked prov = 2 locally, so a failure leaves earlier
 * documents sent and later ones pending for the next run. Server ids come from one block reserved
 * up front and are handed out one per processed document. The coordinate step runs even if the
 * document upload failed.
 */
package com.albedex.kvintma_ir;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

class trSendZak extends Thread {
    protected Handler mHandler; 	
	
	trSendZak(Handler mainHandler) {
		mHandler = mainHandler;
	}

	/**
	 * Progress message: flag 1 with the current position and document number; sync 1 means still
	 * running, and sync 0 with error 0 marks the end.
	 */
	void SetStatus(int total, String ncv, int sync, int error) {
		Message msg = mHandler.obtainMessage();
    	msg.what = 1;
        Bundle b = new Bundle();
        b.putInt("flag", 1);
        b.putInt("Total", total);
        b.putString("Comment", ncv);
        b.putInt("sync", sync);
        b.putInt("error", error);
        msg.setData(b);
        mHandler.sendMessage(msg);
	}
	
	public void run() {
		
    	SQLiteDatabase myDB;
    	Connection con = null;
    	myDB = MainActivity.db;
    	Cursor curzak = null;
    	boolean failed = false;
    	
		try {
		    // Ordering by flAcz lets parent documents uploaded earlier in this loop already hold
		    // the outKod that "T" rows look up below, provided their flAcz value sorts before "T".
		    curzak = myDB.rawQuery("select * from ordersag where prov = 1 order by flAcz",null);
		    String conName = "jdbc:jtds:sqlserver://"+MainActivity.srvAdres+"/"+MainActivity.srvDB+"; instance=Kvint_MA";
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			con = DriverManager.getConnection(conName, MainActivity.srvUser, MainActivity.srvPsw);
		
			PreparedStatement st = null;
			PreparedStatement stsod = null;
			int docNum = 0;
			try {
				try {
					if (curzak.getCount() > 0) {
						docNum = curzak.getCount(); 
					  	// First message uses flag 0 and announces the total document count before
					  	// any upload starts.
					  	Message msg = mHandler.obtainMessage();
			        	msg.what = 1;
			            Bundle b = new Bundle();
			            b.putInt("flag", 0);
			            b.putInt("Total", docNum);
			            b.putString("Comment", "");
			            b.putInt("sync", 1);
			            b.putInt("error", 0);
			            msg.setData(b);
			            mHandler.sendMessage(msg);
			            // Reserves docNum consecutive ids and returns the first in kod; for
			            // example 5 pending rows and kod 1000 give ids 1000 to 1004, one per
			            // processed document.
			            st = con.prepareStatement("exec sp_GetIDNRes @Tablename = 'RABFOLD', @nCnt = ?");
			            st.setInt(1, docNum);
			            ResultSet idnres = st.executeQuery();
			            if (idnres.next())
			            	docNum = idnres.getInt("kod");
			            else {
			            	idnres.close();
			            	throw new Exception("null ID from DB");
			            }
			            idnres.close();
			    		st.close();
			            st = con.prepareStatement("select * from varcst where name = 'defnds'");
			            ResultSet varcst = st.executeQuery();
			    		if (varcst.next())
			    			Double.parseDouble(varcst.getString("valpar"));
			    		varcst.close();
			    		st.close();
			            // Manual commit lets each document's header and its lines be committed
			            // together.
			            con.setAutoCommit(false);
			            st = con.prepareStatement("insert into ordersagi (kod, datadok, num, kodkl, man, dtexec, pnds, so, skid, dtcr, prim, kodopl, kad, coord_l, coord_w, sklad, typd, opl_dok, flnodok, flsert, flAkc, parKod, dsum) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? )");
			            
			            stsod = con.prepareStatement("insert into ordersodi (kod, kodtov, co, kol, skid) values (?,?,?,?,? )");
			            PreparedStatement stopl = con.prepareStatement("insert into opl_temp (kod, datadok, num, kodkl, kman, so, dtcr, prim, kad, coord_l, coord_w, kodnakl, typopl) values (?,?,?,?,?,?,?,?,?,?,?,?,? )");
			            
				    	while (curzak.moveToNext()) {
				            SetStatus(curzak.getPosition(), curzak.getString(curzak.getColumnIndex("num")), 1, 0);

				            int typd = curzak.getInt(curzak.getColumnIndex("typd"));
				            // Types 1, 3 and 4 go to ordersagi with line items; any other type is
				            // written as a payment row to opl_temp.
				            if ((typd == 1) || (typd == 3) || (typd == 4)) {
					    		st.setInt(1, docNum);
					    		st.setString(2, curzak.getString(curzak.getColumnIndex("datadok")));
				    			st.setString(3, curzak.getString(curzak.getColumnIndex("num")));
				    			st.setInt(4, curzak.getInt(curzak.getColumnIndex("kodkl")));
				    			st.setInt(5, MainActivity.taKod);
				    			st.setString(6, curzak.getString(curzak.getColumnIndex("dtexec")));
				    			st.setDouble(7, curzak.getDouble(curzak.getColumnIndex("pnds")));
				    			st.setDouble(8, curzak.getDouble(curzak.getColumnIndex("so")));
				    			st.setDouble(9, curzak.getDouble(curzak.getColumnIndex("skid")));
				    			st.setString(10, curzak.getString(curzak.getColumnIndex("dtcr")));
				    			st.setString(11, curzak.getString(curzak.getColumnIndex("prim")));
				    			st.setInt(12, curzak.getInt(curzak.getColumnIndex("kodopl")));
				    			st.setInt(13, curzak.getInt(curzak.getColumnIndex("kad")));
				    			// Local coord_x/coord_y map to server coord_l/coord_w here and in
				    			// the payment and coordinate updates.
				    			st.setDouble(14, curzak.getDouble(curzak.getColumnIndex("coord_x")));
				    			st.setDouble(15, curzak.getDouble(curzak.getColumnIndex("coord_y")));
				    			st.setInt(16, MainActivity.kodSklOt);
				    			st.setInt(17, curzak.getInt(curzak.getColumnIndex("typd")));

				    			st.setLong(18, curzak.getLong(curzak.getColumnIndex("opl_dok")));
				    			st.setString(19, curzak.getString(curzak.getColumnIndex("flnodok")));
				    			st.setString(20, curzak.getString(curzak.getColumnIndex("flsert")));
				    			st.setString(21, curzak.getString(curzak.getColumnIndex("flAcz")));
			    				int acceptKod = 0;
				    			// A "T" row needs its parent's server id; if the parent has no
				    			// outKod yet, the row is skipped, stays prov = 1 for a later run,
				    			// and docNum is not advanced.
				    			if (curzak.getString(curzak.getColumnIndex("flAcz")).equals("T")) {
				    				Cursor c1 = myDB.rawQuery("select * from ordersag where kod = " + Integer.toString(curzak.getInt(curzak.getColumnIndex("parKod"))),null);
				    				while (c1.moveToNext()) {
				    					acceptKod =  c1.getInt(c1.getColumnIndex("outKod"));
				    				}
				    				c1.close();
				    				if (acceptKod == 0)
				    					continue;
				    			}
				    			st.setInt(22, acceptKod);
				    			st.setDouble(23, curzak.getDouble(curzak.getColumnIndex("dsum")));
				    			st.execute();
				    			Cursor cursod = myDB.rawQuery("select * from ordersod where kod = " + curzak.getString(curzak.getColumnIndex("kod")),null);
				    			
				    			try {
					    			while (cursod.moveToNext()) {
					    				stsod.setInt(1, docNum);
					    				stsod.setInt(2, cursod.getInt(cursod.getColumnIndex("kodtov")));
					    				stsod.setDouble(3, cursod.getDouble(cursod.getColumnIndex("co")));
					    				stsod.setDouble(4, cursod.getDouble(cursod.getColumnIndex("kol")));
					    				// Every line gets the header's skid discount, not a
					    				// per-line value.
					    				stsod.setDouble(5, curzak.getDouble(curzak.getColumnIndex("skid")));
					    				stsod.execute();
					    			}
				    				// Committed before the local update so a row is marked sent
				    				// only once the server holds it.
				    				con.commit();
				    				// outKod records the server id so "T" documents that reference
				    				// this one can find it.
				    				myDB.execSQL("update ordersag set prov = 2, outKod = "+Integer.toString(docNum) + " where kod = " + curzak.getString(curzak.getColumnIndex("kod")));
				    			}
				    			finally {
				    				cursod.close();
				    			}
				            }
				            else {
							    stopl.setInt(1, docNum);
		    					stopl.setString(2, curzak.getString(curzak.getColumnIndex("datadok")));
		    					stopl.setString(3, curzak.getString(curzak.getColumnIndex("num")));
		    					stopl.setInt(4, curzak.getInt(curzak.getColumnIndex("kodkl")));
		    					stopl.setInt(5, MainActivity.taKod);
		    					stopl.setDouble(6, curzak.getDouble(curzak.getColumnIndex("so")));
		    					stopl.setString(7, curzak.getString(curzak.getColumnIndex("dtcr")));
		    					stopl.setString(8, curzak.getString(curzak.getColumnIndex("prim")));
		    					stopl.setInt(9, curzak.getInt(curzak.getColumnIndex("kad")));
				    			stopl.setDouble(10, curzak.getDouble(curzak.getColumnIndex("coord_x")));
				    			stopl.setDouble(11, curzak.getDouble(curzak.getColumnIndex("coord_y")));
		    					stopl.setLong(12, curzak.getLong(curzak.getColumnIndex("opl_dok")));
		    					stopl.setInt(13, curzak.getInt(curzak.getColumnIndex("kodopl")));
		    					stopl.execute();

		    					con.commit();
			    				myDB.execSQL("update ordersag set prov = 2 where kod = " + curzak.getString(curzak.getColumnIndex("kod")));
				            }
				            // Advances only for documents actually written; skipped "T" rows leave
				            // their reserved id unused.
				            docNum = docNum +1;
						}
			    	}
				}
				catch (Exception e) {
		             try {
		            	 // Discards the failed document's uncommitted rows; the rethrow hands off
		            	 // to the error-1 handler below.
		            	 con.rollback();
		             }
		             catch (Exception e1) {
		             }
		             throw e;
				}

				// discard anything left uncommitted before switching back to auto-commit
				try {
					con.rollback();
				}
				catch (Exception e1) {
				}
				if (st != null)
					st.close();
				con.setAutoCommit(true);
	    		
				// Copies each lst_ta date into rabfold.dt_ma under auto-commit, one row per
				// statement.
				st = con.prepareStatement("update rabfold set dt_ma = ? where kod = ? ");
	    		Cursor lstdoc = myDB.rawQuery("select * from lst_ta",null);
	    		try {
		    		while (lstdoc.moveToNext()) {
			    		st.setString(1, lstdoc.getString(lstdoc.getColumnIndex("dt")));
	        			st.setInt(2, lstdoc.getInt(lstdoc.getColumnIndex("kod")));
	        			st.execute();
	            	}
	        		// Runs only after every row succeeded, so a failure keeps all lst_ta rows for
	        		// retry.
	        		myDB.execSQL("delete from lst_ta");
	    		}
	    		finally {
	    			lstdoc.close();
	    		}
	   		}
	   		catch (Exception e) {
            	 // Error 1 covers document and lst_ta failures; execution then continues to the
            	 // coordinate upload.
            	 if (st != null)
            		 st.close();
         		Message msg = mHandler.obtainMessage();
        		msg.what = 1;
	            Bundle b = new Bundle();
	            b.putInt("Total", 0);
	            b.putInt("sync", 0);
	            b.putInt("error", 1);
	            msg.setData(b);
	            mHandler.sendMessage(msg);
	            failed = true;
				Log.d("SyncDB", "Error update DB");
		        e.printStackTrace();
	   		}
        	if (st != null)
       		 st.close();
        	if (stsod != null)
       		 stsod.close();
   		    curzak.close();
		    
            // Restored again because the error path above can skip the earlier reset.
            con.setAutoCommit(true);
			st = con.prepareStatement("update klt_adres set coord_l = ?, coord_w = ? where kod = ?");
			PreparedStatement klt = con.prepareStatement("update klient set coord_l = ?, coord_w = ? where kod = ?");
    		Cursor cclt = myDB.rawQuery("select * from coord_clt",null);
    		try {
	    		while (cclt.moveToNext()) {
	    			// A kad of 0 means the coordinate belongs to the client itself (klient by
	    			// kod); otherwise kad selects the delivery address row.
	    			if (cclt.getInt(cclt.getColumnIndex("kad")) == 0) {
		    			klt.setDouble(1, cclt.getDouble(cclt.getColumnIndex("coord_x")));
		    			klt.setDouble(2, cclt.getDouble(cclt.getColumnIndex("coord_y")));
		    			klt.setInt(3, cclt.getInt(cclt.getColumnIndex("kod")));
		    			klt.execute();
	    			}
	    			else {
		    			st.setDouble(1, cclt.getDouble(cclt.getColumnIndex("coord_x")));
		    			st.setDouble(2, cclt.getDouble(cclt.getColumnIndex("coord_y")));
		    			st.setInt(3, cclt.getInt(cclt.getColumnIndex("kad")));
		    			st.execute();
	    			}
            	}
	    		// Cleared only after all coordinate updates succeed, so partial failures resend
	    		// everything next time.
	    		myDB.execSQL("delete from coord_clt");
    		}
    		finally {
    			cclt.close();
    			if (st != null)
    				st.close();
    			if (klt != null)
    				klt.close();
    		}
    		if (con != null)
    			con.close();
		}
		catch (Exception e) {
		  	// Error 2 reports a failure outside the document step: opening the connection, the
		  	// coordinate upload or closing.
		  	Message msg = mHandler.obtainMessage();
        	msg.what = 1;
            Bundle b = new Bundle();
            b.putInt("sync", 0);
            b.putInt("error", 2);
            b.putInt("Total", 0);
            msg.setData(b);
            mHandler.sendMessage(msg);
            failed = true;
			Log.d("SyncDB", "Error open Main DB");
	        e.printStackTrace();		
	        if (curzak != null) curzak.close();
	        try {
	        	if (con != null) con.close();
	        } catch (Exception e1) {
	        }
		}
        // Sent last only after success: an error message above already ends the sync state.
        if (!failed)
            SetStatus(0, "Завершение", 0, 0);
	}

	
}
