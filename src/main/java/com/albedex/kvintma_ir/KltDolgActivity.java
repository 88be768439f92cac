/*
 * Shows the debt documents of one client, read from the kldolg table, newest datadok first,
 * through a CursorLoader. The client code arrives in the static kltKod, and the header total comes
 * from KltActivity.DolgKLt; callers must set both before starting this screen. DolgCursorAdapter
 * formats each row's date and amounts itself. With the extra flDia set to 1, tapping a row returns
 * its koddok and so. A long press offers one menu item that opens a dialog of the row's sums and
 * also records the row's koddok with the current time in the lst_ta table.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KltDolgActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set from MainActivity.db in onCreate; the static loader reads it on a background thread.
     */
    static SQLiteDatabase db;
    /**
     * Client code set by the caller and concatenated into the loader's query.
     */
    static int kltKod;
    DolgCursorAdapter sca;
    Button btnExit;
    TextView faDolg, lbDolg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kltdolg);
        faDolg = (TextView)findViewById(R.id.faDKSumDolg);
        lbDolg = (TextView)findViewById(R.id.lbDKSumDolg);
        // Only a flag of 1 makes the total and its label visible; otherwise they keep their
        // visibility from the layout.
        if(MainActivity.flShowDolg == 1){
            faDolg.setVisibility(View.VISIBLE);
            lbDolg.setVisibility(View.VISIBLE);
        }
        // At least one integer digit and exactly two decimals in the default locale's format, so
        // 1234.5 becomes "1234.50" and 0 becomes "0.00".
        DecimalFormat form = new DecimalFormat("#######0.00");
        lbDolg.setText(form.format(KltActivity.DolgKLt));
        db = MainActivity.db;
        ListView lvDolg = (ListView)findViewById(R.id.lvDolg);
        lvDolg.setDividerHeight(2);
        // bindView is overridden and fills every view itself, including fDKPO, fDKOPL and fDKVOSV,
        // which are not in this list.
        sca = new DolgCursorAdapter(this, R.layout.lbdolg_item, null,
                new String[] {"datadok", "num", "so", "sn", "mname", "dpr", "adres" },
                new int[] {R.id.fDKDD, R.id.fDKND, R.id.fDKSum, R.id.fDKDolg, R.id.fDKMan, R.id.fDKPr, R.id.fDADR},
                0);
        lvDolg.setAdapter(sca);
        // The adapter starts with no cursor; onLoadFinished supplies the rows.
        getLoaderManager().initLoader(0, null, this);
        btnExit = (Button)findViewById(R.id.btnKltDolgExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Bundle ex = getIntent().getExtras();
        if(ex != null) {
            // getInt gives 0 for a missing key, so only a caller passing 1 turns taps into a
            // selection.
            int flDia = ex.getInt("flDia");
            if(flDia == 1) {
                lvDolg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        // moves the adapter's cursor to the clicked row
                        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                        // koddok goes back as a long under select_kod, and the row's so as a
                        // double under select_sum, with RESULT_OK.
                        long selKod = cursor.getLong(cursor.getColumnIndex("koddok"));
                        intent.putExtra("select_kod", selKod);
                        double ss = cursor.getDouble(cursor.getColumnIndex("so"));
                        intent.putExtra("select_sum", ss);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lvDolg);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 1, 0, "Показать сумму" );
    }
    @Override
    public boolean onContextItemSelected(MenuItem item ) {
        if(item.getItemId()==1){
            // point the cursor at the long-pressed row
            Cursor curs = sca.getCursor();
            if (curs != null && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
                curs.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            }
            // showSumma reads the adapter cursor's current position, so the row must be selected
            // first.
            showSumma();
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Reads sn, so, sopl, sparopl and svosv from the adapter's cursor at its current row and shows
     * them, two decimals each, in a dialog that only its button closes. The dialog does not block,
     * so the row is written to lst_ta as soon as it appears, not when it is closed.
     */
    private void showSumma() {
        Cursor curs = sca.getCursor();
        double dolg = curs.getDouble(curs.getColumnIndex("so"));
        DecimalFormat dform = new DecimalFormat("#######0.00");
        AlertDialog.Builder adialog = new AlertDialog.Builder(this);
        adialog.setTitle("Сумма по документу");
        adialog.setIcon(R.drawable.help);
        adialog.setMessage("Сумма по накладной " +
                        dform.format(curs.getDouble(curs.getColumnIndex("sn"))) +
                        "\nДолг по накладной " +
                        dform.format(dolg) +
                        "\nСумма оплат " +
                        dform.format(curs.getDouble(curs.getColumnIndex("sopl"))) +
                        "\nЧастичных оплат " +
                        dform.format(curs.getDouble(curs.getColumnIndex("sparopl"))) +
                        "\nСумма возвратов " +
                        dform.format(curs.getDouble(curs.getColumnIndex("svosv")))
        );
        adialog.setCancelable(false);
        adialog.setPositiveButton("Закрыть", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });
        adialog.show();
        // The lst_ta row holds the document's koddok as kod and the current local time as dt; the
        // row id returned by insert is not used.
        ContentValues cv = new ContentValues();
        cv.put("kod", curs.getLong(curs.getColumnIndex("koddok")));
        cv.put("dt",(String) DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()));
        db.insert("lst_ta", null, cv);
    }
    /**
     * Keeps the row layout id so newView can inflate it directly.
     */
    public class DolgCursorAdapter extends SimpleCursorAdapter {
        private int layout;
        DecimalFormat df;
        public DolgCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            df = new DecimalFormat("#######0.00");
            this.layout=layout;
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String dd = cursor.getString(cursor.getColumnIndex("datadok"));
            // If parsing throws, the raw datadok string is shown as it is.
            String datadok = dd;
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-mm-dd");
            try {
                Date date = sdf1.parse(dd);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd.mm.yyyy");
                datadok = sdf2.format(date);
            }
            catch(Exception ex){
            }
            TextView tv = ((TextView)view.findViewById(R.id.fDKDD));
            tv.setText(datadok);
            tv = ((TextView)view.findViewById(R.id.fDADR));
            tv.setText(cursor.getString(cursor.getColumnIndex("adres")));
            tv = ((TextView)view.findViewById(R.id.fDKND));
            tv.setText(cursor.getString(cursor.getColumnIndex("num")));
            tv = ((TextView)view.findViewById(R.id.fDKMan));
            tv.setText(cursor.getString(cursor.getColumnIndex("mname")));
            tv = ((TextView)view.findViewById(R.id.fDKSum));
            double dv = cursor.getDouble(cursor.getColumnIndex("sn"));
            tv.setText(df.format(dv));
            tv = ((TextView)view.findViewById(R.id.fDKDolg));
            dv = cursor.getDouble(cursor.getColumnIndex("so"));
            tv.setText(df.format(dv));
            // These three views are filled only here, not through the constructor's column
            // mapping.
            tv = ((TextView)view.findViewById(R.id.fDKPO));
            dv = cursor.getDouble(cursor.getColumnIndex("sparopl"));
            tv.setText(df.format(dv));
            tv = ((TextView)view.findViewById(R.id.fDKOPL));
            dv = cursor.getDouble(cursor.getColumnIndex("sopl"));
            tv.setText(df.format(dv));
            tv = ((TextView)view.findViewById(R.id.fDKVOSV));
            dv = cursor.getDouble(cursor.getColumnIndex("svosv"));
            tv.setText(df.format(dv));
            // A dpr of 0 leaves the field blank; any other value is shown as an integer, so 3
            // becomes "3".
            int pr = cursor.getInt(cursor.getColumnIndex("dpr"));
            tv = ((TextView)view.findViewById(R.id.fDKPr));
            if(pr == 0){
                tv.setText("");
            }else{
                tv.setText(Integer.toString(pr));
            }
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without attaching to parent, because the ListView adds the row itself.
            View view = inflater.inflate(this.layout, parent, false);
            bindView(view,context,cursor);
            return view;
        }
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader id 0, created once by initLoader in onCreate.
        return new MyCurLoader(this);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        sca.swapCursor(data);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
    /**
     * Uses the static kltKod and db, so the query needs no reference to the activity; for kltKod
     * 57 it runs select * from kldolg where kod = 57 order by datadok desc.
     */
    static class MyCurLoader extends CursorLoader{
        public MyCurLoader(Context context) {
            super(context);
        }
        @Override
        public Cursor loadInBackground() {
            String s1 = "select *  from kldolg where kod = " + Integer.toString(kltKod) + " order by datadok desc" ;
            return db.rawQuery(s1, null);
        }
    }
}
