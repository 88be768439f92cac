/*
 * Shows and edits one exchange or return document. The header is a row in ordersag and its product
 * lines are rows in ordersod, both keyed by the static kodZak, which must be set before the
 * activity starts. The header tab reads the header cursor cur, which UpdateSag closes, re-queries
 * and renders after every change; UpdateSag also refreshes the shared state typDok, kodOZ, sumOZ
 * and sumZak. The line list on the second tab comes from MyCurLoader through loader 0, which is
 * force-reloaded after each write to ordersod. New lines arrive from TovarActivity through a
 * Handler or from a barcode scan, and both paths end in addSod.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Edits document kodZak through two tabs; header fields open dialogs or chooser activities whose
 * results are written straight to ordersag.
 */
public class VosvActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * When true, every UpdateSag call also stamps the header with MainActivity's current
     * coordinates.
     */
    static boolean isNew;
    SQLiteDatabase db;
    /**
     * dtf is the display format and dtp the stored format; UpdateSag parses with dtp and formats
     * with dtf, so a stored yyyy-MM-dd value appears as dd.MM.yy.
     */
    SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yy");
    SimpleDateFormat dtp = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Two fixed decimals with no grouping, e.g. 1234.5 becomes "1234.50" and 0 becomes "0.00".
     */
    DecimalFormat decf = new DecimalFormat("#######0.00");
    TextView lbInfo, lbKlt, lbAdr, lbPrim, lbDD;
    TextView tbKlt, tbAdr, tbPrim, tbDD;
    TextView tbStat, tbTD, tbOZ;
    ZakSodAdapter sca;
    /**
     * Header row of the open document; handlers read it at its first row, and UpdateSag replaces
     * it with a fresh query each time.
     */
    Cursor cur;
    /**
     * Static, so the loader (a static class) and other activities see the same document key;
     * flState mirrors the prov column after each UpdateSag.
     */
    static int kodZak, flState, idPos;
    /**
     * Current total of kol*co over the document's lines, refreshed by UpdateSag and used by addSod
     * for the return limit.
     */
    static double sumZak;
    /**
     * Line total of the linked main order; UpdateSag only updates it when kodOZ is nonzero, so
     * otherwise it keeps its last value, starting at 0.0.
     */
    Double sumOZ = 0.0;
    /**
     * Key of the linked main order taken from the aliased parKod column, 0 when there is no link.
     */
    int kodOZ = 0;
    boolean flUpd;
    Intent tovar;
    Context cTovar;
    /**
     * Document type from the typd column: 3 shows as exchange and 4 as return.
     */
    int typDok;
    /**
     * VAT rate of the document; a negative value means no rate yet, and addSod then takes the rate
     * of the line being added and saves it to the header.
     */
    static Double pnds;

    /**
     * Request codes; onActivityResult tells each chooser's answer apart by these values.
     */
    private static final int SelKlt = 0;
    private static final int SelAdr = 1;
    private static final int SelTypScan = 3;
    private static final int SelAcz = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vosv);
        Button btnAddTov, btnAddScan;
        // Reuses the database opened by MainActivity; every query here goes through it.
        db = MainActivity.db;

        TabHost th = findViewById(R.id.tabhost);

        // setup() is needed before tabs are added to a TabHost that was found by id rather than
        // hosted by a TabActivity.
        th.setup();
        TabHost.TabSpec spec = th.newTabSpec("Sag");
        spec.setIndicator("Заголовок");
        spec.setContent(R.id.ZDLtSag);

        TabHost.TabSpec spec2 = th.newTabSpec("Sod");
        spec2.setIndicator("Содержимое");
        spec2.setContent(R.id.ZDLtSod);

        th.addTab(spec);
        th.addTab(spec2);
        th.setCurrentTab(0);

        this.lbInfo = findViewById(R.id.fZDInfo);
        this.lbKlt = findViewById(R.id.fZDKlt);
        this.lbAdr = findViewById(R.id.fZDAdr);
        this.lbPrim = findViewById(R.id.fZDPrim);
        this.lbDD = findViewById(R.id.fZDDD);

        this.tbKlt = findViewById(R.id.lZDKlt);
        this.tbAdr = findViewById(R.id.lZDAdr);
        this.tbPrim = findViewById(R.id.lZDPrim);
        this.tbDD = findViewById(R.id.lZDDD);
        this.tbStat = findViewById(R.id.fZDSt);
        this.tbTD = findViewById(R.id.ftV);
        this.tbOZ = findViewById(R.id.ftOZ);

        // Opens a first header cursor so cur is never null; the UpdateSag call at the end of
        // onCreate closes it and runs the wider query that supplies flgoc, flfgc, parNum and the
        // aliased parKod.
        String sql = "select z.*, k.kname,  k.gtn,  a.ttadres, k.ddog2, k.lizdata2 " +
                "from ordersag z left outer join klient k on z.kodkl = k.kod " +
                "left outer join klt_adres a on z.kad = a.kod where z.kod = " + Integer.toString(kodZak);

        cur = db.rawQuery(sql, null);

        ListView lb = findViewById(R.id.lbZakSod);
        lb.setDividerHeight(2);

        // The adapter starts without a cursor; onLoadFinished hands it the line list once loader 0
        // finishes.
        sca = new ZakSodAdapter(this, R.layout.zaksod_item,
                null, new String[]{"tname", "fasov"},
                new int[]{R.id.fZak1, R.id.fZak2},
                0);

        //загрузка списка
        lb.setAdapter(sca);
        // Loader id 0 is the only loader; after a write to ordersod, code calls
        // getLoader(0).forceLoad() to refresh the list.
        getLoaderManager().initLoader(0, null, this);

        //кнопки формы
        btnAddTov = findViewById(R.id.btnAddTov);
        btnAddTov.setOnClickListener(selAddSod_click);

        btnAddScan = findViewById(R.id.btnAddScan);
        btnAddScan.setOnClickListener(selAddScan_click);

        Button btnExit = findViewById(R.id.btnZDExit);
        btnExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }
        );

        this.lbKlt.setOnClickListener(selKlt_click);
        this.lbAdr.setOnClickListener(selAdr_click);
        this.lbDD.setOnClickListener(selDD_click);
        this.lbPrim.setOnClickListener(selPrim_click);

        this.tbKlt.setOnClickListener(selKlt_click);
        this.tbAdr.setOnClickListener(selAdr_click);
        this.tbDD.setOnClickListener(selDD_click);
        this.tbPrim.setOnClickListener(selPrim_click);
        this.tbTD.setOnClickListener(selTD_click);
        this.tbStat.setOnClickListener(selStat_click);
        this.tbOZ.setOnClickListener(selOZ_click);

        // Long-pressing a line opens the menu built in onCreateContextMenu.
        registerForContextMenu(lb);
        // Fills the header tab and sets sumZak, typDok, kodOZ and sumOZ before any handler reads
        // them.
        UpdateSag();
    }

    // создаем контекстное меню
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        // Item ids 1 to 3 are the ids onContextItemSelected dispatches on.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 1, 0, "Добавить позицию");
        menu.add(0, 2, 0, "Изменить позицию");
        menu.add(0, 3, 0, "Удалить позицию");
    }

    // меню
    public boolean onContextItemSelected(MenuItem item) {
        // point the adapter cursor at the long-pressed line
        sca.getCursor().moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        // EditTovar and DelTovar read the row at the adapter cursor's current position, so the
        // positioning above must happen before they run.
        if (item.getItemId() == 1) {
            AddTovar();
            return true;
        } else if (item.getItemId() == 2) {
            EditTovar();
            return true;
        } else if (item.getItemId() == 3) {
            DelTovar();
            return true;
        }
        return super.onContextItemSelected(item);
    }


    public OnClickListener selStat_click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowStatDia();
        }
    };

    public OnClickListener selTD_click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowTDDia();
        }
    };

    /**
     * Lets the user pick status 0 to 2; the stored prov value is the index of the preselected
     * item, and the chosen index is written back unchanged.
     */
    private void ShowStatDia() {
        final String[] ss = {
                "Оформляется",
                "Подготовлен к отправке",
                "Отправлен",
        };

        int zp = cur.getInt(cur.getColumnIndex("prov"));

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Состояние заказа");
        b.setSingleChoiceItems(ss, zp,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int whichButton) {
                        updateStat(whichButton);
                        d.dismiss();
                    }
                }
        );
        b.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        b.show();
    }

    /**
     * Lets the user switch the document between exchange and return.
     */
    private void ShowTDDia() {
        final String[] ss = {
                "Обмен",
                "Возврат",
        };

        // The typd column holds 3 for an exchange and 4 for a return, so 3 is subtracted to get
        // the dialog index: typd 4 preselects index 1, "Возврат". The click handler below adds the 3
        // back before storing.
        int zp = cur.getInt(cur.getColumnIndex("typd")) - 3;

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Состояние заказа");
        b.setSingleChoiceItems(ss, zp,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int whichButton) {
                        updateTypD(whichButton + 3);
                        d.dismiss();
                    }
                }
        );
        b.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        b.show();
    }

    /**
     * Writes the new status, reloads the line list and redraws the header so the status text and
     * icon follow.
     */
    public void updateStat(int num) {
        db.execSQL("update ordersag set prov = " + Integer.toString(num) + " where kod = " + Integer.toString(kodZak));
        getLoaderManager().getLoader(0).forceLoad();
        UpdateSag();
    }

    /**
     * Same write-reload-refresh sequence as updateStat, for the document type.
     */
    public void updateTypD(int num) {
        db.execSQL("update ordersag set typD = " + Integer.toString(num) + " where kod = " + Integer.toString(kodZak));
        getLoaderManager().getLoader(0).forceLoad();
        UpdateSag();
    }


    /**
     * Opens TovarActivity to pick a product; the pick comes back as a Message to the Handler
     * below, whose Bundle holds kod, kol, cena and nds.
     */
    protected void AddTovar() {

        Handler mHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle result = msg.getData();
                int kodtov = result.getInt("kod", 0);
                double coln = result.getDouble("kol", 0);
                double con = result.getDouble("cena", 0);
                double ndsn = result.getDouble("nds", 0);

                // A product key of 0 (also the default for a missing kod) means nothing was
                // chosen, so no line is added.
                if (kodtov > 0) {
                    addSod(kodtov, coln, con, ndsn);
                }

            } // handleMessage
        };

        // Moves the header cursor to its only row before its columns are read.
        cur.moveToFirst();

        // A client must be set first; later steps pass the client, its address and its flags to
        // the product picker.
        if (cur.getInt(cur.getColumnIndex("kodkl")) < 1) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Ошибка");
            ad.setIcon(R.drawable.err);
            ad.setMessage("Не задан клиент в заказе!");
            ad.setCancelable(false);
            ad.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
            return;
        }

        // A return (typDok 4) needs a linked main order unless MainActivity.flVosv is nonzero;
        // addSod checks the same condition before it compares totals.
        if (typDok == 4 & kodOZ == 0 & MainActivity.flVosv == 0) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Ошибка");
            ad.setIcon(R.drawable.err);
            ad.setMessage("Не выбрана основная заявка!");
            ad.setCancelable(false);
            ad.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
            return;
        }

        tovar = new Intent(this, TovarActivity.class);

        tovar.putExtra("TovDia", 1);
        tovar.putExtra("gtn", cur.getInt(cur.getColumnIndex("gtn")));
        tovar.putExtra("kodkl", cur.getInt(cur.getColumnIndex("kodkl")));
        tovar.putExtra("kad", cur.getInt(cur.getColumnIndex("kad")));
        tovar.putExtra("typsel", 0);
        // The client's flgoc and flfgc columns hold "T" for set, so they are passed as booleans.
        tovar.putExtra("flgoc", cur.getString(cur.getColumnIndex("flgoc")).equals("T"));
        tovar.putExtra("flfgc", cur.getString(cur.getColumnIndex("flfgc")).equals("T"));
        tovar.putExtra("typd", typDok);
        tovar.putExtra("sumOZ", sumOZ);
        tovar.putExtra("curSum", sumZak);
        // The picker gets the VAT rate and the Handler through static fields, so both must be
        // assigned before startActivity.
        TovarActivity.ndsZak = cur.getDouble(cur.getColumnIndex("pnds"));

        TovarActivity.zdHnd = mHandle;
        startActivity(tovar);
    }

    /**
     * Asks to confirm, then deletes the line under the adapter cursor by its _id and refreshes the
     * list and the total.
     */
    public void DelTovar() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Удалить позицию?");
        ad.setIcon(R.drawable.help);

        Cursor cur = sca.getCursor();
        ad.setMessage(cur.getString(cur.getColumnIndex("tname")));

        ad.setCancelable(false);
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Cursor cur = sca.getCursor();
                int k = cur.getInt(cur.getColumnIndex("_id"));
                db.execSQL("delete from ordersod where _id=" + Integer.toString(k));
                getLoaderManager().getLoader(0).forceLoad();
                UpdateSag();
                dialog.dismiss();

            }
        });

        ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        ad.show();
    }

    /**
     * Replaces the quantity of the line under the adapter cursor; its _id is kept in
     * ZakDiaActivity.idPos so the button handler can read it after the dialog closes.
     */
    public void EditTovar() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Новое количество");

        Cursor cur = sca.getCursor();
        ad.setMessage(cur.getString(cur.getColumnIndex("tname")));
        ZakDiaActivity.idPos = cur.getInt(cur.getColumnIndex("_id"));

        final EditText et = new EditText(this);
        // Numeric keyboard with a decimal point; values that do not parse make the handler return
        // without a write.
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ad.setView(et);
        et.requestFocus();

        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input, or a lone point, leaves the quantity unchanged. The SQL rounds the
                // new quantity to three decimals, the same as addSod.
                if (et.getText().toString().equals("")) {
                    return;
                }

                double colNew;
                try {
                    colNew = Double.parseDouble(et.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }

                String sql = "update  ordersod set kol = Round(" + Double.toString(colNew) + ",3) where _id=" + Integer.toString(ZakDiaActivity.idPos);

                db.execSQL(sql);

                getLoaderManager().getLoader(0).forceLoad();
                UpdateSag();

                dialog.dismiss();
            }
        });

        ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The dialog is created before it is shown so its window can request the soft keyboard at
        // once.
        Dialog d = ad.create();
        d.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        d.show();
    }


    //диалоги редактирования
    public OnClickListener selKlt_click = new OnClickListener() {
        // The client cannot be changed while the adapter holds any line; otherwise KltActivity
        // opens and its answer arrives under SelKlt.
        public void onClick(View v) {

            if (sca.getCursor().getCount() > 0) {
                AlertDialog.Builder ad = new AlertDialog.Builder(VosvActivity.this);
                ad.setTitle("Недопустимая операция");
                ad.setMessage("В документе уже есть записи по товару. Операция не доступна.");
                ad.setIcon(R.drawable.err);
                ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
                AlertDialog ad1 = ad.create();
                ad1.show();
                return;

            }

            Intent KltAcz = new Intent(VosvActivity.this, KltActivity.class);
            KltAcz.putExtra("KltDia", 1);
            startActivityForResult(KltAcz, SelKlt);
        }
    };

    public OnClickListener selOZ_click = new OnClickListener() {
        public void onClick(View v) {

            // Needs a client; the client, document key and document date reach SelAczActivity
            // through its static fields, and the pick comes back under SelAcz.
            if (cur.getInt(cur.getColumnIndex("kodkl")) == 0) {
                return;
            }

            SelAczActivity.KlKod = cur.getInt(cur.getColumnIndex("kodkl"));
            SelAczActivity.KodDok = cur.getInt(cur.getColumnIndex("kod"));
            SelAczActivity.dataDok = cur.getString(cur.getColumnIndex("datadok"));
            Intent intTT = new Intent(VosvActivity.this, SelAczActivity.class);

            startActivityForResult(intTT, SelAcz);

        }
    };

    public OnClickListener selAdr_click = new OnClickListener() {
        public void onClick(View v) {
            // The address chooser lists addresses of the header's current client, passed through
            // the static TTActivity.KlKod.
            TTActivity.KlKod = cur.getInt(cur.getColumnIndex("kodkl"));
            Intent intTT = new Intent(VosvActivity.this, TTActivity.class);
            intTT.putExtra("TTDia", 1);
            startActivityForResult(intTT, SelAdr);
        }
    };

    /**
     * Picks the exchange date and stores it as yyyy-MM-dd in dtexec; the line list is not reloaded
     * because no line changes.
     */
    public OnClickListener selDD_click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder ad = new AlertDialog.Builder(VosvActivity.this);
            ad.setTitle("Дата обмена");

            final DatePicker et = new DatePicker(VosvActivity.this);
            ad.setView(et);

            ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int day = et.getDayOfMonth();
                    // DatePicker months start at 0, as Calendar.set expects, so the month passes
                    // through unchanged.
                    int month = et.getMonth();
                    int year = et.getYear();

                    Calendar c = Calendar.getInstance();
                    c.set(year, month, day, 0, 0);

                    SimpleDateFormat dtp = new SimpleDateFormat("yyyy-MM-dd");
                    String s = dtp.format(c.getTime());
                    db.execSQL("update ordersag set dtexec = '" + s + "' where kod = " + Integer.toString(kodZak));
                    UpdateSag();
                }
            });

            ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            ad.show();
        }
    };

    /**
     * Edits the note with a 60-character limit, prefilled from the current label.
     */
    public OnClickListener selPrim_click = new OnClickListener() {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder ad = new AlertDialog.Builder(VosvActivity.this);
            ad.setTitle("Примечание");

            final EditText et = new EditText(VosvActivity.this);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            et.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(60)
            });

            et.setText(lbPrim.getText());

            ad.setView(et);
            et.requestFocus();

            ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The note text is bound as an argument rather than pasted into the SQL, so
                    // quotes in it do not break the statement.
                    db.execSQL("update ordersag set prim = ? where kod = " + Integer.toString(kodZak),
                            new Object[]{et.getText().toString()});
                    UpdateSag();
                }

            });

            ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            Dialog d = ad.create();
            d.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            d.show();
        }
    };


    public OnClickListener selAddSod_click = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AddTovar();
        }
    };

    /**
     * Needs a client, then starts an external barcode scanner through the ZXing SCAN intent
     * action; the code comes back under SelTypScan.
     */
    public OnClickListener selAddScan_click = new OnClickListener() {

        public void onClick(View v) {

            if (cur.getInt(cur.getColumnIndex("kodkl")) < 1) {
                AlertDialog.Builder ad = new AlertDialog.Builder(VosvActivity.this);
                ad.setTitle("Ошибка");
                ad.setIcon(R.drawable.err);
                ad.setMessage("Не задан клиент в документе!");
                ad.setCancelable(false);
                ad.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.show();
                return;
            }


            try {
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE,PRODUCT_MODE");
                // If no installed app handles the intent, startActivityForResult throws
                // ActivityNotFoundException, which the catch below logs.
                startActivityForResult(intent, SelTypScan);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code has its own branch; several branches re-query and redraw the header
        // through UpdateSag.
        super.onActivityResult(requestCode, resultCode, data);
        int kodc;

        int selectedKodkl, selectedKodtt;

        // After a client is picked, its first address becomes the header address (0 if it has
        // none), and with more than one address the address chooser opens.
        if (requestCode == SelKlt & resultCode == RESULT_OK) {
            selectedKodkl = data.getExtras().getInt("select_kodkl");

            int dopTT = 0;
            if (selectedKodkl > 0) {
                int kod;
                try {
                    // This local cursor hides the header field cur inside the try block.
                    Cursor cur = MainActivity.db.rawQuery("select * from klt_adres k where k.klkod = " + Integer.toString(selectedKodkl), null);
                    dopTT = cur.getCount();
                    kod = 0;
                    if (dopTT > 0) {
                        cur.moveToFirst();
                        kod = cur.getInt(cur.getColumnIndex("kod"));
                    }
                } finally {
                    this.cur.close();
                }

                String sql = "update ordersag set kodkl = " + Integer.toString(selectedKodkl) + ", kad = " + Integer.toString(kod) +
                        " where kod = " + Integer.toString(kodZak);
                db.execSQL(sql);
                UpdateSag();

                if (dopTT > 1) {
                    TTActivity.KlKod = cur.getInt(cur.getColumnIndex("kodkl"));
                    Intent intTT = new Intent(VosvActivity.this, TTActivity.class);
                    intTT.putExtra("TTDia", 1);
                    startActivityForResult(intTT, SelAdr);
                }
            }
        }


        // Links the chosen main order through parKod and sets flAcz to 'T'; UpdateSag runs even on
        // cancel.
        if (requestCode == SelAcz) {
            if (resultCode == RESULT_OK) {
                int selKod = data.getExtras().getInt("select_kodZak");
                if (selKod > 0) {
                    String sql = "update ordersag set parKod = " + Integer.toString(selKod) + ", flAcz = 'T'" +
                            "  where kod = " + Integer.toString(kodZak);
                    db.execSQL(sql);
                }
            }
            UpdateSag();
        }


        // Stores the chosen address key; a key of 0 or less is ignored.
        if (requestCode == SelAdr & resultCode == RESULT_OK) {
            selectedKodtt = data.getExtras().getInt("select_kodtt");

            if (selectedKodtt > 0) {
                String s = "update ordersag set kad = " + Integer.toString(selectedKodtt) +
                        " where kod = " + Integer.toString(kodZak);
                db.execSQL(s);
                UpdateSag();
            }
        }


        // The scanned code is looked up by id_scan, priced, and a quantity is asked for before
        // addSod.
        if (requestCode == SelTypScan & resultCode == RESULT_OK) {
            String value = data.getStringExtra("SCAN_RESULT");

            if (value.equals("")) {
                return;
            }

            // Picks the price-group key matched against LGCO.KODGN: if flfgc is not "T", kodc is
            // 0; if flfgc is "T" and flgoc is "T", kodc is the client's gtn; if flfgc is "T" and
            // flgoc is not, kodc is minus the client key, e.g. client 57 gives -57.
            kodc = cur.getInt(cur.getColumnIndex("gtn"));
            int kodKlt = cur.getInt(cur.getColumnIndex("kodkl"));
            boolean flgoc = cur.getString(cur.getColumnIndex("flgoc")).equals("T");
            if (cur.getString(cur.getColumnIndex("flfgc")).equals("T")) {
                if (!flgoc) {
                    kodc = -kodKlt;
                }
            } else {
                kodc = 0;
            }

            Cursor cur = null;
            try {
                // Joins the product's group to LGCO for key kodc; with no matching LGCO row nc is
                // 0, and the default price co1 stays.
                String SQL = "select t.*, IFNULL(L.NC, 0) nc " +
                        "FROM (TOVAR T INNER JOIN GROUPTOV G ON T.GROUPTOVAR = G.KOD) " +
                        "       LEFT OUTER JOIN LGCO L ON  G.KOD = L.KODTG AND L.KODGN= ?  " +
                        "where t.id_scan = ? order by t.tname";
                cur = db.rawQuery(SQL
                        , new String[]{String.valueOf(kodc), value});
                if (cur.moveToFirst()) {
                    Double cotp = cur.getDouble(cur.getColumnIndex("co1"));
                    final int kod = cur.getInt(cur.getColumnIndex("kod"));
                    int ncc = cur.getInt(cur.getColumnIndex("nc"));
                    String fds = cur.getString(cur.getColumnIndex("fds"));
                    boolean flLGCO = false;

                    if (ncc > 0) {
                        flLGCO = true;
                    }

                    // For products with fds "F" and nc 1 to 12, the price comes from column
                    // co<nc>, e.g. nc 3 uses co3; any other nc keeps co1.
                    if (fds.equals("F") & flLGCO) {
                        switch (ncc) {
                            case 1:
                                cotp = cur.getDouble(cur.getColumnIndex("co1"));
                                break;
                            case 2:
                                cotp = cur.getDouble(cur.getColumnIndex("co2"));
                                break;
                            case 3:
                                cotp = cur.getDouble(cur.getColumnIndex("co3"));
                                break;
                            case 4:
                                cotp = cur.getDouble(cur.getColumnIndex("co4"));
                                break;
                            case 5:
                                cotp = cur.getDouble(cur.getColumnIndex("co5"));
                                break;
                            case 6:
                                cotp = cur.getDouble(cur.getColumnIndex("co6"));
                                break;
                            case 7:
                                cotp = cur.getDouble(cur.getColumnIndex("co7"));
                                break;
                            case 8:
                                cotp = cur.getDouble(cur.getColumnIndex("co8"));
                                break;
                            case 9:
                                cotp = cur.getDouble(cur.getColumnIndex("co9"));
                                break;
                            case 10:
                                cotp = cur.getDouble(cur.getColumnIndex("co10"));
                                break;
                            case 11:
                                cotp = cur.getDouble(cur.getColumnIndex("co11"));
                                break;
                            case 12:
                                cotp = cur.getDouble(cur.getColumnIndex("co12"));
                                break;
                        }
                    }

                    // The anonymous handler can capture only final locals, so the price and the
                    // product key are copied.
                    final double cotpp = cotp;
                    String s = cur.getString(cur.getColumnIndex("tname")) + " " +
                            cur.getString(cur.getColumnIndex("fasov"));

                    AlertDialog.Builder ad = new AlertDialog.Builder(VosvActivity.this);
                    ad.setTitle("Ввод количества");
                    ad.setMessage(s);

                    final EditText et = new EditText(VosvActivity.this);
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    ad.setView(et);
                    et.requestFocus();

                    ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (et.getText().toString().equals("")) {
                                return;
                            }

                            Double colNew;
                            try {
                                colNew = Double.parseDouble(et.getText().toString());
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // The line gets the document's current VAT rate pnds, since a scan
                            // carries no rate of its own.
                            addSod(kod, colNew, cotpp, pnds);
                        }
                    });

                    ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    Dialog d = ad.create();
                    d.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    d.show();
                } else {
                    // No product has this id_scan, so a toast shows the code and nothing is added.
                    Toast.makeText(this, value + '\n' +
                            " Не известный штрихкод", Toast.LENGTH_LONG).show();
                }

            } finally {
                cur.close();
            }
        }

    }

    /**
     * Adds or replaces the line for product kod. A return may not push the total above the main
     * order's total: with sumZak 100, coln 2 and con 30, sum is 160, which is refused when sumOZ
     * is 150. The check uses the price before the header discount.
     */
    public void addSod(int kod, double coln, double con, double ndsn) {
        Double sum = 0.0;
        Cursor cur;
        sum = sumZak + coln * con;

        if (typDok == 4 & sumOZ < sum & MainActivity.flVosv == 0) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Ошибка");
            ad.setIcon(R.drawable.err);
            ad.setMessage("Сумма возврата не должна превышать сумму основной заявки!");
            ad.setCancelable(false);
            ad.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
            return;
        }

        ContentValues val = new ContentValues();
        val.put("kod", kodZak);
        val.put("kodtov", kod);
        // Rounds the quantity to three decimals, e.g. 1.23456 becomes 1.235.
        val.put("kol", Math.round(coln * 1000) / 1000.0);
        // Applies the header discount skid as a percent, then rounds to cents, e.g. con 19.99 with
        // skid 10 gives 17.991, stored as 17.99.
        val.put("co", Math.round(con * (1 - this.cur.getDouble(this.cur.getColumnIndex("skid")) / 100) * 100) / 100.0);

        String s = "select * from ordersod " +
                "where kod = " + Integer.toString(kodZak) +
                " and kodtov = " + Integer.toString(kod);

        cur = db.rawQuery(s, null);
        try {
            // A line for this product already exists, so its values are overwritten with the new
            // quantity and price rather than added to them.
            if (cur.moveToFirst()) {
                db.update("ordersod", val,
                        "kod = " + Integer.toString(kodZak) +
                                " and kodtov = " + Integer.toString(kod), null);
            } else {
                db.insert("ordersod", null, val);
            }

            //ставка НДС заказа берется из первой позиции
            if (pnds < 0) {
                val = new ContentValues();
                val.put("pnds", ndsn);
                db.update("ordersag", val, "kod = " + Integer.toString(kodZak), null);
                pnds = ndsn;
            }

        } finally {
            cur.close();
        }

        // Reloads the list and recomputes the total, which the next addSod limit check depends on.
        getLoaderManager().getLoader(0).forceLoad();
        UpdateSag();
    }


    /**
     * Recomputes sumZak and stores it rounded to cents in so, closes and re-queries the header
     * cursor, then redraws the header and resets typDok, kodOZ, flState and, when linked, sumOZ.
     */
    public void UpdateSag() {
        sumZak = getSumSak();

        String sql = "update ordersag set so = Round(" + Double.toString(sumZak) + ",2) where kod = " + Integer.toString(kodZak);
        db.execSQL(sql);

        if (isNew) {
            sql = "update ordersag set coord_x = " + Double.toString(MainActivity.coord_x) +
                    ", coord_y = " + Double.toString(MainActivity.coord_y) + " where kod = " + Integer.toString(kodZak);
            db.execSQL(sql);
        }

        // The old header cursor is closed before this.cur is replaced, so handlers must read cur
        // only after this method returns.
        cur.close();

        // parKod is aliased through ifnull to 0 so that kodOZ reads 0 when the header has no
        // linked order; parNum is the linked order's number.
        sql = "select z.*, k.kname, k.gtn, k.flgoc, k.flfgc, " +
                "a.ttadres, k.ddog2, k.lizdata2, k.kod kkod, " +
                "z2.num as parNum , ifnull(z2.kod,0) as parKod " +
                "from ordersag z left outer join klient k on z.kodkl = k.kod " +
                "left outer join klt_adres a on z.kad = a.kod " +
                "left outer join ordersag z2 on z.parKod = z2.kod " +
                "where z.kod = " + Integer.toString(kodZak);

        this.cur = db.rawQuery(sql, null);

        if (this.cur.moveToFirst()) {
            String dd = cur.getString(cur.getColumnIndex("datadok"));

            // If the stored date does not parse, the raw string is shown unchanged.
            try {
                dd = dtf.format(dtp.parse(cur.getString(cur.getColumnIndex("datadok"))));
            } catch (Exception e) {
            }

            // typd 3 labels the document as an exchange; any other value labels it as a return.
            if (cur.getInt(cur.getColumnIndex("typd")) == 3) {
                this.lbInfo.setText("Обмен \u2116 " + cur.getString(cur.getColumnIndex("num")) + " от " + dd +
                        "\n  сумма " + decf.format(cur.getDouble(cur.getColumnIndex("so"))));
            } else {
                this.lbInfo.setText("Возврат \u2116 " + cur.getString(cur.getColumnIndex("num")) + " от " + dd +
                        "\n  сумма " + decf.format(cur.getDouble(cur.getColumnIndex("so"))));
            }

            this.lbKlt.setText(cur.getString(cur.getColumnIndex("kname")));
            this.lbAdr.setText(cur.getString(cur.getColumnIndex("ttadres")));

            kodOZ = cur.getInt(cur.getColumnIndex("parKod"));

            if (kodOZ != 0) {
                tbOZ.setText("Заявка № " + cur.getString(cur.getColumnIndex("parNum")));

                // ifnull turns the empty sum of an order with no lines into 0.
                Cursor zoz = db.rawQuery("select ifnull(sum(kol*co), 0) as so from ordersod where kod = " + Integer.toString(kodOZ), null);
                try {
                    if (zoz.moveToFirst()) {
                        sumOZ = zoz.getDouble(zoz.getColumnIndex("so"));
                    }
                } finally {
                    zoz.close();
                }
            }

            this.lbPrim.setText(cur.getString(cur.getColumnIndex("prim")));
            flUpd = true;

            dd = cur.getString(cur.getColumnIndex("dtexec"));

            try {
                dd = dtf.format(dtp.parse(dd));
            } catch (Exception e) {
            }

            lbDD.setText(dd);

            int zp = cur.getInt(cur.getColumnIndex("prov"));

            flState = zp;
            // The status sets this icon, and the typd block below sets the same ImageView again,
            // so for typd 3 or 4 the type icon is the one that stays.
            ImageView iv = (ImageView) findViewById(R.id.stImg);

            if (zp == 0) {
                iv.setImageResource(R.drawable.sz1);
                tbStat.setText("Оформляется");
            }

            if (zp == 1) {
                iv.setImageResource(R.drawable.sz2);
                tbStat.setText("Подготовлен к отправке");
            }

            if (zp == 2) {
                iv.setImageResource(R.drawable.sz3);
                tbStat.setText("Отправлен");
            }

            zp = cur.getInt(cur.getColumnIndex("typd"));

            typDok = zp;

            if (zp == 3) {
                iv.setImageResource(R.drawable.sz1);
                tbTD.setText("Обмен");
            }

            if (zp == 4) {
                iv.setImageResource(R.drawable.sz2);
                tbTD.setText("Возврат");
            }
        }

    }

    /**
     * Sums kol*co over the document's lines; over no rows the SQL sum is NULL, and sum keeps 0.0
     * if no row is returned.
     */
    public double getSumSak() {
        Double sum = 0.0;

        String SQL = "select sum(kol*co) as so from ordersod where kod = " + Integer.toString(kodZak);
        Cursor cur = db.rawQuery(SQL, null);

        try {
            if (cur.moveToFirst()) {
                sum = cur.getDouble(cur.getColumnIndex("so"));
            }

        } finally {
            cur.close();
        }

        return sum;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader id 0 exists, so each call builds the line-list loader.
        return new MyCurLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hands the freshly loaded line list to the adapter, which redraws the list.
        sca.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Static loader that reads the static kodZak at each load, so a forceLoad picks up the current
     * document; lines come ordered by _id, which is insertion order.
     */
    static class MyCurLoader extends CursorLoader {

        public MyCurLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {

            String SQL = "select z.*, t.tname, t.fasov from ordersod z " +
                    "left outer join tovar t on z.kodtov = t.kod " +
                    "where z.kod = " + Integer.toString(kodZak) + " order by z._id ";
            return MainActivity.db.rawQuery(SQL, null);
        }
    }

    /**
     * Draws each line as two texts: code, name and packing on the first, quantity times price and
     * the product on the second.
     */
    public class ZakSodAdapter extends SimpleCursorAdapter {
        DecimalFormat dfs = new DecimalFormat("#######0.00");
        DecimalFormat dfk = new DecimalFormat("#######0.000");
        private int layout;

        public ZakSodAdapter(Context context, int layout, Cursor c,
                             String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.layout = layout;

        }

        public void bindView(View view, Context context, Cursor cursor) {
            String s1 = "";

            //Код Наименование Размер

            s1 = cursor.getString(cursor.getColumnIndex("kodtov")) + "   " +
                    cursor.getString(cursor.getColumnIndex("tname")) + "  " +
                    cursor.getString(cursor.getColumnIndex("fasov"));


            ((TextView) view.findViewById(R.id.fZak1)).setText(s1);

            // E.g. kol 2.5 and co 40 give "2.500 X 40.00      = 100.00".
            s1 = dfk.format(cursor.getDouble(cursor.getColumnIndex("kol"))) + " X " +
                    dfs.format(cursor.getDouble(cursor.getColumnIndex("co"))) + "      = " +
                    dfs.format(cursor.getDouble(cursor.getColumnIndex("co")) * cursor.getDouble(cursor.getColumnIndex("kol")));

            ((TextView) view.findViewById(R.id.fZak2)).setText(s1);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates the row layout and binds it at once, so a new view shows its data even
            // before bindView is called again.
            View view = inflater.inflate(this.layout, parent, false);
            bindView(view, context, cursor);
            return view;
        }
    }

}
