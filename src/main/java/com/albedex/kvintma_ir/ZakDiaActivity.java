/*
 * Edits one order: its header row in ordersag, keyed by the static kodZak, and its lines in
 * ordersod with the same kod. Header fields are shown from the joined cursor cur, which UpdateSag
 * recomputes and re-queries after each change. Lines come from CursorLoader 0 into ZakSodAdapter,
 * and every line edit runs SQL, then forceLoad and UpdateSag. Client, address, payment type,
 * linked order and barcode come back through onActivityResult by request code, while goods picked
 * in TovarActivity come back as a Handler message. kodZak is read in onCreate and in the static
 * loader but never assigned here, so it has to hold the order's key before the activity is
 * created.
 */
package com.albedex.kvintma_ir;

import android.annotation.SuppressLint;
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
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ZakDiaActivity extends Activity  implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request codes for startActivityForResult, each matched once in onActivityResult. The values
     * must stay distinct or one picker's result would be handled as another's.
     */
    private static final int SelKlt = 0;
    private static final int SelAdr = 1;
    private static final int SelTypOpl = 2;
    private static final int SelTypScan = 3;
    private static final int SelAcz = 4;

    /**
     * dtf is the on-screen day.month.two-digit-year form. dtp is the year-month-day text form
     * stored in ordersag and klient and parsed back in UpdateSag.
     */
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yy");
    SimpleDateFormat dtp = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Amounts are shown with exactly two decimals and no grouping, so 1234.5 shows as 1234.50,
     * using the locale's decimal separator.
     */
    DecimalFormat decf = new DecimalFormat("#######0.00");

    TextView lbInfo;
    TextView lbLiz;
    LinearLayout llLiz;

    TextView lbKlt;
    TextView lbAdr;
    TextView lbSkid;
    TextView lbPrim;
    TextView lbDSum;
    TextView lbDD;
    TextView lbParDok;
    TextView lbOpl;
    TextView tbKlt;
    TextView tbAdr;
    TextView tbSkid;
    TextView tbPrim;
    TextView tbDD;
    TextView tbOpl;
    TextView tbStat;
    CheckBox cbDok;
    CheckBox cbSert;
    CheckBox cbAcz;

    /**
     * Key of the order being edited, used in every ordersag and ordersod statement. It is static
     * so the static MyCurLoader can read it without an activity reference.
     */
    static int kodZak;
    /**
     * When true, each UpdateSag call writes MainActivity's current coordinates into the header row
     * again.
     */
    static boolean isNew;
    /**
     * Copy of the header's prov value, refreshed on each UpdateSag that finds the row.
     */
    static int flState;
    /**
     * Order VAT rate. addSod treats a negative value as not yet fixed: it then writes its rate
     * argument into the header and into this field.
     */
    static Double pnds;
    /**
     * _id of the line whose quantity EditTovar is changing, read later by the dialog's OK handler.
     */
    static int idPos;
    /**
     * Order total from the last getSumSak call, checked against MainActivity.minSumOtgr before the
     * status dialog opens.
     */
    static double sumZak;

    ZakSodAdapter sca;
    /**
     * Header cursor for the single ordersag row, left on that row by UpdateSag. Many handlers read
     * columns from its current row, so it must be open and positioned when they run.
     */
    Cursor cur;
    SQLiteDatabase db;
    /**
     * Set to true only while UpdateSag sets cbAcz itself, so cbAczClick ignores that change
     * instead of opening the picker or clearing the link.
     */
    boolean flUpd; //индикатор обновления свойств элемнтов

        /**
         * Builds the two tabs (header and lines), binds all views, opens a first header cursor,
         * starts the line loader and wires the listeners. UpdateSag at the end closes that first
         * cursor and opens a wider query that also joins flgoc, flfgc, kkod and parNum, which
         * AddTovar, the scan path and the linked-order label read.
         */
        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zakdia);

        db = MainActivity.db;

        final TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Sag");
        tabSpec.setIndicator("Заголовок");
        tabSpec.setContent(R.id.ZDLtSag);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Sod");
        tabSpec.setIndicator("Содержимое");
        tabSpec.setContent(R.id.ZDLtSod);
        tabHost.addTab(tabSpec);

        tabHost.setCurrentTab(0);

        lbInfo = (TextView) findViewById(R.id.fZDInfo);
        lbLiz = (TextView) findViewById(R.id.fLiz);
        llLiz = (LinearLayout) findViewById(R.id.ll1);

        lbKlt = (TextView)  findViewById(R.id.fZDKlt);
        lbAdr = (TextView)  findViewById(R.id.fZDAdr);
        lbSkid = (TextView)  findViewById(R.id.fZDSkid);
        lbPrim = (TextView)  findViewById(R.id.fZDPrim);
        lbDD = (TextView)  findViewById(R.id.fZDDD);
        lbParDok = (TextView) findViewById(R.id.lZParDok);

         tbKlt = (TextView)  findViewById(R.id.lZDKlt);
         tbAdr = (TextView)  findViewById(R.id.lZDAdr);
         tbSkid = (TextView) findViewById(R.id.lZDSkid);
         tbPrim = (TextView)  findViewById(R.id.lZDPrim);
         tbDD = (TextView)  findViewById(R.id.lZDDD);
         lbOpl = (TextView) findViewById(R.id.fZDOpl);
         tbOpl = (TextView) findViewById(R.id.lZDOpl);
         tbStat = (TextView) findViewById(R.id.fZDSt);
         lbDSum = (TextView) findViewById(R.id.fZDSum);

        cbDok = (CheckBox) findViewById(R.id.cbDok);
        cbSert = (CheckBox) findViewById(R.id.cbSert);
        cbAcz = (CheckBox) findViewById(R.id.cbAcz);
        cbDok.setOnCheckedChangeListener(cbDokClick);
        cbSert.setOnCheckedChangeListener(cbSertClick);
        cbAcz.setOnCheckedChangeListener(cbAczClick);

        // This cursor is not moved to its row. UpdateSag below replaces it before any handler can
        // read it.
        cur = db.rawQuery("select z.*, k.kname,  k.gtn,  a.ttadres, k.ddog2, k.lizdata2 from ordersag z " +
                "left outer join klient k on z.kodkl = k.kod " +
                "left outer join klt_adres a on z.kad = a.kod " +
                "where z.kod = " + Integer.toString(kodZak), null);

        ListView lvc = (ListView) findViewById(R.id.lbZakSod);
        lvc.setDividerHeight(2);

        // bindView in ZakSodAdapter fills both views itself. These column names still have to
        // exist in the loader's cursor, because SimpleCursorAdapter looks them up when a cursor is
        // swapped in.
        String[] from = new String[] { "tname", "fasov"  };
        // массив ID View-компонентов, в которые убудет помещены данные
        int[] to = new int[] { R.id.fZak1,  R.id.fZak2  };
        // The adapter starts with no cursor, and the list stays empty until onLoadFinished
        // delivers the first one.
        sca = new ZakSodAdapter(this, R.layout.zaksod_item, null, from, to, 0);
        lvc.setAdapter(sca);

        // Loader id 0 is the only loader. Each later refresh reaches it through
        // getLoader(0).forceLoad().
        getLoaderManager().initLoader(0, null, this);

        Button btn = (Button) findViewById(R.id.btnAddTov);
        btn.setOnClickListener(selAddSod_click);

        btn = (Button) findViewById(R.id.btnAddScan);
        btn.setOnClickListener(selAddScan_click);

        btn = (Button) findViewById(R.id.btnZDExit);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lbKlt.setOnClickListener(selKlt_click);
        lbAdr.setOnClickListener(selAdr_click);
        lbDD.setOnClickListener(selDD_click);
        lbPrim.setOnClickListener(selPrim_click);
        // The discount can be edited only when MainActivity.flEnSkid is 1. Otherwise both discount
        // views get no click listener and stay read-only.
        if (MainActivity.flEnSkid == 1)
        lbSkid.setOnClickListener(selSkid_click);
        lbDSum.setOnClickListener(selDSum_click);

        tbKlt.setOnClickListener(selKlt_click);
        tbAdr.setOnClickListener(selAdr_click);
        tbDD.setOnClickListener(selDD_click);
        tbPrim.setOnClickListener(selPrim_click);
        lbOpl.setOnClickListener(selOpl_click);
        tbOpl.setOnClickListener(selOpl_click);
        tbStat.setOnClickListener(selStat_click);
        if (MainActivity.flEnSkid == 1)
        tbSkid.setOnClickListener(selSkid_click);

        // A long press on a line opens the menu built in onCreateContextMenu.
        registerForContextMenu(lvc);
        UpdateSag();
    }

    /**
     * Item ids 1 to 4 are the ones onContextItemSelected checks. Any other id goes to the
     * superclass.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 1, 0, "Добавить позицию");
        menu.add(0, 2, 0, "Изменить позицию");
        menu.add(0, 3, 0, "Удалить позицию");
        menu.add(0, 4, 0, "Добавить предпочтения");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // point the adapter cursor at the long-pressed line
        sca.getCursor().moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        // Ids 1 and 4 open the goods picker in mode 0 and 1. Ids 2 and 3 act on the row the
        // adapter cursor was just moved to.
        if (item.getItemId() == 1) {
            AddTovar(0);
            return true;
        } else if (item.getItemId() == 2) {
            EditTovar();
            return true;
        } else if (item.getItemId() == 3) {
            DelTovar();
            return true;
        } else if (item.getItemId() == 4) {
            AddTovar(1);
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }


    /**
     * A total below the minimum shipment sum only warns. After OK the status dialog still opens,
     * so the status can be changed anyway.
     */
    public View.OnClickListener selStat_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sumZak < MainActivity.minSumOtgr) {
            AlertDialog.Builder adb = new AlertDialog.Builder(ZakDiaActivity.this);
            adb.setTitle("Сообщение");
            adb.setIcon(R.drawable.err);
            adb.setMessage("Сумма заказа меньше суммы минимальной отгрузки " + Double.toString(MainActivity.minSumOtgr) + " грн.");
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                // после подтверждения - выбор состояния
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ShowStatDia();
                }
            });
            adb.show();
            } else ShowStatDia();
        }
    };

    /**
     * The three labels are in stored-value order, so prov 0, 1 and 2 preselect the matching item.
     * updateStat stores the index tapped, so choosing the second item writes prov = 1.
     */
    private void ShowStatDia() {
        final String[] mstatus = {"Оформляется", "Подготовлен к отправке", "Отправлен"};
        // Read from cur's current row, which UpdateSag leaves on the order's header row.
        int prov = cur.getInt(cur.getColumnIndex("prov"));
        AlertDialog.Builder adb = new AlertDialog.Builder(ZakDiaActivity.this);
        adb.setTitle("Состояние заказа");
        adb.setSingleChoiceItems(mstatus, prov, new DialogInterface.OnClickListener() {
            // отправка updateStat()
            public void onClick(DialogInterface dialog, int item) {
                updateStat(item);
                dialog.dismiss();
                }
            });
        adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
            });
        adb.show();
    }

    /**
     * The client cannot change while the order has any line, since the lines were added under the
     * current client. With no lines, the client list opens in picker mode and its result returns
     * under SelKlt.
     */
    public View.OnClickListener selKlt_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sca.getCursor().getCount() > 0) {
                AlertDialog.Builder adb=new AlertDialog.Builder(ZakDiaActivity.this);
                adb.setTitle("Недопустимая операция");
                adb.setMessage("В заказе уже есть записи по товару. Операция не доступна.");
                adb.setIcon(R.drawable.err);
                adb.setPositiveButton("Да",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    } });
                adb.create().show();
            } else {
            Intent intent = new Intent(ZakDiaActivity.this, KltActivity.class);
            intent.putExtra("KltDia", 1);
            startActivityForResult(intent, SelKlt);}
        }
    };

    public View.OnClickListener selAdr_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The address list reads the client code from this static field, not from the intent,
            // so it is set just before the start.
            TTActivity.KlKod = cur.getInt(cur.getColumnIndex("kodkl"));
            Intent intent = new Intent(ZakDiaActivity.this, TTActivity.class);
            intent.putExtra("TTDia", 1);
            startActivityForResult(intent, SelAdr);
        }
    };

    /**
     * Opens the payment-type list in picker mode; the chosen kod comes back under SelTypOpl.
     */
    public View.OnClickListener selOpl_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ZakDiaActivity.this, OplActivity.class);
            intent.putExtra("OplDia", 1);
            startActivityForResult(intent, SelTypOpl);
        }
    };



    /**
     * Edits the note in a dialog limited to 60 characters and prefilled with the current text. The
     * text is passed as a bound argument, so quotes in it need no escaping.
     */
    public View.OnClickListener selPrim_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder adb=new AlertDialog.Builder(ZakDiaActivity.this);
            adb.setTitle("Примечание");
            final EditText et = new EditText(ZakDiaActivity.this);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            InputFilter[] fa = new InputFilter[1];
            fa[0] = new InputFilter.LengthFilter(60);
            et.setFilters(fa);
            et.setText(lbPrim.getText());
            adb.setView(et);
            et.requestFocus();
            adb.setPositiveButton("Да",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    db.execSQL("update ordersag set prim = ? where kod = " + Integer.toString(kodZak),
                            new Object[] { et.getText().toString() });
                    UpdateSag();
                } });
            adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //Отмена
                } });
            AlertDialog alert=adb.create();
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.show();
        }
    };

    /**
     * DatePicker months are zero-based, like Calendar's, so they pass straight to calendar.set.
     * The date is stored in the same text form dtp parses, and UpdateSag then shows it in dtf
     * form.
     */
    public View.OnClickListener selDD_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder adb=new AlertDialog.Builder(ZakDiaActivity.this);
            adb.setTitle("Дата поставки");
            final DatePicker dp = new DatePicker(ZakDiaActivity.this);
            adb.setView(dp);
            adb.setPositiveButton("Да",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Calendar calendar = Calendar.getInstance();
                    int day = dp.getDayOfMonth();
                    int month = dp.getMonth();
                    int year = dp.getYear();
                    calendar.set( year, month, day, 0, 0);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String sDate = sdf.format(calendar.getTime());
                    db.execSQL("update ordersag set dtexec = '" + sDate +
                            "' where kod = " + Integer.toString(kodZak));
                    UpdateSag();
                }
            });
            adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //Отмена
                }
            });
            adb.show();
        }
    };

    public View.OnClickListener selSkid_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSkidka();
        }
    };

    public View.OnClickListener selDSum_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setDSum();
        }
    };


    /**
     * Mode 0 of the goods picker, the same as context item 1.
     */
    public View.OnClickListener selAddSod_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AddTovar(0);
        }
    };

    /**
     * Mode 1 of the goods picker, the same as context item 4.
     */
    public View.OnClickListener selAddSod2_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AddTovar(1);
        }
    };

    /**
     * A barcode can only be priced for a known client, so an order without one (kodkl below 1)
     * gets an error dialog and no scan.
     */
    public View.OnClickListener selAddScan_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cur.getInt(cur.getColumnIndex("kodkl")) < 1) {
                AlertDialog.Builder adb = new AlertDialog.Builder(ZakDiaActivity.this);
                adb.setTitle("Ошибка");
                adb.setIcon(R.drawable.err);
                adb.setMessage("Не задан клиент в заказе!");
                adb.setCancelable(false);
                adb.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                adb.show();
                return;
            }
            // Starts an external scanner by intent action. If no installed app handles it, the
            // exception is caught and only printed, so the button then does nothing visible.
            try {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE,PRODUCT_MODE");
                startActivityForResult(intent, SelTypScan);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the box state as 'T' or 'F' in flnodok. It also fires when UpdateSag sets the box to
     * a different stored value; it then writes the same value back and refreshes once more, and
     * stops because the state no longer changes.
     */
    CompoundButton.OnCheckedChangeListener cbDokClick= new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String flag = (isChecked ? "'T'" : "'F'");
            db.execSQL("update ordersag set flnodok = " + flag +
                    " where kod = " + Integer.toString(kodZak));
            getLoaderManager().getLoader(0).forceLoad();
            UpdateSag();
        }
    };

    /**
     * Same pattern as cbDokClick for the flsert flag.
     */
    CompoundButton.OnCheckedChangeListener cbSertClick= new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String flag = (isChecked ? "'T'" : "'F'");
            db.execSQL("update ordersag set flsert = " + flag +
                    " where kod = " + Integer.toString(kodZak));
            getLoaderManager().getLoader(0).forceLoad();
            UpdateSag();
        }
    };

    /**
     * Unchecking clears the link to a base order (flAcz 'F', parKod 0). Checking opens
     * SelAczActivity to pick one, and the link is stored only when that picker returns a key.
     */
    CompoundButton.OnCheckedChangeListener cbAczClick= new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (flUpd) return;
            if (!isChecked) {

                db.execSQL("update ordersag set flAcz = 'F', parKod = 0  where kod = " + Integer.toString(kodZak));
                getLoaderManager().getLoader(0).forceLoad();
                UpdateSag();
            } else {
                // With no client there is nothing to pick from, so nothing is written or opened.
                if (cur.getInt(cur.getColumnIndex("kodkl")) == 0) return;
                // The picker reads client, this order's key and its date from its static fields,
                // so all three are set before it starts.
                SelAczActivity.KlKod = cur.getInt(cur.getColumnIndex("kodkl"));
                SelAczActivity.KodDok = cur.getInt(cur.getColumnIndex("kod"));
                SelAczActivity.dataDok = cur.getString(cur.getColumnIndex("datadok"));

                Intent intent = new Intent(ZakDiaActivity.this, SelAczActivity.class);
                startActivityForResult(intent, SelAcz);
            }
        }
    };

    /**
     * Loads the order's lines joined with goods name and packing, ordered by _id. It is static and
     * reads the static kodZak and MainActivity.db at each load, so forceLoad always fetches the
     * current order.
     */
    static class MyCurLoader extends CursorLoader {

        @Override
        public Cursor loadInBackground() {
            SQLiteDatabase db = MainActivity.db;
            return db.rawQuery("select z.*, t.tname, t.fasov from ordersod z " +
                    "left outer join tovar t on z.kodtov = t.kod " +
                    "where z.kod = " + Integer.toString(kodZak) +
                    " order by z._id ", null);
        }

        public MyCurLoader(Context context) {
            super(context);
        }
    }

    /**
     * One loader type serves the one id used, 0, so id and args are ignored.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {

        return new MyCurLoader(this);
    }

    /**
     * Hands the fresh line cursor to the adapter, which redraws the list from it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        sca.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked client also sets the address: the first klt_adres row found for that client, or
        // 0 if it has none. With more than one address the address picker opens at once, so the
        // user can pick another.
        if (requestCode == SelKlt && resultCode == Activity.RESULT_OK) {
            Bundle res;
            res = data.getExtras();
            int kod = res.getInt("select_kodkl");
            if (kod > 0) {
                int kodTT = 0;
                int count = 0;
                try {
                    // count is kept to decide, after the update, whether the address picker is
                    // needed.
                    Cursor itcur = MainActivity.db.rawQuery("select * from klt_adres k where k.klkod = " + Integer.toString(kod), null);
                    count = itcur.getCount();
                    if (itcur.getCount() > 0) {
                        itcur.moveToFirst();
                        kodTT = itcur.getInt(itcur.getColumnIndex("kod"));
                    }
                } finally {
                    cur.close();
                }
                db.execSQL("update ordersag set kodkl = " + Integer.toString(kod) + ", kad = " + Integer.toString(kodTT) +
                        " where kod = " + Integer.toString(kodZak));
                UpdateSag();
                if (count > 1) {
                    // UpdateSag has just reopened cur, so kodkl here is the newly stored client.
                    TTActivity.KlKod = cur.getInt(cur.getColumnIndex("kodkl"));
                    Intent intent = new Intent(ZakDiaActivity.this, TTActivity.class);
                    intent.putExtra("TTDia", 1);
                    startActivityForResult(intent, SelAdr);
                }
            }
        }

        // A kod of 0 or less from the address picker leaves the stored address as it is.
        if (requestCode == SelAdr && resultCode == Activity.RESULT_OK) {
            Bundle res;
            res = data.getExtras();
            int kod = res.getInt("select_kodtt");
            if (kod > 0) {
                db.execSQL("update ordersag set kad = " + Integer.toString(kod) +
                        " where kod = " + Integer.toString(kodZak));
                UpdateSag();
            }
        }

        // Same rule for payment type: only a positive kod is stored.
        if (requestCode == SelTypOpl && resultCode == Activity.RESULT_OK) {
            Bundle res;
            res = data.getExtras();
            int kod = res.getInt("select_kodopl");
            if (kod > 0) {
                db.execSQL("update ordersag set kodopl = " + Integer.toString(kod)  +
                        " where kod = " + Integer.toString(kodZak));
                UpdateSag();
            }
        }

        // UpdateSag runs for any result of the base-order picker, including cancel. That resets
        // cbAcz to the stored flag, and flUpd stops the reset from reopening the picker.
        if (requestCode == SelAcz) {
            Bundle res;
            if( resultCode == Activity.RESULT_OK) {
            res = data.getExtras();
            int kod = res.getInt("select_kodZak");
            if (kod > 0) {
                    db.execSQL("update ordersag set parKod = " + Integer.toString(kod) + ", flAcz = 'T'  where kod = " + Integer.toString(kodZak));
                }
            }
            UpdateSag();
        }

        // An empty scan result is ignored. Otherwise the price type is chosen, the goods are
        // looked up by id_scan, and a quantity dialog adds the line.
        if (requestCode == SelTypScan && resultCode == RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            if (!contents.equals("")) {
                // Price-type rule: if flfgc is not 'T', gtnTP is 0. If flfgc is 'T' and flgoc is
                // not, gtnTP is minus the client code, so client 15 gives -15. If both are 'T',
                // the client's gtn is kept.
                int gtnTP = cur.getInt(cur.getColumnIndex("gtn"));
                int kodkl = cur.getInt(cur.getColumnIndex("kodkl"));

                boolean flgoc = cur.getString(cur.getColumnIndex("flgoc")).equals("T");
                boolean flfgc = cur.getString(cur.getColumnIndex("flfgc")).equals("T");

                //если клиент-дочерняя, тип цен это -(его самого), если он установлен
                if (flfgc) {
                    if (!flgoc) {
                        gtnTP = -kodkl;
                    }
                 } else {
                    gtnTP = 0;
                }

                // This local cursor hides the header field cur for the rest of this block. The
                // finally closes only the local one.
                Cursor cur = null;
                final int kod;
                double co;
                try {
                    // LGCO maps a goods group and price type to a price-column number nc, and
                    // IFNULL makes it 0 when no mapping exists. With several goods on one code,
                    // only the first by name is used.
                    cur = db.rawQuery(
                            "select t.*, IFNULL(L.NC, 0) nc FROM (TOVAR T INNER JOIN GROUPTOV G ON T.GROUPTOVAR = G.KOD) " +
                                    "       LEFT OUTER JOIN LGCO L ON  G.KOD = L.KODTG AND L.KODGN= ? " +
                                    " where t.id_scan = ? order by t.tname", new String[] {String.valueOf(gtnTP), contents});
                    if (cur.moveToFirst()) {
                        // co1 is the default price whenever no other column is selected below.
                        co = cur.getDouble(cur.getColumnIndex("co1"));
                        kod = cur.getInt(cur.getColumnIndex("kod"));
                        int nc = cur.getInt(cur.getColumnIndex("nc"));
                        String fds = cur.getString(cur.getColumnIndex("fds"));

                        boolean flNC = nc > 0;

                        // Another column is used only when fds is 'F' and nc is positive. nc 3
                        // reads co3, while a value above 12 matches no case and keeps co1.
                        if (fds.equals("F") & flNC) {
                            switch (nc) {
                                case 1:
                                    co = cur.getDouble(cur.getColumnIndex("co1"));
                                    break;
                                case 2:
                                    co = cur.getDouble(cur.getColumnIndex("co2"));
                                    break;
                                case 3:
                                    co = cur.getDouble(cur.getColumnIndex("co3"));
                                    break;
                                case 4:
                                    co = cur.getDouble(cur.getColumnIndex("co4"));
                                    break;
                                case 5:
                                    co = cur.getDouble(cur.getColumnIndex("co5"));
                                    break;
                                case 6:
                                    co = cur.getDouble(cur.getColumnIndex("co6"));
                                    break;
                                case 7:
                                    co = cur.getDouble(cur.getColumnIndex("co7"));
                                    break;
                                case 8:
                                    co = cur.getDouble(cur.getColumnIndex("co8"));
                                    break;
                                case 9:
                                    co = cur.getDouble(cur.getColumnIndex("co9"));
                                    break;
                                case 10:
                                    co = cur.getDouble(cur.getColumnIndex("co10"));
                                    break;
                                case 11:
                                    co = cur.getDouble(cur.getColumnIndex("co11"));
                                    break;
                                case 12:
                                    co = cur.getDouble(cur.getColumnIndex("co12"));
                                    break;
                            }

                        }
                        // Copies co into a final variable so the dialog's inner class can use it.
                        final double cotp = co;

                        String s = cur.getString(cur.getColumnIndex("tname")) + " " +
                                cur.getString(cur.getColumnIndex("fasov"));


                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setTitle("Ввод количества");
                        adb.setMessage(s);
                        final EditText et = new EditText(this);
                        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        adb.setView(et);
                        et.requestFocus();
                        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // An empty quantity, or a lone point, closes the dialog without
                                // adding a line.
                                if (et.getText().toString().equals("")) return;
                                final Double qt;
                                try {
                                    qt = Double.parseDouble(et.getText().toString());
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                // Adds or replaces the line with the looked-up price and the
                                // order's current VAT rate. addSod applies the order discount to
                                // that price.
                                addSod(kod, qt, cotp, pnds);
                            }
                        });
                        adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Отмена
                            }
                        });
                        AlertDialog alert = adb.create();
                        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        alert.show();
                    } else {
                        Toast toast = Toast.makeText(this,
                                contents + "\n Не известный штрихкод",
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                } finally {
                    cur.close();
                }
            }
        }
    }


    /**
     * Opens the goods list for a client-bound order and gets each chosen item back through a
     * Handler stored in TovarActivity.zdHnd. typesel is the picker mode, 0 for the add button and
     * context item 1, and 1 for context item 4.
     */
    protected void AddTovar(int typesel) {
        // Обработчик сообщений с выбранным товаром
        @SuppressLint("HandlerLeak") Handler resultHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Missing keys read as 0. A kod of 0 means no goods were chosen, so nothing is
                // added.
                int kod = msg.getData().getInt("kod", 0);
                double kol = msg.getData().getDouble("kol", 0);
                double cena = msg.getData().getDouble("cena", 0);
                double nds = msg.getData().getDouble("nds", 0);

                if (kod > 0)  addSod(kod, kol, cena, nds); //добавление строки в базу
            }
        };

        // Moves to the single header row before reading client, price type and flags from it.
        cur.moveToFirst();
        if (cur.getInt(cur.getColumnIndex("kodkl")) < 1) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("Ошибка");
            adb.setIcon(R.drawable.err);
            adb.setMessage("Не задан клиент в заказе!");
            adb.setCancelable(false);
            adb.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            adb.show();
            return;
        }
        // Price type, client, address and the two client flags go in the intent. The order's VAT
        // rate goes through the static field ndsZak.
        Intent intent = new Intent(this, TovarActivity.class);
        intent.putExtra("TovDia", 1);
        intent.putExtra("gtn", cur.getInt(cur.getColumnIndex("gtn")));

        intent.putExtra("kodkl", cur.getInt(cur.getColumnIndex("kodkl")));
        intent.putExtra("kad", cur.getInt(cur.getColumnIndex("kad")));
        intent.putExtra("typsel", typesel);
        boolean flgoc = cur.getString(cur.getColumnIndex("flgoc")).equals("T");
        boolean flfgc = cur.getString(cur.getColumnIndex("flfgc")).equals("T");
        intent.putExtra("flgoc", flgoc);
        intent.putExtra("flfgc", flfgc);
        TovarActivity.ndsZak = cur.getDouble(cur.getColumnIndex("pnds"));
        TovarActivity.zdHnd = resultHandler;
        // Started without a request code, because results arrive as Handler messages, one per item
        // chosen.
        startActivity(intent);
    }

    /**
     * Deletes the line under the adapter cursor, which onContextItemSelected has moved to the
     * long-pressed row. The row's _id is read when Yes is tapped, then the list and total refresh.
     */
    public void DelTovar(){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Удалить позицию?");
        adb.setIcon(R.drawable.help);
        Cursor currentCursor = sca.getCursor();
        String s = currentCursor.getString(currentCursor.getColumnIndex("tname"));
        adb.setMessage(s);
        adb.setCancelable(false);
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Cursor currentCursor = sca.getCursor();
                final int kod =  currentCursor.getInt(currentCursor.getColumnIndex("_id"));
                db.execSQL("delete from ordersod where _id=" + Integer.toString(kod));
                getLoaderManager().getLoader(0).forceLoad();
                UpdateSag();
                dialog.dismiss();
            }
        });
        adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    /**
     * Changes only the quantity of the long-pressed line, keeping its price. The new value is
     * rounded to 3 decimals in SQL, so 1.23456 is stored as 1.235.
     */
    public void EditTovar(){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Новое количество");
        final Cursor currentCursor = sca.getCursor();
        String s = currentCursor.getString(currentCursor.getColumnIndex("tname"));
        adb.setMessage(s);
        idPos =  currentCursor.getInt(currentCursor.getColumnIndex("_id"));
        final EditText et =new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        adb.setView(et);
        et.requestFocus();
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {

            // Anything Double.parseDouble rejects closes the dialog without a change.
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry, or a lone point, leaves the quantity unchanged.
                double qt;
                try {
                    qt = Double.parseDouble(et.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                db.execSQL("update  ordersod set kol = Round("+ Double.toString(qt) +",3) where _id=" + Integer.toString(idPos));
                getLoaderManager().getLoader(0).forceLoad();
                UpdateSag();
                dialog.dismiss();
            } });
        adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            } });
        AlertDialog alert=adb.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Adds a line or overwrites an existing one for the same goods in this order, so picking the
     * same goods again replaces the quantity and price instead of adding to them. cur must be on
     * the header row, since the order discount is read from it.
     */
    public void addSod(int kodPrt, double kolv, double coTp, double pnds) {
        ContentValues cv = new ContentValues();
        cv.put("kod", kodZak);
        cv.put("kodtov", kodPrt);
        // Quantity is kept to 3 decimals: 2.34567 becomes 2.346.
        cv.put("kol", Math.round(kolv*1000.)/1000.);
        //цена с учётом скидки по заказу
        cv.put("co", Math.round(coTp*(1. - cur.getDouble(cur.getColumnIndex("skid"))/100.)*100.)/100.);

        Cursor itcur = db.rawQuery("select * from ordersod where kod = " + Integer.toString(kodZak) +
                " and kodtov = " + Integer.toString(kodPrt), null);
        try {
            if (itcur.moveToFirst()) {
                db.update("ordersod", cv, "kod = " + Integer.toString(kodZak) + " and kodtov = " + Integer.toString(kodPrt), null);
            } else {
                db.insert("ordersod", null, cv);
            }
            // The first line added while the stored rate is negative sets the order's rate in both
            // the header and the static field.
            if (ZakDiaActivity.pnds < 0) {
                ContentValues cvZag = new ContentValues();
                cvZag.put("pnds", pnds);
                db.update("ordersag", cvZag, "kod = " + Integer.toString(kodZak), null);
                ZakDiaActivity.pnds = pnds;
            }
        } finally {
            itcur.close();
        }
        getLoaderManager().getLoader(0).forceLoad();
        UpdateSag();
    }

    /**
     * Asks for an order discount percent; an empty entry or a value Double.parseDouble rejects
     * leaves it unchanged.
     */
    public void setSkidka() {
        AlertDialog.Builder adb = new AlertDialog.Builder(ZakDiaActivity.this);
        adb.setTitle("Скидка по заказу");
        adb.setMessage("% скидки");
        final EditText et = new EditText(ZakDiaActivity.this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        adb.setView(et);
        et.requestFocus();
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (et.getText().toString().equals("")) return;
                // A signed value is accepted here and passed on to updateSkid. A lone sign or
                // point changes nothing.
                final Double skid;
                try {
                    skid = Double.parseDouble(et.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                updateSkid(skid);
                dialog.dismiss();
            }
        });
        adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Отмена
            }
        });
        AlertDialog alert = adb.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Asks for the per-vehicle sum (dsum); empty or unparsable input keeps the stored value.
     */
    public void setDSum() {
        AlertDialog.Builder adb = new AlertDialog.Builder(ZakDiaActivity.this);
        adb.setTitle("Сумма на машину");
        adb.setMessage("Сумма");
        final EditText et = new EditText(ZakDiaActivity.this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        adb.setView(et);
        et.requestFocus();
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (et.getText().toString().equals("")) return;
                // A lone sign or point changes nothing.
                final Double dsum;
                try {
                    dsum = Double.parseDouble(et.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                updateDSum(dsum);
                dialog.dismiss();
            }
        });
        adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Отмена
            }
        });
        AlertDialog alert = adb.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Rescales every stored line price from the old discount to the new one, because prices are
     * stored with the discount already applied. Going from 10% to 20% gives s = 0.8 / 0.9, about
     * 0.8889, so a price of 90 becomes 80.00. Each change rounds again to 2 decimals.
     */
    public void updateSkid(double skid){
        Double s = (1. - skid/100)/(1. - cur.getDouble(cur.getColumnIndex("skid"))/100);
        // The header discount and the line prices change in one transaction, so either both are
        // written or neither is.
        db.beginTransaction();
        try {
            db.execSQL("update ordersag set skid = " + Double.toString(skid) +
                    " where kod = " + Integer.toString(kodZak));
            db.execSQL("update ordersod set co = Round(co * " + Double.toString(s)  + ", 2) where kod = " + Integer.toString(kodZak));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getLoaderManager().getLoader(0).forceLoad();
        UpdateSag();
    }

    /**
     * Stores the per-vehicle sum without touching any line.
     */
    public void updateDSum(double dsum1){
        db.execSQL("update ordersag set dsum = " + Double.toString(dsum1) +
                " where kod = " + Integer.toString(kodZak));

        getLoaderManager().getLoader(0).forceLoad();
        UpdateSag();
    }

    /**
     * stat is the dialog index 0 to 2 and is stored as prov.
     */
    public void updateStat(int stat) {
        db.execSQL("update ordersag set prov = " + Integer.toString(stat) + " where kod = " + Integer.toString(kodZak));
        getLoaderManager().getLoader(0).forceLoad();
        UpdateSag();
    }

    /**
     * Recomputes the total from the lines and writes it to the header before re-reading, so the
     * info label shows the new sum. It then reloads cur and redraws every header field.
     */
    public void UpdateSag() {
        double nSum;
        nSum = getSumSak();
        sumZak = nSum;
            db.execSQL("update ordersag set so = Round(" + Double.toString(nSum) + ",2) where kod = " + Integer.toString(kodZak));

            if (isNew) {
                //адрес записи
                db.execSQL("update ordersag set coord_x = " + Double.toString(MainActivity.coord_x) + ", coord_y = " + Double.toString(MainActivity.coord_y) +
                        " where kod = " + Integer.toString(kodZak));
            }
        // The old cursor is closed before the field is given the new query.
        cur.close();
        // This query adds the client flags flgoc and flfgc, kkod to tell whether the client row
        // exists, and parNum from a self-join to the linked base order.
        cur = db.rawQuery("select z.*, k.kname, k.gtn, k.flgoc, k.flfgc, a.ttadres, k.ddog2, k.lizdata2, k.kod kkod, z2.num as parNum from ordersag z " +
                "left outer join klient k on z.kodkl = k.kod " +
                "left outer join klt_adres a on z.kad = a.kod " +
                "left outer join ordersag z2 on z.parKod = z2.kod " +
                "where z.kod = " + Integer.toString(kodZak), null);

        // If the header row is missing, no view is updated.
        if (cur.moveToFirst()) {

            // If the order date cannot be parsed, the raw stored text is shown instead.
            String fDat=cur.getString(cur.getColumnIndex("datadok"));
            String liz_text = "";
            // Warnings appear only when the client row exists. The contract warning shows when the
            // order date is after ddog2. The license warning shows when the order date is after
            // lizdata2, only if MainActivity.flLiz is 1. A null or unparsable date in either field
            // ends the block and leaves both warnings empty.
            try {
                Date dZak = dtp.parse(cur.getString(cur.getColumnIndex("datadok")));
                fDat=dtf.format(dZak);
                Date dDog2 = dtp.parse(cur.getString(cur.getColumnIndex("ddog2")));
                Date dLiz = dtp.parse(cur.getString(cur.getColumnIndex("lizdata2")));
                if (cur.getInt(cur.getColumnIndex("kkod")) > 0) {
                    if ((dZak.compareTo(dDog2)) > 0)
                        liz_text = "Отсутствует или просрочен договор! ";
                    if (MainActivity.flLiz == 1 && (dZak.compareTo(dLiz)) > 0) {
                        if (!liz_text.equals("")) {
                            liz_text = liz_text + "\n";
                        }
                        liz_text = liz_text +"Отсутствует или просрочена лицензия! ";
                    };
                }
            } catch (Exception ex){};

            lbInfo.setText("Заказ № " + cur.getString(cur.getColumnIndex("num")) + " от " + fDat +
                "\n  сумма " + decf.format(cur.getDouble(cur.getColumnIndex("so"))));

            // INVISIBLE keeps the warning row's space in the layout, so the fields below do not
            // move.
            if (liz_text.equals("")) llLiz.setVisibility(View.INVISIBLE);
            else llLiz.setVisibility(View.VISIBLE);
            lbLiz.setText(liz_text);

            lbKlt.setText(cur.getString(cur.getColumnIndex("kname")));
            lbAdr.setText(cur.getString(cur.getColumnIndex("ttadres")));
            lbPrim.setText(cur.getString(cur.getColumnIndex("prim")));
            lbSkid.setText(decf.format(cur.getDouble(cur.getColumnIndex("skid"))));
            lbDSum.setText(decf.format(cur.getDouble(cur.getColumnIndex("dsum"))));
            // the name of the chosen payment type
            Cursor opl = db.rawQuery("select name from spropl where kod = ?", new String[] {Integer.toString(cur.getInt(cur.getColumnIndex("kodopl")))});
            lbOpl.setText(opl.moveToFirst() ? opl.getString(0) : "");
            opl.close();
            // parNum is null when no base order is linked, so the label is cleared.
            if (cur.getString(cur.getColumnIndex("parNum")) != null)
                lbParDok.setText("Основание\nЗаказ № " + cur.getString(cur.getColumnIndex("parNum")));
            else lbParDok.setText("");

            // A null flag in the database counts as 'F', so the box is shown unchecked.
            String flnodok = cur.getString(cur.getColumnIndex("flnodok"));
            if (flnodok == null) flnodok = "F";
            cbDok.setChecked(flnodok.equals("T"));
            String flsert = cur.getString(cur.getColumnIndex("flsert"));
            if (flsert == null) flsert = "F";
            cbSert.setChecked(flsert.equals("T"));
            String flAcz = cur.getString(cur.getColumnIndex("flAcz"));
            if (flAcz == null) flAcz = "F";
            // The flag is cleared in finally, so an exception in setChecked cannot leave
            // cbAczClick muted.
            flUpd = true;
            try {
            cbAcz.setChecked(flAcz.equals("T"));
            }
            finally {flUpd = false;}

            // A delivery date that is missing or cannot be parsed is shown as stored.
            String dDD = cur.getString(cur.getColumnIndex("dtexec"));
            try {
                dDD = dtf.format(dtp.parse(dDD));
            } catch (Exception ex) {
            };
            lbDD.setText(dDD);

            // Only prov values 0, 1 and 2 change the image and text. Any other value leaves the
            // previous ones.
            int iSt = cur.getInt(cur.getColumnIndex("prov"));
            flState = iSt;
            ImageView im = (ImageView) findViewById(R.id.stImg);
            if (iSt == 0) {
                im.setImageResource(R.drawable.sz1);
                tbStat.setText("Оформляется");
            }
            if (iSt == 1) {
                im.setImageResource(R.drawable.sz2);
                tbStat.setText("Подготовлен к отправке");
            }
            if (iSt == 2) {
                im.setImageResource(R.drawable.sz3);
                tbStat.setText("Отправлен");
            }
        }
    }

    /**
     * Sums quantity times price over this order's lines. With no lines, SQL sum gives NULL, which
     * getDouble reads as 0, so an empty order totals 0.
     */
    public double getSumSak() {
        double ret = 0;
        Cursor itcur = db.rawQuery("select sum(kol*co) as so from ordersod where kod = " + Integer.toString(kodZak), null);
        try {
            if (itcur.moveToFirst()) {
                ret = itcur.getDouble(itcur.getColumnIndex("so"));
            }
        } finally {
            itcur.close();
        }
        return ret;
    }

    /**
     * Draws each line as code, name and packing, then quantity times price equals amount. Quantity
     * has 3 decimals and money has 2.
     */
    public class ZakSodAdapter extends SimpleCursorAdapter {
        DecimalFormat dfs = new DecimalFormat("#######0.00");
        DecimalFormat dfk = new DecimalFormat("#######0.000");
        private int layout;

        public ZakSodAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.layout = layout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A line with kol 2.5 and co 40 shows 2.500 X 40.00 = 100.00. The amount is computed
            // here, not stored.
            String s = cursor.getString(cursor.getColumnIndex("kodtov")) + "   " +
                    cursor.getString(cursor.getColumnIndex("tname")) + "  " +
                    cursor.getString(cursor.getColumnIndex("fasov"));
            ((TextView) view.findViewById(R.id.fZak1)).setText(s);
            // количество X цена = сумма позиции
            String s1 = dfk.format(cursor.getDouble(cursor.getColumnIndex("kol"))) + " X " +
                    dfs.format(cursor.getDouble(cursor.getColumnIndex("co"))) + "      = " +
                    dfs.format(cursor.getDouble(cursor.getColumnIndex("co")) *
                            cursor.getDouble(cursor.getColumnIndex("kol")));
            ((TextView) view.findViewById(R.id.fZak2)).setText(s1);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates the layout given to the constructor. CursorAdapter's getView also calls
            // bindView after newView, so a new row is bound twice.
            View view = LayoutInflater.from(context).inflate(layout, parent, false);
            bindView(view, context, cursor);
            return view;
        }
    }


}
