/*
 * Shows the rows of the spropl table sorted by name as a pick list and hands the chosen row's kod
 * back to the calling activity. The query runs on a loader thread through the shared database in
 * MainActivity.db, and the finished cursor is swapped into the list adapter. Tapping a row returns
 * its kod under "select_kodopl" with RESULT_OK, while the exit button finishes without setting a
 * result.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class OplActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

	SimpleCursorAdapter sca;
	SQLiteDatabase db;
	ListView lv;
	Button btnExit;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opl);
		db = MainActivity.db;
		
		lv = (ListView)findViewById(R.id.lvOpl);
		
		lv.setDividerHeight(2);

		// The adapter starts with no cursor and binds only the name column to the row text; rows
		// appear once onLoadFinished swaps in the loader's cursor.
		sca = new SimpleCursorAdapter(this, R.layout.lbklt_item, 
                null, 
                new String[] {"name"},
                new int[] {R.id.lbKltText}, 0);		
		lv.setAdapter(sca);   
		getLoaderManager().initLoader(0, null, this);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent();
				Cursor mCursor = sca.getCursor();
				// The list position matches the cursor position because the adapter draws rows in
				// cursor order, so moving there reads the tapped row's kod.
				mCursor.moveToPosition(position);
				intent.putExtra("select_kodopl", mCursor.getInt(mCursor.getColumnIndex("kod")));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		btnExit = (Button) findViewById(R.id.btnOplExit);
		btnExit.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				finish();
			}
		});
	}

	public MyCurLoader onCreateLoader(int id, Bundle args) {

		return new MyCurLoader(this);
	  }

	  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {		
		    sca.swapCursor(data);
	  }

	  public void onLoaderReset(Loader<Cursor> loader) {		  
	  } 
	  
	  static class MyCurLoader extends CursorLoader {
	
		public MyCurLoader(Context context) {
			super(context);
		}	  
	
		public Cursor loadInBackground() 
		{
			// Runs off the main thread and reads the static MainActivity.db, so that database must
			// be open before this loader starts.
			return MainActivity.db.rawQuery("select * from spropl order by name", null);
		}
	
	  }
	
}
