/*
 * Lists the orders of the client in KlKod dated dataDok and returns the chosen order's kod to the
 * calling activity. onCreate attaches a custom cursor adapter to the list and starts loader 0.
 * MyCurLoader runs the query in the background against MainActivity.db, and onLoadFinished passes
 * the resulting cursor to the adapter. The static fields KlKod, KodDok and dataDok are shared with
 * the caller and are read only when the query runs, so the caller must set them before starting
 * this activity. Tapping a row finishes with RESULT_OK and the extra "select_kodZak"; the exit
 * button finishes with RESULT_CANCELED.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SelAczActivity extends Activity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    SQLiteDatabase db;
    ListView lvZak;
    Button btnExit;
    SimpleCursorAdapter sca;
    static int selZak = -1;
    static int KlKod = 0;
    static int KodDok = 0;
    static String dataDok;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The loader queries MainActivity.db directly, so this copy is not used for loading.
        db = MainActivity.db;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selacz);
        lvZak = (ListView)findViewById(R.id.lbSelZak);
        lvZak.setDividerHeight(2);
        String[] from = new String[] { "datadok", "num"};
        int[] to = new int[] { R.id.fZak1, R.id.fZak2};
        // The adapter starts with no cursor, so the list stays empty until onLoadFinished supplies
        // rows; bindView fills both text fields itself.
        sca = new ZakCursorAdapter(this, R.layout.lbzak_item, null, from, to, 0);
        lvZak.setAdapter(sca);
        getLoaderManager().initLoader(0, null, this);
        lvZak.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Cursor curs = sca.getCursor();
                // Adapter rows match cursor rows one to one, so the tapped position selects the
                // right record. The "kod" column is returned, not _id.
                curs.moveToPosition(position);
                intent.putExtra("select_kodZak", curs.getInt(curs.getColumnIndex("kod")));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        btnExit = (Button)findViewById(R.id.lbExitBtn);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new MyCurLoader(this);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The CursorLoader owns the cursors it delivers; swapCursor only passes the new rows to
        // the list.
        sca.swapCursor(cursor);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    /**
     * The class is static, so it holds no reference to the activity and reads its parameters from
     * the static fields instead.
     */
    static class MyCurLoader extends CursorLoader {
        public MyCurLoader(Context context) {
            super(context);
        }
        @Override
        public Cursor loadInBackground() {
            String Zap;
            // Only rows with typd 1, prov 1 or 2 and flAcz 'F' are kept, and the current document
            // KodDok is excluded. The left join keeps orders that have no client row, in which
            // case kname is null. ifnull(parKod, 0) is needed because a single NULL in a NOT IN
            // list would make the test fail for every row.
            Zap = "select h._id, h.kod, h.datadok, h.num, h.so, h.prov, k.kname, h.typd" +
                    " from ordersag h" +
                    " left outer join klient k on h.kodkl = k.kod " +
                    " where h.typd = 1 and h.prov in (1,2) and h.kodkl = " +
                    Integer.toString(KlKod) +
                    " and h.flAcz = 'F' and h.kod <> " +
                    Integer.toString(KodDok) +
                    " and h.datadok = ? " +
                    " and h.kod not in (select ifnull(parKod, 0) from ordersag) " +
                    " order by h.datadok desc, k.kname" ;
            // The date is bound as a parameter rather than concatenated; a null dataDok becomes
            // the text "null", which matches no date.
            return MainActivity.db.rawQuery(Zap, new String[] { String.valueOf(dataDok) });
        }
    }
    // адаптер
    public class ZakCursorAdapter extends SimpleCursorAdapter {
        private int layout;
        /**
         * Sums print with two decimals, for example 1234.5 becomes "1234.50".
         */
        DecimalFormat df = new DecimalFormat("#######0.00");
        public ZakCursorAdapter(Context context, int layout, Cursor c,
                                  String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.layout = layout;
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Date dt;
            int typd;
            String sd = cursor.getString(cursor.getColumnIndex("datadok"));
            //нужно преобразование - в базе yyyy-mm-dd
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-mm-dd");
            // If parsing throws, sd keeps the raw text from the database.
            try {
                dt = df1.parse(sd);
                SimpleDateFormat df2 = new SimpleDateFormat("dd.mm.yy");
                sd = df2.format(dt);
            } catch (Exception e) {
                // при ошибке остаётся дата как в базе
            }
            typd = cursor.getInt(cursor.getColumnIndex("typd"));
            String sb1;
            if (typd == 1) sb1 = "Заказ № ";
            else sb1 = "Оплата № ";
            sb1 += cursor.getString(cursor.getColumnIndex("num"));
            sb1 +=" от " + sd;
            sb1 +="\n на сумму ";
            // The "so" column is the amount shown after "на сумму".
            sb1 += df.format(cursor.getDouble(cursor.getColumnIndex("so")));
            TextView lbShow1 = view.findViewById(R.id.fZak1);
            lbShow1.setText(sb1);
            sb1 = cursor.getString(cursor.getColumnIndex("kname"));
            TextView lbShow2 = view.findViewById(R.id.fZak2);
            lbShow2.setText(sb1);
            //img
            int stat;
            // prov chooses the status icon; the query only returns 1 or 2, so sz2 or sz3 is shown,
            // and any other value leaves the image unchanged.
            stat = cursor.getInt(cursor.getColumnIndex("prov"));
            ImageView img = view.findViewById(R.id.stImg);
            if (stat == 0) img.setImageResource(R.drawable.sz1);
            if (stat == 1) img.setImageResource(R.drawable.sz2);
            if (stat == 2) img.setImageResource(R.drawable.sz3);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing false for attachToRoot leaves attaching the row to the ListView.
            View view = inflater.inflate(this.layout, parent, false);
            bindView(view, context, cursor);
            return view;
        }
    }
}
