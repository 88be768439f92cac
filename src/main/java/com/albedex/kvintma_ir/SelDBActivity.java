/*
 * Lists the rows of table lstDB from MainActivity.dbMain and lets the user pick, add, rename or
 * delete one. A CursorLoader with id 0 fills the list adapter, and every change to lstDB is
 * followed by forceLoad on that loader so the list reloads. A tap returns the row's _id to the
 * caller. A long press opens a context menu whose handler first moves the adapter cursor to the
 * pressed row, and RenameDB and DeleteDB then read _id and title from that cursor position. An
 * lstDB row with _id n goes with a database file named kvint_ma_n.db, which AddDB creates and
 * seeds and DeleteDB removes.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.UUID;

public class SelDBActivity  extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * The cursor of this adapter is shared by the click handlers and the rename and delete
	 * dialogs, and its current position decides which row they act on.
	 */
	SimpleCursorAdapter sca;
	Button btnExit;
	/**
	 * This is the same database the loader queries; it is set in onCreate, and the dialogs rely on
	 * that having run.
	 */
	SQLiteDatabase db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seldb);
		db = MainActivity.dbMain;
		final ListView lvDB = (ListView) findViewById(R.id.listView1);
		lvDB.setDividerHeight(2);
   		String[] from = new String[] {"title"};
   		int[] to = new int[] {R.id.lbKltText};
   		// The adapter starts with no cursor, so the list stays empty until onLoadFinished swaps in
   		// the loader's result; each row's title column goes into R.id.lbKltText.
   		sca = new SimpleCursorAdapter(this,R.layout.lbklt_item, null, from, to, 0);
   		lvDB.setAdapter(sca);
   		// Loader id 0 is the id that every forceLoad call in this class refreshes.
   		getLoaderManager().initLoader(0, null, this); 
   		//Close Btn
   		Button btn = (Button) findViewById(R.id.btnExit);
   		btn.setOnClickListener(new View.OnClickListener() {
   			@Override
   			public void onClick(View v) {
   				// Closes without setting a result here, so the caller gets RESULT_CANCELED unless
   				// DeleteDB set a result earlier.
   				finish();
   			}
   		});
   	//OnClick on List!!! 	
   	lvDB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   		@Override
   		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
   			Intent output = new Intent();
   			Cursor c = sca.getCursor();
   			c.moveToPosition(position);
   			// Sends back the _id of the tapped row. The caller reads it from extra "idDB".
   			int iDB = c.getInt(c.getColumnIndex("_id")); 
   			output.putExtra("idDB", iDB);
   			setResult(RESULT_OK, output);
   			finish();				
   		}
   	});
		
   	// After this, long presses on the list go through onCreateContextMenu and then
   	// onContextItemSelected.
   	registerForContextMenu(lvDB);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// menu items for selected item
		Cursor c = sca.getCursor();
		// The cursor is moved here only to read _id, which decides whether the delete item is
		// offered.
		c.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		int iDB = c.getInt(c.getColumnIndex("_id"));
		// Item ids 1, 2 and 3 are the ones onContextItemSelected dispatches on; delete is left out
		// for the row with _id 1, which DeleteDB also refuses.
		menu.add(0, 1, 0, "Добавить БД");
		menu.add(0, 2, 0, "Переименовать");
		if(iDB != 1) menu.add(0, 3, 0, "Удалить БД");
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// point the adapter cursor at the long-pressed row
		sca.getCursor().moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (item.getItemId() == 1) {
			AddDB();
		    return true;
		} else if (item.getItemId() == 2) {
			RenameDB();
		    return true;
		} else if (item.getItemId() == 3) {
			DeleteDB();
		    return true;
		}
		// Any other item id goes to the superclass, which reports it as not handled.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Writes one key into the varcst table of targetDb: an update when a row with that name
	 * exists, otherwise an insert, so writing the same name twice still leaves one row. Exceptions
	 * are caught and dropped, so the caller cannot tell a failed write from a good one.
	 */
	public void writeNewIniStr(SQLiteDatabase targetDb, String name, String value){
		try{
			Cursor c = targetDb.rawQuery("select valpar from varcst where name = ?", new String[]{name});
			if(c.getCount() > 0) targetDb.execSQL("update varcst set valpar = ? where name = ? ", new Object[]{String.valueOf(value), name});
			else targetDb.execSQL("insert into varcst (name, valpar) values(?, ?)", new Object[]{name, String.valueOf(value)});
			c.close();
			}catch(Exception e){}
		}

	/**
	 * Asks for a title, adds an lstDB row for it and creates the matching database file. For
	 * example, if the new row gets _id 5, the file is kvint_ma_5.db and its varcst table gets a
	 * fresh uuii plus the current settings.
	 */
	void AddDB(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Добавить БД");
		builder.setMessage("Заголовок БД");
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		// Titles are cut off at 40 characters while being typed.
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
		builder.setView(et);
		et.requestFocus();
		builder.setPositiveButton("Да",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) { 
				// Add DB to table lstDB
				db.execSQL("insert into lstDB (title, dbname) values(?, '')", new Object[]{et.getText().toString()});
				// Reloads the list so that the new row appears.
				getLoaderManager().getLoader(0).forceLoad();
				Integer idd = 0;
				// Title is the only key known here. If titles repeat, the last row returned, the
				// one just inserted, is used.
				Cursor cur = db.rawQuery("select * from lstDB where title = ? ", new String[]{et.getText().toString()});
				try {	
					if (cur.moveToLast()){ idd = cur.getInt(cur.getColumnIndex("_id")); }
					}finally{ cur.close();}
				//Add new DB
				if (idd != 0){
				String newDBname="kvint_ma_"+Integer.toString(idd)+".db";
				// The helper gets the file name derived from the new _id, and getWritableDatabase
				// returns the handle that the settings are written through.
				DBMagent dbAdd = new DBMagent(SelDBActivity.this, newDBname, null, DBMagent.revDB);
				SQLiteDatabase db2 = dbAdd.getWritableDatabase();
				try {
					//Random UUID
					writeNewIniStr(db2, "uuii", UUID.randomUUID().toString()); 
					// Only uuii is new for each file. Every other key copies the value currently
					// held in MainActivity, with numbers turned into strings, under the same key
					// names that SetActivity.Save writes.
					writeNewIniStr(db2, "srvadres", MainActivity.srvAdresO); 
					writeNewIniStr(db2, "srvadres2", MainActivity.srvAdresI); 
					writeNewIniStr(db2, "srvdb", MainActivity.srvDB); 
					writeNewIniStr(db2, "srvuser", MainActivity.srvUser); 
					writeNewIniStr(db2, "srvpsw", MainActivity.srvPsw); 
					writeNewIniStr(db2, "taname", MainActivity.taName); 
					writeNewIniStr(db2, "pswuser", MainActivity.pswUser); 
					writeNewIniStr(db2, "pswadmin", MainActivity.pswAdmin); 
					writeNewIniStr(db2, "takod", String.valueOf(MainActivity.taKod)); 
					writeNewIniStr(db2, "taskl", String.valueOf(MainActivity.taSkl)); 
					writeNewIniStr(db2, "kodsklot", String.valueOf(MainActivity.kodSklOt)); 
					writeNewIniStr(db2, "flenskid", String.valueOf(MainActivity.flEnSkid)); 
					writeNewIniStr(db2, "flalwgps", String.valueOf(MainActivity.flAlwGPS)); 
					writeNewIniStr(db2, "flshowcom", String.valueOf(MainActivity.flShowCom)); 
					writeNewIniStr(db2, "flnulltov", String.valueOf(MainActivity.flNullTov)); 
					writeNewIniStr(db2, "flliz", String.valueOf(MainActivity.flLiz)); 
					writeNewIniStr(db2, "flshowdolg", String.valueOf(MainActivity.flShowDolg)); 
				}finally{
					// The handle is closed even if a write throws, although writeNewIniStr catches
					// its own exceptions.
					if (db2 != null){ db2.close(); }
				}
				}
			}          
		});   
		builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog dlg = builder.create();
        // Asks for the keyboard to be shown when the dialog opens, so the title can be typed at
        // once.
        dlg.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);     	
		dlg.show();
	}
	
	/**
	 * Edits the title of the row the adapter cursor points at, as positioned by
	 * onContextItemSelected.
	 */
	void RenameDB(){
		final Cursor cur = sca.getCursor();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Переименовать БД");
		builder.setMessage("Новое имя БД");
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
		// The field starts out holding the current title.
		et.setText(cur.getString(cur.getColumnIndex("title")));
		builder.setView(et);
		et.requestFocus();
		builder.setPositiveButton("Да",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) { 
				// The _id is read when Yes is pressed, from the cursor that was captured when the
				// dialog was built.
				int idd = cur.getInt(cur.getColumnIndex("_id"));
				// Only the title changes; _id stays the same, and so does the kvint_ma_<id>.db
				// file name.
				db.execSQL("update lstDB  set title = ? where _id = "+Integer.toString(idd), new Object[]{et.getText().toString()} );
				getLoaderManager().getLoader(0).forceLoad();
			}          
		});   
		builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog dlg = builder.create();
        dlg.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);     	
		dlg.show();
	}
	
	/**
	 * After confirmation, deletes the lstDB row at the cursor position together with its
	 * kvint_ma_<id>.db file.
	 */
	void DeleteDB(){
		final Cursor c = sca.getCursor();
		int iDB = c.getInt(c.getColumnIndex("_id")); 
		// Row 1 is never deleted, even when this is reached without the menu having filtered it
		// out.
		if (iDB == 1) return;
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Удалить БД?");
		adb.setIcon(R.drawable.help);
		adb.setMessage("Удаление\n"+c.getString(c.getColumnIndex("title")));
		// The dialog is not cancelable, so it closes only through Yes or Cancel.
		adb.setCancelable(false);
		adb.setPositiveButton("Да",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						// The cursor is read again when Yes is pressed, to get the _id to delete.
						Cursor c = sca.getCursor();
						int iDB = c.getInt(c.getColumnIndex("_id")); 
						db.delete("lstDB", " _id = "+Integer.toString(iDB), null);
						getLoaderManager().getLoader(0).forceLoad(); 
						String dbName="kvint_ma_"+Integer.toString(iDB)+".db";
						// The working database is closed before its file is removed, and the main
						// database is handed back to be opened instead.
						if (getDatabasePath(dbName).getPath().equals(MainActivity.db.getPath())) {
							MainActivity.db.close();
							setResult(RESULT_OK, new Intent().putExtra("idDB", 1));
						}
						// Context.deleteDatabase removes the file with its journal files and
						// returns false if there was none; the result is not checked.
						deleteDatabase(dbName);
						d.dismiss();
					}
				});
		adb.setNegativeButton("Отмена",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					}
				});
		adb.show();
	}
	

	

	 /**
	  * The id and bundle are not used; loader 0 is the only loader this class starts.
	  */
	 @Override
	  public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
	    return new MyCurLoader(this);
	  }

	  @Override
	  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	    // Hands the new cursor to the adapter, which redraws the list.
	    sca.swapCursor(cursor);
	  }

	  @Override
	  public void onLoaderReset(Loader<Cursor> loader) {
	  }

	  /**
	   * The class is static, so it holds no reference to the activity, and it queries
	   * MainActivity.dbMain directly rather than a content provider.
	   */
	  static class MyCurLoader extends CursorLoader {

		    public MyCurLoader(Context context) {
		      super(context);
		    }

		    @Override
		    public Cursor loadInBackground() {
		      // Rows are ordered by _id, so a row's position in the list follows its _id.
		      return MainActivity.dbMain.rawQuery("select * from lstDB order by _id", null);
		    }
		  }
}
