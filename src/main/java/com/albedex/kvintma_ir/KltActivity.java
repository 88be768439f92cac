/*
 * Lists rows of the klient table in a ListView, filtered by text typed into a search field, and
 * reloads them through a CursorLoader on every edit. The static fields db and sSrh are what the
 * static query method getKltData reads, so onCreate must set db before initLoader starts the first
 * load. Launched with the extra KltDia set to 1, the screen acts as a picker and returns the
 * tapped row's kod. A long press opens a menu that hands the row's kod, kname or dolg to other
 * screens through static fields before starting them.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class KltActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Copied from MainActivity.db in onCreate and read by getKltData, which the loader calls on a
     * background thread.
     */
    static SQLiteDatabase db;
    /**
     * Reset to -1 in onCreate, then set from the long-pressed row by menu items 1 and 2.
     */
    static int selKod = -1;
    /**
     * dolg of the row chosen with menu item 2; KltDolgActivity formats it as its total label.
     */
    static double DolgKLt = 0;
    SimpleCursorAdapter scAd;
    ListView lvKlt;
    Button btnExit;
    EditText srch;
    /**
     * Current search text; an empty string means no filter. It is static because the static
     * getKltData reads it.
     */
    static String sSrh = "";
    /**
     * Each edit copies the whole field into sSrh and forces loader 0 to run again; the new rows
     * arrive through onLoadFinished.
     */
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
        setContentView(R.layout.activity_klt);
        selKod = -1;
        db = MainActivity.db;
        String[] from = new String[] {  "kname"};
        int[] to = new int[] { R.id.lbKltText};
        // создаем адаптер и настраиваем список

        scAd = new SimpleCursorAdapter(this, R.layout.lbklt_item, null, from, to,0);
        lvKlt = (ListView)findViewById(R.id.lbKlt);
        lvKlt.setDividerHeight(2);
        lvKlt.setAdapter(scAd);

        // Loader id 0 must exist before the text watcher is attached, because the watcher calls
        // getLoader(0) without a null check.
        getLoaderManager().initLoader(0, null, this);

        // Bundle.getInt returns 0 for a missing key, so without KltDia equal to 1 a tap on a row
        // does nothing.
        Bundle ex = getIntent().getExtras();
        if(ex != null) {
            int flDia = ex.getInt("KltDia");
            if (flDia == 1) {
                lvKlt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent();
                        // moves the adapter's cursor to the clicked row
                        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                        int selKod = cursor.getInt(cursor.getColumnIndex("kod"));
                        // The picked kod goes back to the caller under select_kodkl with
                        // RESULT_OK.
                        intent.putExtra("select_kodkl", selKod);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }

        srch = (EditText)findViewById(R.id.edSrch);
        srch.addTextChangedListener(txtSrch);
        srch.clearFocus();
        // sSrh is static and can still hold text from an earlier instance, so it is cleared along
        // with the field.
        sSrh = "";
        srch.setText("");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnExit = (Button) findViewById(R.id.lbKltExitBtn);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lvKlt);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        srch.removeTextChangedListener(txtSrch);
    }

    public static Cursor getKltData(){
        // _id is selected because CursorAdapter needs that column. For sSrh "ab" the query adds
        // where k.kname like '%ab%', with the pattern passed as a bound argument.
        String s1 = "select k._id, k.kod, k.kname, k.dolg from klient k ";
        if (sSrh.equals(""))
            return db.rawQuery(s1 + "order by k.kname ", null);
        else
            return db.rawQuery(s1 + "where k.kname like ? order by k.kname ", new String[] { "%" + sSrh + "%" });
    }
    /**
     * Runs getKltData off the main thread, so each load uses whatever sSrh holds at that moment.
     */
    static class MyCurLoader extends CursorLoader {
        public MyCurLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            return getKltData();
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // These ids 1 to 3 are the ones matched in onContextItemSelected.
        menu.add(0, 1, 0, "Карточка клиента" );
        menu.add(0, 2, 0, "Долги" );
        menu.add(0, 3, 0, "Запись местоположения" );
    }
    @Override
    public boolean onContextItemSelected(MenuItem item ) {
        Cursor crs= scAd.getCursor();
        // point the cursor at the long-pressed row
        if (crs != null && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            crs.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        }
        // Items 1 and 2 act only on a positive client code. Item 3 records the client's location.
        if (item.getItemId() == 1){
            // No extra is attached; the code is left in the static selKod, and the screen opens
            // only when it is positive.
            selKod = crs.getInt(crs.getColumnIndex("kod"));
            if(selKod > 0)
                startActivity(new Intent(this, KartKltActivity.class));
            return true;
        }else{
            if (item.getItemId() == 2) {
                // KltDolgActivity reads kltKod in its query and DolgKLt in its total label, so
                // both must be set before it starts.
                selKod = crs.getInt(crs.getColumnIndex("kod"));
                DolgKLt = crs.getDouble(crs.getColumnIndex("dolg"));
                if (selKod > 0) {
                    KltDolgActivity.kltKod = selKod;
                    startActivity(new Intent(this, KltDolgActivity.class));
                }
                return true;
            }else{
                if (item.getItemId() == 3) {
                    // Item 3 has no positive-code check and passes kname and kod through
                    // GetCoordActivity's static fields.
                    GetCoordActivity.kname = crs.getString(crs.getColumnIndex("kname"));
                    GetCoordActivity.kltKod = crs.getInt(crs.getColumnIndex("kod"));
                    startActivity(new Intent(this, GetCoordActivity.class));
                    return true;
                }
            }
        }
        // Any other item id goes to the superclass.
        return super.onContextItemSelected(item);
    }
    @Override
    public MyCurLoader onCreateLoader(int id, Bundle args) {
        return new MyCurLoader(this);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Replaces the rows shown by the adapter with the latest query result.
        scAd.swapCursor(data);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
