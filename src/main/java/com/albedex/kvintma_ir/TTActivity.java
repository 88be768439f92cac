/*
 * Lists the address rows of klt_adres for the client code in the static KlKod and returns the one
 * the user taps. A CursorLoader runs the query off the UI thread and swaps the cursor into the
 * list's adapter. A tap puts that row's "kod" and "ttadres" into the result and finishes the
 * activity. KlKod has to be set before the loader runs.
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

public class TTActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>{

	ListView lv;
	Button btnExit;
	SimpleCursorAdapter sca;
	SQLiteDatabase db;

	/**
	 * Static so the static loader can read it; the value at query time decides which rows appear.
	 */
	static int KlKod;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tt);
		//Создаем источник данных
		db= MainActivity.db;
		lv =(ListView) findViewById(R.id.lvKKTT);
		lv.setDividerHeight(2);
		// Starts with no cursor and shows "ttadres" in lbTTAdres once onLoadFinished supplies
		// rows.
		sca = new SimpleCursorAdapter(this, R.layout.lbtt_item, null,
				new String[] {"ttadres" }, new int[] { R.id.lbTTAdres },  0);
		lv.setAdapter(sca);
		// создаем лоадер для чтения данных
		getLoaderManager().initLoader(0, null, this);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				Cursor cur=sca.getCursor();
				// List positions match cursor rows one to one, so moving to the tapped position
				// reads that row.
				cur.moveToPosition(position);
				intent.putExtra("select_kodtt", cur.getInt(cur.getColumnIndex("kod")));
				intent.putExtra("select_ttname", cur.getString(cur.getColumnIndex("ttadres")));
				setResult(RESULT_OK, intent);
				finish();

			}
		});

		btnExit =(Button) findViewById(R.id.btnTTExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets RESULT_CANCELED and no extras.
				finish();
			}
		});

	}

	/**
	 * Static nested class; it reaches the database and client code only through static fields.
	 */
	static class MyCurLoader extends CursorLoader {


		public MyCurLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			// KlKod is an int, so the query holds digits only, e.g. 57 gives "... k.klkod = 57".
			return MainActivity.db.rawQuery("select * from klt_adres k where k.klkod = " + Integer.toString(KlKod), null);
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
		// id and bndl are ignored; the activity starts only loader 0.
		return new MyCurLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Устанавливаем вместо текущего курсора новый
		sca.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
