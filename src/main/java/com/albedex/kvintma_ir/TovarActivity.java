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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Product list. With TovDia 0 it is browsed and a tap shows the product's photo. With TovDia 1 a
 * tap asks the quantity and sends kod, kol, cena and nds to the document's handler zdHnd; the list
 * stays open for more.
 */
public class TovarActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * VAT rate of the document, negative while it has none. Set by the caller before the start.
	 */
	static double ndsZak = -1;
	static Handler zdHnd;
	/**
	 * Read by the static loader on its background thread: search text, list mode (0 all products,
	 * 1 the client's preferences), client, address and price-type key for LGCO.
	 */
	static String sSrh = "";
	static int typSel = 0;
	static int kodKl = 0;
	static int kad = 0;
	static int kodGN = 0;
	int tovDia;
	int numCena;
	TovarCursorAdapter sca;
	EditText srch;

	private TextWatcher txtSrch = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			sSrh = srch.getText().toString();
			getLoaderManager().getLoader(0).forceLoad();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tovar);

		Bundle ex = getIntent().getExtras();
		tovDia = ex.getInt("TovDia");
		numCena = ex.getInt("numcena", 1);
		typSel = ex.getInt("typsel");
		kodKl = ex.getInt("kodkl");
		kad = ex.getInt("kad");
		// The price type is the client's gtn when flfgc and flgoc are set, minus the client code
		// when only flfgc is, and 0 otherwise, as in the scan handlers of the documents.
		kodGN = 0;
		if (ex.getBoolean("flfgc")) {
			if (ex.getBoolean("flgoc")) kodGN = ex.getInt("gtn");
			else kodGN = -kodKl;
		}
		if (tovDia == 0) ndsZak = -1;
		sSrh = "";

		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setDividerHeight(2);
		sca = new TovarCursorAdapter(this, typSel == 1 ? R.layout.lbtov_item2 : R.layout.lbtov_item1, null,
				new String[] {"tname", "fasov"}, new int[] {R.id.lbTovNT, R.id.lbTovFN}, 0);
		lv.setAdapter(sca);
		getLoaderManager().initLoader(0, null, this);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (tovDia == 1) {
					setKol(cursor);
				} else {
					FotoActivity.kod = cursor.getInt(cursor.getColumnIndex("kod"));
					startActivity(new Intent(TovarActivity.this, FotoActivity.class));
				}
			}
		});

		srch = (EditText) findViewById(R.id.edSrch);
		srch.addTextChangedListener(txtSrch);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Button btnExit = (Button) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		srch.removeTextChangedListener(txtSrch);
	}

	/**
	 * Price of the cursor's product: co<nc> when fds is 'F' and the LGCO row gives nc 1 to 12,
	 * otherwise the default column co<numcena>.
	 */
	double getCena(Cursor cursor) {
		int nc = cursor.getInt(cursor.getColumnIndex("nc"));
		String fds = cursor.getString(cursor.getColumnIndex("fds"));
		if (!"F".equals(fds) || nc < 1 || nc > 12) nc = numCena;
		return cursor.getDouble(cursor.getColumnIndex("co" + Integer.toString(nc)));
	}

	private void setKol(Cursor cursor) {
		final int kod = cursor.getInt(cursor.getColumnIndex("kod"));
		final double cena = getCena(cursor);
		final double nds = cursor.getDouble(cursor.getColumnIndex("nds"));
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Ввод количества");
		adb.setMessage(cursor.getString(cursor.getColumnIndex("tname")) + " " +
				cursor.getString(cursor.getColumnIndex("fasov")));
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		adb.setView(et);
		et.requestFocus();
		adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty quantity, or a lone point, adds nothing.
				if (et.getText().toString().equals("")) return;
				double kol;
				try {
					kol = Double.parseDouble(et.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				Message msg = zdHnd.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("kod", kod);
				b.putDouble("kol", kol);
				b.putDouble("cena", cena);
				b.putDouble("nds", nds);
				msg.setData(b);
				zdHnd.sendMessage(msg);
				// The first line fixes the document's VAT rate, so the list keeps to it from now on.
				if (ndsZak < 0) {
					ndsZak = nds;
					getLoaderManager().getLoader(0).forceLoad();
				}
			}
		});
		adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = adb.create();
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alert.show();
	}

	public static Cursor getTovData() {
		// Products without stock are listed only when flNullTov is 1, and a document with a VAT
		// rate lists only products of that rate.
		String sql = "select t.*, g.gname, IFNULL(L.NC, 0) nc" + (typSel == 1 ? ", m.kolz, m.prv" : "") +
				" FROM (TOVAR T INNER JOIN GROUPTOV G ON T.GROUPTOVAR = G.KOD)" +
				" LEFT OUTER JOIN LGCO L ON G.KOD = L.KODTG AND L.KODGN = ?" +
				(typSel == 1 ? " INNER JOIN mastat m ON m.kt = t.kod AND m.kk = ? AND m.kad = ?" : "") +
				" where t.tname like ? and (cast(? as integer) = 1 or t.ost > 0) and (cast(? as real) < 0 or t.nds = ?)" +
				" order by g.gname, t.tname";
		String nds = Double.toString(ndsZak);
		String[] args = typSel == 1
				? new String[] {Integer.toString(kodGN), Integer.toString(kodKl), Integer.toString(kad), "%" + sSrh + "%",
						Integer.toString(MainActivity.flNullTov), nds, nds}
				: new String[] {Integer.toString(kodGN), "%" + sSrh + "%", Integer.toString(MainActivity.flNullTov), nds, nds};
		return MainActivity.db.rawQuery(sql, args);
	}

	static class MyCurLoader extends CursorLoader {
		public MyCurLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			return getTovData();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new MyCurLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		sca.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	public class TovarCursorAdapter extends SimpleCursorAdapter {
		DecimalFormat df = new DecimalFormat("#######0.00");
		DecimalFormat dfk = new DecimalFormat("#######0.###");
		private int layout;

		public TovarCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.layout = layout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(R.id.lbTovNT)).setText(cursor.getString(cursor.getColumnIndex("tname")));
			((TextView) view.findViewById(R.id.lbTovFN)).setText(cursor.getString(cursor.getColumnIndex("fasov")));
			((TextView) view.findViewById(R.id.lbTovlbCena)).setText("Цена " + df.format(getCena(cursor)));
			if (typSel == 1) {
				((TextView) view.findViewById(R.id.lbKOLZ)).setText("Заказано " + dfk.format(cursor.getDouble(cursor.getColumnIndex("kolz"))));
				((TextView) view.findViewById(R.id.lbPRV)).setText("Продано " + dfk.format(cursor.getDouble(cursor.getColumnIndex("prv"))));
			} else {
				((TextView) view.findViewById(R.id.lbTovlbOst)).setText("Остаток " + dfk.format(cursor.getDouble(cursor.getColumnIndex("ost"))));
				((TextView) view.findViewById(R.id.lbTovGrp1Text)).setText(cursor.getString(cursor.getColumnIndex("gname")));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(layout, parent, false);
			bindView(view, context, cursor);
			return view;
		}
	}
}
