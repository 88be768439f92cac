/*
 * Shows the locally stored documents from ordersag as a list split over three tabs, and lets the
 * user create, edit, delete, purge and send them. The static typDoc is set by the current tab and
 * read by the static MyCurLoader when it queries; every change to the data ends in forceLoad on
 * loader 0, and the new cursor reaches ZakCursorAdapter through onLoadFinished. Row actions read
 * the adapter's cursor, so the click and context-menu handlers move it to the chosen row first.
 * Sending is a two-step chain through the handler hnd: a registration-check reply (what 2) starts
 * trSendZak, whose progress replies (what 1) drive a progress dialog.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ZakActivity extends Activity implements  LoaderManager.LoaderCallbacks<Cursor> {
	
	static int selZak = -1;

	/**
	 * Shared with the static loader, which has no other way to know the tab: 1 on the first tab, 2
	 * on the second, 3 on the third, where the query also includes type 4.
	 */
	static int typDoc = 1;	
	/**
	 * Taken from MainActivity.db in onCreate; the loader uses that static field directly rather
	 * than this one.
	 */
	SQLiteDatabase db;
	Button btnExit, btnExitO, btnExitV;
	ZakCursorAdapter sca;

	/**
	 * Reused for both phases of sending: the spinner made in RunSyncZak and the horizontal bar
	 * made in the what 2 branch, which replaces it.
	 */
	ProgressDialog progress = null;
	boolean checkReg = false;
	
	/**
	 * Two message kinds arrive here: what 2 carries the registration result in "flag", and what 1
	 * carries send progress in "Total", "sync", "error" and "Comment". Both branches use progress,
	 * so it must already exist, as RunSyncZak creates it.
	 */
	Handler hnd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int f = b.getInt("flag", 0);

			if (msg.what == 2) {
				progress.dismiss();

				// Flag 0 only closes the spinner with no dialog; -1, 2 and 3 each set a message
				// and icon, and any other value shows the dialog with a title and no message.
				if ((f != 1) & (f != 0)) {
					AlertDialog.Builder ad = new AlertDialog.Builder(ZakActivity.this);
					ad.setTitle("Проверка регистрации");
					ad.setIcon(R.drawable.help);

					if (f == -1) {
						ad.setMessage("Ошибка соеденения!");
						ad.setIcon(R.drawable.err);
					}

					if (f == 2) {
						ad.setMessage("У Вас нет лицензии на \"Мобильный агент\"");
						ad.setIcon(R.drawable.err);
					}

					if (f == 3) {
						ad.setMessage("Устройство не зарегестрировано!");
						ad.setIcon(R.drawable.help);
					}

					checkReg = false;
					ad.setPositiveButton("OK", null);
					ad.show();
				}

				// Flag 1 swaps the spinner for a bar whose maximum stays 0 until the first
				// progress message sets it, then starts trSendZak with this same handler, so its
				// replies come back to the what 1 branch.
				if (f == 1) {
					// Ready to synchronization
					checkReg = true;
					progress = new ProgressDialog(ZakActivity.this);
					progress.setTitle("Отправка заказов");
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progress.setMessage("Ожидание соеденения");
					progress.setMax(0);
					progress.setCancelable(false);
					progress.setMessage("Ожидание соеденения");
					progress.setProgress(0);
					progress.show();
					new trSendZak(hnd).start();
				}

			}
			
			if (msg.what == 1) {
				int n, t, e;
				String comment;
				t = b.getInt("Total", 0);
				n = b.getInt("sync", 0);
				e = b.getInt("error", 0);
				comment = b.getString("Comment");
				// A flag of 0 here means Total is the number of items to send, otherwise it is the
				// count reached; for example, Total 12 with flag 0 sets max 12, and a later Total
				// 5 with another flag shows 5 of 12.
				if (b.getInt("flag") == 0) {
					progress.setMax(t);
				} else {
					progress.setIndeterminate(false);
					progress.setProgress(t);
				}
				progress.setMessage(comment);
				// A sync value of 0 ends the run: the bar is closed, error 0 reports success, 1
				// and 2 report failures, and the list is reloaded so it shows the rows as they now
				// are in ordersag.
				if (n == 0) { 
					setProgressBarIndeterminateVisibility(false);
					progress.dismiss();
					AlertDialog.Builder ad = new AlertDialog.Builder(ZakActivity.this);
					ad.setTitle("Отправка заказов");
					ad.setIcon(R.drawable.err);
					if (e == 0)  {
						ad.setMessage("Отправка успешно завершена");
						ad.setIcon(R.drawable.ok);
					}
					if (e == 1) ad.setMessage("Ошибка подключения к БД");
					if (e == 2) ad.setMessage("Ошибка при синхронизации");
					ad.setPositiveButton("OK", null);
					ad.show();
					getLoaderManager().getLoader(0).forceLoad();
				}
			}
		}
	};
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zak);
        // The same handle is later read by MyCurLoader through MainActivity.db, so both must point
        // to the same open database.
        db = MainActivity.db;
        
        TabHost tabs=(TabHost)findViewById(R.id.tabDoc);
        tabs.setup();
        TabHost.TabSpec spec=null;
        
        // The tab tags "Zak", "Opl" and "Vosv" must match the strings compared in onTabChanged, or
        // typDoc will not follow the tab.
        spec=tabs.newTabSpec("Zak");
        spec.setIndicator("Заказы");
        spec.setContent(R.id.lnlZ);
        tabs.addTab(spec);
        
        spec=tabs.newTabSpec("Opl");
        spec.setIndicator("Оплаты");
        spec.setContent(R.id.lnlO);
        tabs.addTab(spec);
        
        spec=tabs.newTabSpec("Vosv");
        spec.setIndicator("Обмен");
        spec.setContent(R.id.lnlV);
        tabs.addTab(spec);

        // typDoc is static and keeps its value from an earlier instance, so it is reset to match
        // tab 0, which is selected next.
        typDoc = 1;
        tabs.setCurrentTab(0);
        
        ListView lbZak = (ListView)findViewById(R.id.lbZak);
        lbZak.setDividerHeight(2);
        // bindView fills both views itself, but SimpleCursorAdapter still looks these columns up
        // in every swapped cursor, so the query must keep returning datadok and num.
        String[] from = new String[] {"datadok", "num"};
        int[] to = new int[] { R.id.fZak1, R.id.fZak2 };
        
        // Starts with no cursor; the first result arrives in onLoadFinished once loader 0
        // finishes.
        sca=new ZakCursorAdapter(this, R.layout.lbzak_item, null, from, to, 0);
        lbZak.setAdapter(sca);
        // Id 0 is the only loader; every refresh in this class calls getLoader(0).forceLoad().
        getLoaderManager().initLoader(0, null, this);
        
        // Each tab has its own exit button, and all three simply close the activity.
        btnExit = (Button) findViewById(R.id.lbZakExitBtn);
        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

        btnExitO = (Button) findViewById(R.id.lbZakExitBtnO);
        btnExitO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

        btnExitV = (Button) findViewById(R.id.lbZakExitBtnV);
        btnExitV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

        // All three "new" buttons call newZakaz, so the document type comes from typDoc, that is,
        // from the visible tab.
        Button mybtn = (Button) findViewById(R.id.btnNewZak);
        mybtn.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
           	newZakaz();
           }
       });

        mybtn = (Button) findViewById(R.id.btnNewOpl);
        mybtn.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
           	newZakaz();
           }
       });
        
        mybtn = (Button) findViewById(R.id.btnNewV);
        mybtn.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
           	newZakaz();
           }
       });

        lbZak.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the adapter cursor is left on the last bound row, point it at the clicked one
				sca.getCursor().moveToPosition(position);
 			   	EditZakaz();
			}
		});
        
        // A long press opens the menu built in onCreateContextMenu, whose actions run in
        // onContextItemSelected.
        registerForContextMenu(lbZak);
        
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("Zak")) {
					typDoc = 1;
 			   	   }
 			   	   else if (tabId.equals("Opl")) {
 			   		typDoc = 2;
 			   	   }
				   else if (tabId.equals("Vosv")) {
					typDoc = 3;  
			   	   }
				   // The loader reads typDoc only when it runs, so it must be forced to reload
				   // after typDoc changes.
				   getLoaderManager().getLoader(0).forceLoad();
			}
		});
        
    }
    
    @Override
    protected void onDestroy() {
	    super.onDestroy();
    } 
    

   public void onCreateContextMenu( 
   	       ContextMenu menu, View v, 
   	       ContextMenu.ContextMenuInfo menuInfo) { 

   	   super.onCreateContextMenu(menu, v, menuInfo); 
    	// Item ids 1 to 6 are matched by number in onContextItemSelected, so ids and handlers must
    	// be changed together.
    	menu.add(0, 1, 0, "Новый документ");
    	menu.add(0, 2, 0, "Изменить документ");
    	menu.add(0, 3, 0, "Удалить документ");
    	menu.add(0, 4, 0, "Отправить в основную БД");
    	menu.add(0, 5, 0, "Статистика");
    	menu.add(0, 6, 0, "Очистить журнал");
   	} 
   
   
   @Override
   public boolean onContextItemSelected(MenuItem item) {
	   // point the adapter cursor at the long-pressed row
	   ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
	   // Before the first load the adapter has no cursor, so the move is skipped.
	   if (menuInfo instanceof AdapterView.AdapterContextMenuInfo && sca.getCursor() != null)
		   sca.getCursor().moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

	   if (item.getItemId() == 1) {
		   newZakaz();
		   return true;
	   }
	   else if (item.getItemId() == 2) {
	   	   EditZakaz();
	   	   return true;
	   }
	   else if (item.getItemId() == 3) {
		   delZakaz();
	   	   return true;
	   }
	   else if (item.getItemId() == 4) {
		   SyncZak();
	   	   return true;
	   }
	   else if (item.getItemId() == 5) {
		   ShowStat();
	   	   return true;
	   }
	   else if (item.getItemId() == 6) {
		   clearZakaz();
	   	   return true;
	   }
	   else {
		   // Any id outside 1 to 6 goes to the default handling.
		   return super.onContextItemSelected(item);	   
	   }
   }

    public void newZakaz() {
       // Creation is refused only when MainActivity.flAlwGPS is 1, onGPS is false and isGPS is
       // true; the dialog's button then opens the system location settings instead.
       if ((MainActivity.flAlwGPS == 1 & !MainActivity.onGPS & MainActivity.isGPS)) {
    	   AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Сообщение");
			ad.setIcon(R.drawable.err);
			ad.setMessage("Для выполнения операции должен быть обязательно включен GPS");
			ad.setCancelable(false);
			ad.setPositiveButton("Да", new DialogInterface.OnClickListener() 
			{ public void onClick(DialogInterface dialog, int which) {dialog.dismiss(); 
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
		        startActivity(intent);
			}});
			
			ad.show();    	    
       }
       else
    	   AddDok(typDoc);
   }

    /**
     * The new header row is inserted before any editor opens, and the editor receives only its
     * kod. On the exchange tab typDoc is 3, so a type 4 document is never created here.
     */
    public void AddDok(int typDok) {
        String curDate;
        int kod = DBMagent.sysDbKvint.getRegNum();
        // A kod of 0 from getRegNum stops creation with nothing inserted.
        if (kod == 0) return;
        
        ContentValues cv = new ContentValues();
        cv.put("kod", kod);
        cv.put("typd", typDok);
        // The number joins MainActivity.taKod and kod with an underscore, for example 7 and 153
        // give "7_153".
        cv.put("num", Integer.toString(MainActivity.taKod) + "_" + Integer.toString(kod));
        cv.put("prov", "0");
        curDate = (String) DateFormat.format("yyyy-MM-dd", new java.util.Date());
        cv.put("datadok", curDate);
        cv.put("dtexec", curDate);
        curDate = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date());
        cv.put("dtcr", curDate);
        cv.put("flnodok", "F");
        cv.put("flsert", "F");
        cv.put("kodopl", 0);
        cv.put("flAcz", "F");
        cv.put("parKod", 0);        
        // The value -20 marks an unset VAT rate: the query substitutes the same value for null,
        // and bindView shows a blank for any negative rate.
        cv.put("pnds", -20);
        db.insert("ordersag", null, cv);
        
		// The reload makes the new row appear in the list while its editor is still open.
		getLoaderManager().getLoader(0).forceLoad();
        
        Intent intent;
        // The editors receive their input through static fields set before the launch; request
        // code 0 makes onActivityResult reload the list on return.
        if (typDok == 1) {
          ZakDiaActivity.kodZak = kod;
          ZakDiaActivity.pnds = -20.0;
          ZakDiaActivity.isNew = true;
          intent = new Intent(ZakActivity.this, ZakDiaActivity.class);
          startActivityForResult(intent, 0);
        }
        else if (typDok == 2) {
         PKOActivity.kodZak = kod;
         PKOActivity.isNew = true;
         intent = new Intent(ZakActivity.this, PKOActivity.class);
         startActivityForResult(intent, 0);
       }
        else if  (typDok == 3 || typDok == 4) {
        	VosvActivity.kodZak = kod;
            VosvActivity.pnds = -20.0;
            VosvActivity.isNew = true;
            intent = new Intent(ZakActivity.this, VosvActivity.class);
            startActivityForResult(intent, 0);
          }
     }

     /**
      * Reads whatever row the adapter's cursor is on, so callers must move it first, as the click
      * listener and onContextItemSelected do.
      */
     public void EditZakaz() {
       Cursor cursor;

       cursor = sca.getCursor();
       
       int typd = cursor.getInt(cursor.getColumnIndex("typd"));

       if (typd == 1) {
           ZakDiaActivity.kodZak = cursor.getInt(cursor.getColumnIndex("kod"));
           ZakDiaActivity.isNew = false;
           ZakDiaActivity.pnds = cursor.getDouble(cursor.getColumnIndex("pnds")); 
           Intent intent = new Intent(ZakActivity.this, ZakDiaActivity.class);
           startActivityForResult(intent, 0);
        }
        else if (typd == 2) {
           PKOActivity.kodZak = cursor.getInt(cursor.getColumnIndex("kod"));
           PKOActivity.isNew = false;
           Intent intent = new Intent(ZakActivity.this, PKOActivity.class);
           startActivityForResult(intent, 0);
         }
        else if (typd == 3 || typd == 4) {
        	VosvActivity.kodZak = cursor.getInt(cursor.getColumnIndex("kod"));
            VosvActivity.isNew = false;
            VosvActivity.pnds = cursor.getDouble(cursor.getColumnIndex("pnds")); 
            Intent intent = new Intent(ZakActivity.this,VosvActivity.class);
            startActivityForResult(intent, 0);
         }
        }
     
     /**
      * Started without a request code, so returning from it does not reload the list.
      */
     public void ShowStat() {
         Intent intent = new Intent(ZakActivity.this, StatActivity.class);
         startActivity(intent);
      }
    
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every editor launch uses request code 0, so any return from an editor refreshes the list
        // whatever the result code.
        if (requestCode == 0) {
      	  getLoaderManager().getLoader(0).forceLoad();
        }
     }

     /**
      * Works on the row selected by onContextItemSelected; kname comes from a left outer join and
      * is null when no client row matches.
      */
     public void delZakaz() {
    	 AlertDialog.Builder ad = new AlertDialog.Builder(this);
         Cursor cursor;
         
         cursor = sca.getCursor();
         ad.setTitle("Удалить документ?");
         ad.setIcon(R.drawable.help);
         ad.setMessage("№ " + cursor.getString(cursor.getColumnIndex("num")) + "\n"
                       + cursor.getString(cursor.getColumnIndex("kname")));
         ad.setCancelable(false);
         ad.setPositiveButton("Да", new DialogInterface.OnClickListener() 
         											{ public void onClick(DialogInterface dialog, int which) {

         													// kod is read when the user confirms, from the
         													// adapter's current cursor.
         													Cursor cursor = sca.getCursor();
         													int kod = cursor.getInt(cursor.getColumnIndex("kod"));
         													
         												    // Lines in ordersod and their header in ordersag are
         												    // removed in one transaction, so either both go or
         												    // neither does.
         												    db.beginTransaction();
         												    try {
         												      db.delete("ordersod", " kod = " + Integer.toString(kod), null);
         												      db.delete("ordersag", " kod = " + Integer.toString(kod), null);
         												      db.setTransactionSuccessful();
         												    } finally {
         												      db.endTransaction();
         												    }

         													getLoaderManager().getLoader(0).forceLoad();

         													dialog.dismiss();}
         											} );
         
         ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() 
		 {public void onClick(DialogInterface dialog, int which) 
				   { dialog.dismiss(); } } );
         ad.show();
       }

     public void clearZakaz() {
    	 AlertDialog.Builder ad = new AlertDialog.Builder(this);
    	 ad.setTitle("Очистить журнал");
    	 ad.setMessage("Очистить до даты");
         final DatePicker myDP = new DatePicker(this);
         ad.setView(myDP);
         
         ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
            int day = myDP.getDayOfMonth();
            // DatePicker months start at 0, as Calendar's do, so the value passes straight
            // through; a month index of 2 is formatted as "03".
            int month = myDP.getMonth();
            int year = myDP.getYear();

            Calendar c = Calendar.getInstance();
            c.set(year, month, day, 0, 0);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String str = sdf.format(c.getTime());

            tranClrZak(str);
            
            dialog.dismiss();
         } });
         ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() 
		 {public void onClick(DialogInterface dialog, int which) 
				   { dialog.cancel(); } } );
	    
         ad.show();  	 
     }

	    
     /**
      * Deletes every document dated strictly before dt, so documents on that date stay; dt must be
      * "yyyy-MM-dd" to compare correctly with the stored text dates.
      */
     public void tranClrZak(String dt)
     {
      db.beginTransaction();
      try {
        // Lines go first because their subquery finds the kods through the headers; deleting the
        // headers first would leave it nothing to match.
        db.execSQL("delete from ordersod where kod in (select kod from ordersag where datadok < '" + dt +"')");
        db.delete("ordersag", " datadok < '" + dt +"'", null);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
		getLoaderManager().getLoader(0).forceLoad();
     }
     
     /**
      * Only asks for confirmation; the work is done by RunSyncZak.
      */
     protected void SyncZak() {
  		AlertDialog.Builder ad = new AlertDialog.Builder(this);
  		ad.setTitle("Запрос");
  		ad.setIcon(R.drawable.help);
  		ad.setMessage("Выполнить отправку заказов?");
  		ad.setCancelable(false);
  		ad.setPositiveButton("Да", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) 
  			{ dialog.dismiss(); 
  			RunSyncZak();
  			}}
  								
  		);
  			
  		ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
  		public void onClick(DialogInterface dialog, int which) {
  		dialog.dismiss(); } } );

  		ad.show();
     }

     /**
      * Shows the spinner that the handler's what 2 branch dismisses when the registration result
      * arrives.
      */
     public void RunSyncZak() {
		progress = new ProgressDialog(this);
    	progress.setTitle("Проверка регистрации устройства");
    	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progress.setMessage("Ожидайте...");
    	progress.setCancelable(false);
    	progress.show();
      new trCheckReg(hnd, MainActivity.id_tel, this);	  
     }
     
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new MyCurLoader(this);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// swapCursor returns the old cursor instead of closing it; CursorLoader closes its own
			// earlier results.
			sca.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}


		/**
		 * Static, so it keeps no reference to the activity; its only inputs are the static typDoc
		 * and MainActivity.db.
		 */
		static class MyCurLoader extends CursorLoader {

			public MyCurLoader(Context ctx) {
				super(ctx);
			}

			@Override
		    public Cursor loadInBackground() {
				// Builds the IN list, for example typDoc 2 gives "in (2)" and 3 gives "in (3,4)".
				String s = "";
				// the exchange tab also lists returns
				if (typDoc == 3)
				  s = "3,4";
				else 
				  s = String.valueOf(typDoc);
				// Newest documents come first, ties are ordered by client name, and the left join
				// keeps documents that have no matching client.
				return MainActivity.db.rawQuery("select h._id, h.kod, h.datadok, h.num, h.so, h.prov, k.kname," 
						                                  + " h.typd, h.flAcz, ifnull(h.pnds, -20) pnds" 
						                                  + " from ordersag h left outer join klient k on h.kodkl = k.kod " 
						                                  + " where h.typd in (" + s + ") " 
						                                  + " order by h.datadok desc, k.kname", null);
		      }
		}

		/**
		 * Builds each row's text, colour and status icon itself instead of relying on the plain
		 * column-to-view mapping.
		 */
		public class ZakCursorAdapter extends SimpleCursorAdapter
	    {
	        private int layout;

	        public ZakCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
	            super(context, layout, c, from, to, flags);
	            this.layout = layout;
	        }

	        /**
	         * df formats sums with two decimals and df1 formats the VAT rate with one, for example
	         * 1234.5 becomes "1234.50" and 20 becomes "20.0"; both use the default locale's
	         * decimal separator.
	         */
	        DecimalFormat df = new DecimalFormat("#######0.00");
	        DecimalFormat df1 = new DecimalFormat("#######0.0");
	         
	        @Override
	        public void bindView(View view, Context context, Cursor cursor) {
	        	   String q;
	        	   
	        	   String s = cursor.getString(cursor.getColumnIndex("datadok"));
	               SimpleDateFormat sf = new SimpleDateFormat("yyyy-mm-dd");
	               try {
	                   Date date = sf.parse(s);
	                   sf = new SimpleDateFormat("dd.mm.yy");
	                   s = sf.format(date); 
	               }      
	               catch (Exception e) { }

	               // A negative rate, such as the default -20, is shown as a blank.
	               if (cursor.getDouble(cursor.getColumnIndex("pnds")) >= 0) 
	            	   q=df1.format(cursor.getDouble(cursor.getColumnIndex("pnds"))); 
	               else 
	            	   q=" ";

	        	// Only orders can turn red, when flAcz is "T". Every other branch sets black again
	        	// because list rows are reused and could keep an earlier colour.
	        	if (cursor.getInt(cursor.getColumnIndex("typd")) == 1) {
	        		if (cursor.getString(cursor.getColumnIndex("flAcz")).equals("T"))
	        			((TextView) view.findViewById(R.id.fZak1)).setTextColor(Color.rgb(200, 0, 0)); 
	        		else	        		
	        			((TextView) view.findViewById(R.id.fZak1)).setTextColor(Color.BLACK); 
	        	    q = "Заказ № " + cursor.getString(cursor.getColumnIndex("num")) + " от " + s + "\n" + " НДС " + q + "% на сумму " + df.format(cursor.getDouble(cursor.getColumnIndex("so"))); 
	        	 }
	        	 else if (cursor.getInt(cursor.getColumnIndex("typd")) == 2) {
	        		((TextView) view.findViewById(R.id.fZak1)).setTextColor(Color.BLACK); 
		        	q = "Оплата № " + cursor.getString(cursor.getColumnIndex("num")) + " от " + s + "\n" + " на сумму " + df.format(cursor.getDouble(cursor.getColumnIndex("so")));	        	   
		        	}
	        	 else if (cursor.getInt(cursor.getColumnIndex("typd")) == 3) {
					((TextView) view.findViewById(R.id.fZak1)).setTextColor(Color.BLACK); 
					q = "Обмен № " + cursor.getString(cursor.getColumnIndex("num")) + " от " + s + "\n" + " НДС " + q + "% на сумму " + df.format(cursor.getDouble(cursor.getColumnIndex("so")));	        	   
		       }
	        	 else if (cursor.getInt(cursor.getColumnIndex("typd")) == 4) {
					((TextView) view.findViewById(R.id.fZak1)).setTextColor(Color.BLACK); 
					q = "Возврат № " + cursor.getString(cursor.getColumnIndex("num")) + " от " + s + "\n" + " НДС " + q + "% на сумму " + df.format(cursor.getDouble(cursor.getColumnIndex("so")));	        	   
		       }
	        	 else
	        		q = "";
	        	 
	        	 ((TextView) view.findViewById(R.id.fZak1)).setText(q);        	 
        		 ((TextView) view.findViewById(R.id.fZak2)).setText(cursor.getString(cursor.getColumnIndex("kname")));

			    // prov values 0, 1 and 2 choose the status icon; any other value leaves the image
			    // already in a reused row.
			    int sz = cursor.getInt(cursor.getColumnIndex("prov"));	        		 
			    ImageView img = (ImageView) view.findViewById(R.id.stImg); 

 		        if (sz == 0) img.setImageResource(R.drawable.sz1); 
		        if (sz == 1) img.setImageResource(R.drawable.sz2); 
		        if (sz == 2) img.setImageResource(R.drawable.sz3); 
	        }

	        @Override
	        public View newView(Context context, Cursor cursor, ViewGroup parent) 
	        	
	        { 
	            // The layout saved in the constructor is inflated without being attached, and
	            // ListView adds it to the list itself.
	            LayoutInflater inflater = LayoutInflater.from(context);
	            View v = inflater.inflate(layout, parent, false);
	            bindView(v, context, cursor);
	            return v;
	        }
	    }
}
