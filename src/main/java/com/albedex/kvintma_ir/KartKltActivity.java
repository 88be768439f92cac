/*
 * Shows the card of the client whose kod is held in KltActivity.selKod. GetContent fills the text
 * fields from the first matching klient row, reformats two date columns, then attaches an empty
 * adapter and starts loader 0. MyCurLoader reads that client's klt_adres rows off the main thread
 * through the shared MainActivity.db, and onLoadFinished swaps them into the address list. selKod
 * is read again when the loader runs, so it must still hold the same client at that point.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KartKltActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
	SQLiteDatabase db;
	Button btnExit;
	ListView lvKlt;
	ExpandableListView elvTov;
	int KlKod;
	SimpleCursorAdapter sca;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kartklt);
		db=MainActivity.db;		
		
		btnExit=(Button) findViewById(R.id.btnKKExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
		GetContent();
	}

	public void GetContent(){
		String d_na = " нет данных";
		KlKod=KltActivity.selKod;
		String ds="select * from klient k where k.kod = " + Integer.toString(KlKod);
		Cursor cKlt=db.rawQuery(ds, null);
		if (cKlt.moveToFirst()) {	
			((TextView)findViewById(R.id.fKKName)).setText(cKlt.getString(cKlt.getColumnIndex("kname")));
			((TextView)findViewById(R.id.fKKOKPO)).setText(cKlt.getString(cKlt.getColumnIndex("okpo")));
			((TextView)findViewById(R.id.fKKINN)).setText(cKlt.getString(cKlt.getColumnIndex("reg")));
			((TextView)findViewById(R.id.fKKTel)).setText(cKlt.getString(cKlt.getColumnIndex("telefon")));
			((TextView)findViewById(R.id.fKKAdres)).setText(cKlt.getString(cKlt.getColumnIndex("adres")));
			((TextView)findViewById(R.id.fKKBank)).setText(cKlt.getString(cKlt.getColumnIndex("bank")));
			((TextView)findViewById(R.id.fKKScet)).setText(cKlt.getString(cKlt.getColumnIndex("scet")));
			((TextView)findViewById(R.id.fKKMFO)).setText(cKlt.getString(cKlt.getColumnIndex("mfo")));
			// lizdata2 is shown in day-first form when it parses and lies after the 2000-01-01
			// cut-off, and as the d_na placeholder otherwise. If parsing throws, the stored text
			// is shown unchanged.
			String lz=cKlt.getString(cKlt.getColumnIndex("lizdata2"));
			SimpleDateFormat df=new SimpleDateFormat("yyyy-mm-dd");
			try {
				Date dt=df.parse(lz);
				if(dt.after(df.parse("2000-01-01"))){
					df=new SimpleDateFormat("dd.mm.yyyy");
					lz=df.format(dt);
				}else lz=d_na;
			} catch (Exception e) {
			}
			((TextView)findViewById(R.id.fKKLiz)).setText(lz);						
			// ddog2 goes through the same conversion, using freshly created formatters.
			lz=cKlt.getString(cKlt.getColumnIndex("ddog2"));
			try {
				Date dt=new SimpleDateFormat("yyyy-mm-dd").parse(lz);
				if(dt.after(new SimpleDateFormat("yyyy-mm-dd").parse("2000-01-01"))){
					lz=new SimpleDateFormat("dd.mm.yyyy").format(dt);
				}else lz=d_na;
			} catch (Exception e) {
			}
			((TextView)findViewById(R.id.fKKDog)).setText(lz);						
		}
		cKlt.close();
		// The adapter starts with no cursor, so the list stays empty until the loader delivers
		// rows. It must exist before initLoader, because onLoadFinished swaps the loaded cursor
		// into it.
		ListView lv = (ListView)findViewById(R.id.lvKKTT);
		sca = new SimpleCursorAdapter(this, R.layout.lbtt_item, null, 
				new String[] {"ttadres"}, new int[] {R.id.lbTTAdres}, 0);			
		lv.setAdapter(sca);
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * The class is static, so the loader holds no reference to the activity. It reads
	 * KltActivity.selKod when the load runs, not when the loader is constructed.
	 */
	static class MyCurLoader extends CursorLoader {
		public MyCurLoader(Context context) {
			super(context);
		}
		
		@Override
		public Cursor loadInBackground() {
			return MainActivity.db.rawQuery("select * from klt_adres k where k.klkod = " + Integer.toString(KltActivity.selKod), null);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	@Override
	public MyCurLoader onCreateLoader(int id, Bundle args) {
		return new MyCurLoader(this);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor cursor) {
		// Replaces the adapter's cursor so the address list shows the rows that were just loaded.
		sca.swapCursor(cursor);
	}


}
