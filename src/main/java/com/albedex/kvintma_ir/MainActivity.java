/*
 * Main menu screen of a field sales-agent app, and the holder of process-wide static settings that
 * other screens read. onCreate opens the registry database (table lstDB) and then calls OpenDB,
 * which opens the chosen agent database file and loads its settings into the static fields. OpenDB
 * must run before the user-password prompt, because that prompt reads pswUser. Sync runs in two
 * stages: SyncDB starts a registration check on a worker, and the Handler hnd receives its result
 * as what == 2. On success it starts trSyncDB, whose progress and final result come back as what
 * == 1. A GPS listener keeps coord_x/coord_y and onGPS current until the activity exits.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.UUID;

/**
 * Most state is static so that other activities can read the loaded settings and the current
 * database handles without a reference to this activity.
 */
public class MainActivity extends Activity {


    /**
     * Device identifier stored under the settings key "uuii"; OpenDB creates a random UUID only
     * when the stored value is empty, so the id stays the same across runs.
     */
    public static String id_tel;
    /**
     * Set in onCreate from the layout; OpenDB writes the agent name and today's date into it.
     */
    public static TextView tvMan;
    public static TextView lbDBName;
    /**
     * Longitude of the last GPS fix (coord_y holds the latitude); both stay 0 until showLocation
     * receives the first fix.
     */
    static double coord_x;
    static double coord_y;
    static String srvAdres;
    /**
     * Loaded by OpenDB from the key "srvadres2"; srvAdresO comes from "srvadres".
     */
    static String srvAdresI;
    static String srvAdresO;
    /**
     * Shown on the main screen and compared by checkVerMA with verMA to decide whether to open the
     * update screen.
     */
    static String sVer = "2.010";
    /**
     * Server database name, user and password, each read from the settings table by OpenDB.
     */
    static String srvDB;
    static String srvUser;
    static String srvPsw;
    static int taKod;
    static String taName;
    static String taSkl;
    /**
     * OpenDB replaces a stored 0 (also what a missing value reads as) with 1.
     */
    static int kodSklOt;
    /**
     * Each of these flags is stored as a string and parsed to an int; an empty string gives 0.
     * flAlwGPS == 1 makes onCreate open the location settings when GPS is off.
     */
    static int flAlwGPS;
    static int flShowDolg;
    static int flEnSkid;
    static int flShowCom;
    static int flNullTov;
    static int flLiz;
    static int flVosv;
    /**
     * Filled with getSysIniInt, so it only ever holds a whole number.
     */
    static double minSumOtgr;
    /**
     * An empty pswUser skips the startup password prompt. An empty pswAdmin opens admin settings
     * without a prompt and can never unlock the startup prompt.
     */
    static String pswUser;
    static String pswAdmin;
    /**
     * isGPS tells whether the device has GPS hardware. onGPS tells whether the GPS provider is
     * currently enabled. gpsStatus holds the last status reported for the GPS provider only.
     */
    static boolean isGPS = false; //Флаг наличия GPS
    static boolean onGPS; //флаг включен GPS
    static int gpsStatus;
    /**
     * Shared by both sync stages. SyncDB creates a spinner, and the handler replaces it with a
     * horizontal bar of 7 steps when registration succeeds. Handler case 1 assumes the second one
     * exists.
     */
    ProgressDialog progress = null;
    AlertDialog.Builder ErrSyncDia = null;
    /**
     * Set by handler case 2: true only when the registration check returned flag 1.
     */
    boolean checkReg = false;
    static String httpMA = "";
    /**
     * checkVerMA opens the update screen only when this is non-empty and differs from sVer.
     */
    static String verMA = "";

    private ImageButton btnSync;
    private ImageButton btnSet;
    private ImageButton btnKlt;
    private ImageButton btnZak;

    private LocationManager locationManager;
    /**
     * Registered for the GPS provider only. Fixes go through showLocation, and provider on/off
     * events refresh onGPS.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Re-queries the GPS provider instead of using the provider argument, so onGPS always
            // describes GPS.
            onGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void onProviderEnabled(String provider) {
            onGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes from other providers are ignored.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                gpsStatus = status;
            }
        }
    };

    /**
     * dmMain/dbMain are the registry database kvint_main.db and stay open for the activity's
     * lifetime. dbMA/db are the current agent database, which OpenDB replaces when the user
     * switches databases.
     */
    static DMMain dmMain;
    static DBMagent dbMA;
    static SQLiteDatabase dbMain;
    static SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);

        TextView textViewver = (TextView) findViewById(R.id.textViewV2);
        textViewver.setText(sVer);

        Button bt = (Button) findViewById(R.id.btnDB);
        btnSync = (ImageButton) findViewById(R.id.btnSync);

        ImageButton btnTov = (ImageButton) findViewById(R.id.btnTov);
        ImageButton btnExit = (ImageButton) findViewById(R.id.btnExit);
        btnSet = (ImageButton) findViewById(R.id.btnSet);
        btnKlt = (ImageButton) findViewById(R.id.btnKlt);
        btnZak = (ImageButton) findViewById(R.id.btnZak);
        tvMan = (TextView) findViewById(R.id.lbTA);
        lbDBName = (TextView) findViewById(R.id.lbDB);

        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The registry must be open before OpenDB, which queries its lstDB table.
        dmMain = new DMMain(this, "kvint_main.db", null, 1);
        dbMain = dmMain.getWritableDatabase();

        // Loads the default database (_id 1), including the passwords checked a few lines below.
        OpenDB(1);

        btnTov.setOnClickListener(btnTov_click);
        btnSync.setOnClickListener(syncBtn_click);
        btnExit.setOnClickListener(exitBtn_click);

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, SelDBActivity.class);
                // Request code 1 is the case handled in onActivityResult, which reopens the
                // database the user picked.
                startActivityForResult(intent, 1);

            }
        });
        btnZak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ZakActivity.class);
                startActivity(intent);
            }
        });
        btnKlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, KltActivity.class);
                startActivity(intent);
            }
        });
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 0 opens agent settings with no password; item 1 opens admin settings,
                // behind pswAdmin when it is set.
                final String[] chooseItems = {"Торговый агент", "Администратор"};
                AlertDialog.Builder builderTSet = new AlertDialog.Builder(MainActivity.this);
                builderTSet.setTitle("Тип настройки");
                builderTSet.setSingleChoiceItems(chooseItems, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0) {
                                    Intent intent = new Intent(MainActivity.this, SetTAActivity.class);
                                    startActivity(intent);
                                }
                                if (item == 1) {
                                    // With no admin password set, admin settings open directly.
                                    if (pswAdmin.equals("")) {
                                        Intent intent = new Intent(MainActivity.this, SetActivity.class);
                                        startActivity(intent);
                                    } else {
                                        final EditText pswed = new EditText(MainActivity.this);
                                        AlertDialog.Builder builderPA = new AlertDialog.Builder(MainActivity.this);
                                        builderPA.setView(pswed);
                                        builderPA.setTitle("Запрос");
                                        builderPA.setMessage("Пароль администратора");
                                        builderPA.setIcon(R.drawable.help);
                                        builderPA.setCancelable(false);
                                        pswed.requestFocus();

                                        builderPA.setPositiveButton("Вход",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        String enteredPsw = pswed.getText().toString();
                                                        // A wrong password only shows a toast and closes the
                                                        // prompt; it does not end the activity, unlike the
                                                        // startup prompt.
                                                        if (pswAdmin.equals(enteredPsw)) {
                                                            Intent intent = new Intent(MainActivity.this, SetActivity.class);
                                                            startActivity(intent);
                                                            dialog.dismiss();
                                                        } else {
                                                            Toast ErrVrem = Toast.makeText(MainActivity.this, "Не верный пароль!", Toast.LENGTH_LONG);
                                                            ErrVrem.setGravity(Gravity.CENTER, 0, 0);
                                                            ErrVrem.show();
                                                            dialog.dismiss();
                                                        }

                                                    }
                                                });
                                        builderPA.setNegativeButton("Отмена",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                        int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        final Dialog alertpswA = builderPA.create();
                                        // Makes the soft keyboard appear together with the dialog,
                                        // so the password can be typed at once.
                                        alertpswA.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        alertpswA.show();
                                    }
                                }
                                // Runs after either item, so the choice dialog always closes once
                                // a choice is made.
                                dialog.dismiss();
                            }
                        }
                );
                builderTSet.setNegativeButton(
                        "Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builderTSet.show();
            }
        });

        // The prompt cannot be cancelled by back or an outside tap, so only its two buttons close
        // it. Until then the menu stays behind it.
        if (!pswUser.equals("")) {
            final EditText pswUserEd = new EditText(this);

            AlertDialog.Builder builderPU = new AlertDialog.Builder(MainActivity.this);
            builderPU.setView(pswUserEd);
            builderPU.setTitle("Запрос");
            builderPU.setMessage("Пароль пользователя");
            builderPU.setIcon(R.drawable.help);
            builderPU.setCancelable(false);
            pswUserEd.requestFocus();

            builderPU.setPositiveButton("Вход",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String userpsw = pswUserEd.getText().toString();

                            boolean EnterU = pswUser.equals(userpsw);
                            // The non-empty check stops an empty admin password from matching
                            // empty input. For example, with pswUser "12" and pswAdmin "", typing
                            // nothing gives EnterU false and EnterA false, so the app closes.
                            boolean EnterA = !pswAdmin.equals("") && pswAdmin.equals(userpsw);

                            // Either the user or a set admin password unlocks the app. A wrong one
                            // or Cancel finishes the activity.
                            if (EnterA | EnterU) dialog.dismiss();
                            else {
                                Toast ErrVrem = Toast.makeText(MainActivity.this, "Не верный пароль!", Toast.LENGTH_LONG);
                                ErrVrem.setGravity(Gravity.CENTER, 0, 0);
                                ErrVrem.show();
                                MainActivity.this.finish();
                                dialog.dismiss();
                            }
                        }
                    });
            builderPU.setNegativeButton("Отмена",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.this.finish();
                            dialog.dismiss();
                        }
                    });
            final Dialog alertpswU = builderPU.create();
            alertpswU.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertpswU.show();
        }
        PackageManager packageManager = this.getPackageManager();
        // isGPS depends only on the hardware; whether the provider is on is tracked separately in
        // onGPS.
        isGPS = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS fixes go to coord_x/coord_y for the documents, and onGPS follows the provider.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300, 30, locationListener);
        onGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // With & all three tests always run. Settings open only when the device has GPS, the
        // provider is off and flAlwGPS is 1; with flAlwGPS 0 nothing happens.
        if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) & (flAlwGPS==1) & isGPS) {
            Intent intent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // если вернулось нормально
        if (resultCode == RESULT_OK) {

            // определяем пришедшую активити по код
            switch (requestCode) {
                case 1:

                    // idDB is the lstDB _id chosen in SelDBActivity, passed to OpenDB as code.
                    int code = data.getExtras().getInt("idDB");
                    OpenDB(code);
                    break;
            }
        }
    }

    /**
     * Switches to the database whose lstDB row has _id code and reloads every setting field and
     * both labels from it. If no row matches, nothing changes. Any exception ends the method
     * silently, and fields not yet read keep their earlier values.
     */
    public void OpenDB(int code) {
        try {

            Cursor cl;
            String flagStr;
            String dbFileName;
            String dbTitle;

            // code is an int, so the built SQL can only carry digits and a sign.
            cl = dbMain.rawQuery("select * from lstDB where _id = "
                    + Integer.toString(code), null);

            if (cl.getCount() > 0) {

                cl.moveToFirst();
                dbTitle = cl.getString(cl.getColumnIndex("title"));
                // File names follow the id: code 1 uses kvint_ma.db, and code 3 uses
                // kvint_ma_3.db.
                if (code == 1) dbFileName = "kvint_ma.db";
                else dbFileName = "kvint_ma_" + Integer.toString(code) + ".db";

                // The old handle is closed before the static db is pointed at the new file.
                if (db != null) db.close();

                dbMA = new DBMagent(this, dbFileName, null, DBMagent.revDB);
                db = dbMA.getWritableDatabase();

                // The settings are read only after the helper for the new file has been created,
                // and the order of the reads below does not matter.
                id_tel = DBMagent.sysDbKvint.getSysIniStr("uuii");
                // The first run on a database stores a fresh UUID, and later runs reuse it.
                if (id_tel.equals("")) {
                    id_tel = UUID.randomUUID().toString();
                    DBMagent.sysDbKvint.writeSysIniStr("uuii", id_tel);  //если пусто то запишем вновь

                }

                minSumOtgr = DBMagent.sysDbKvint.getSysIniInt("minsumotgr");
                srvAdresO = DBMagent.sysDbKvint.getSysIniStr("srvadres");
                srvAdresI = DBMagent.sysDbKvint.getSysIniStr("srvadres2");
                srvDB = DBMagent.sysDbKvint.getSysIniStr("srvdb");
                srvUser = DBMagent.sysDbKvint.getSysIniStr("srvuser");
                srvPsw = DBMagent.sysDbKvint.getSysIniStr("srvpsw");
                taName = DBMagent.sysDbKvint.getSysIniStr("taname");
                taKod = DBMagent.sysDbKvint.getSysIniInt("takod");
                taSkl = DBMagent.sysDbKvint.getSysIniStr("taskl");
                pswUser = DBMagent.sysDbKvint.getSysIniStr("pswuser");
                pswAdmin = DBMagent.sysDbKvint.getSysIniStr("pswadmin");
                kodSklOt = DBMagent.sysDbKvint.getSysIniInt("kodsklot");
                if (kodSklOt == 0) kodSklOt = 1;
                flagStr = DBMagent.sysDbKvint.getSysIniStr("flalwgps");
                // "1" gives 1 and "" gives 0. A non-numeric value throws, and the catch below ends
                // the load at that flag.
                if (flagStr.equals("")) flAlwGPS = 0;
                else flAlwGPS = Integer.valueOf(flagStr);
                flagStr = DBMagent.sysDbKvint.getSysIniStr("flshowdolg");
                if (flagStr.equals("")) flShowDolg = 0;
                else flShowDolg = Integer.valueOf(flagStr);
                flagStr = DBMagent.sysDbKvint.getSysIniStr("flenskid");
                if (flagStr.equals("")) flEnSkid = 0;
                else flEnSkid = Integer.valueOf(flagStr);
                flagStr = DBMagent.sysDbKvint.getSysIniStr("flshowcom");
                if (flagStr.equals("")) flShowCom = 0;
                else flShowCom = Integer.valueOf(flagStr);
                flagStr = DBMagent.sysDbKvint.getSysIniStr("flnulltov");
                if (flagStr.equals("")) flNullTov = 0;
                else flNullTov = Integer.valueOf(flagStr);
                flagStr = DBMagent.sysDbKvint.getSysIniStr("flliz");
                if (flagStr.equals("")) flLiz = 0;
                else flLiz = Integer.valueOf(flagStr);
                flagStr = DBMagent.sysDbKvint.getSysIniStr("flvosv");
                if (flagStr.equals("")) flVosv = 0;
                else flVosv = Integer.valueOf(flagStr);

                // Formats the current day as day number, full month name and year inside a fixed
                // text, shown under the agent name.
                String dt = (String) DateFormat.format("сегодня dd MMMM yyyyг.", new Date());
                tvMan.setText(taName + "\n" + dt);
                lbDBName.setText(dbTitle);

            }
            cl.close();
        } catch (Exception ex) {
            // Swallowing the exception leaves the previously loaded database and settings in use.
            return;
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops GPS callbacks before the databases close, so the listener does not outlive the
        // activity.
        locationManager.removeUpdates(locationListener);

        db.close();
        dbMain.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only GPS fixes are used: longitude goes to coord_x and latitude to coord_y. A null location
     * is ignored.
     */
    private void showLocation(Location location) {
        if (location == null)
            return;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            coord_x = location.getLongitude();
            coord_y = location.getLatitude();
            Log.d("GPS", "координаты получены");
        }
    }

// обработчик для кнопки btnSync
    public View.OnClickListener syncBtn_click = new View.OnClickListener() {
        // Sync starts only after the user confirms; Cancel just closes the question.
        @Override
        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Запрос");
            builder.setIcon(R.drawable.help);
            builder.setMessage("Выполнить синхронизацию?");
            builder.setCancelable(false);

            builder.setPositiveButton("Да",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The question closes first, and SyncDB then puts the non-cancelable
                            // spinner on screen.
                            dialog.dismiss();
                            SyncDB();
                        }
                    });
            builder.setNegativeButton("Отмена",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    });

            //Создаем AlertDialog:
            AlertDialog alert = builder.create();
            //и отображаем его:
            alert.show();

        }
    };

    // обработчик для кнопки
    public View.OnClickListener exitBtn_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exit also goes through a confirmation, the same one used by the back button.
            ExitProg();
        }
    };

// обработчик для кнопки
    public View.OnClickListener btnTov_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens the goods list with fixed extras that TovarActivity reads; numcena is 1 and
            // the rest are zero or false.
            Intent intent = new Intent(MainActivity.this, TovarActivity.class);
            intent.putExtra("TovDia", 0);
            intent.putExtra("numcena", 1);
            intent.putExtra("gtn", 0);
            intent.putExtra("typsel", 0);
            intent.putExtra("flgtn", false);
            startActivity(intent);
        }
    };

    /**
     * First sync stage. It shows a non-cancelable spinner and starts the registration check with
     * the handler and the device id. The result arrives in hnd as what == 2, where the spinner is
     * dismissed.
     */
    protected void SyncDB() {
        progress = new ProgressDialog(this);
        progress.setTitle("Проверка регистрации устройства");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage("Ожидайте...");
        progress.setCancelable(false);
        progress.show();
//                Проверим регистрацию
        new trCheckReg(hnd, id_tel, this);
    }

    /**
     * Yes stops GPS updates and finishes the activity; onDestroy then closes both databases.
     */
    private void ExitProg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Запрос");
        builder.setIcon(R.drawable.help);
        builder.setMessage("Выйти из программы?");
        builder.setCancelable(false);
        builder.setPositiveButton("Да",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Updates are removed here before finishing, so no fix arrives while the
                        // activity shuts down.
                        locationManager.removeUpdates(locationListener);
                        MainActivity.this.finish();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
        //Создаем AlertDialog:
        AlertDialog alert = builder.create();
        //и отображаем его:
        alert.show();

    }

    /**
     * Receives the workers' messages on the thread that created the activity, so it can touch
     * dialogs. what == 1 carries sync progress or the final result, and what == 2 carries the
     * registration result in "flag".
     */
    Handler hnd = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Bundle bun = msg.getData();
            int commevent;
            // flag defaults to 0 when missing, which case 2 treats as neither an error nor
            // success.
            commevent = bun.getInt("flag", 0);
            // True for any flag other than 0 and 1. For example -1, 2 and 3 show their own
            // messages, while another value shows only the title.
            boolean dialogerr = (commevent != 1) & (commevent != 0);

            switch (msg.what) {
                case 1:
                    int Total = msg.getData().getInt("Total", 0);
                    String comment = msg.getData().getString("Comment");
                    int Error = msg.getData().getInt("Error");
                    int flSync = msg.getData().getInt("flSync");
                    // flSync 0 marks an intermediate step: Total becomes the bar position out of 7
                    // and Comment the text. Any other value ends the sync and shows the result.
                    if (flSync == 0) {
                        // The bar starts indeterminate while waiting for the connection and
                        // switches to determinate at the first step.
                        progress.setIndeterminate(false);
                        progress.setProgress(Total);
                        progress.setMessage(comment);
                    } else {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        ErrSyncDia = new AlertDialog.Builder(MainActivity.this);
                        ErrSyncDia.setTitle("Синхронизация с БД");
                        ErrSyncDia.setIcon(R.drawable.err);

                        // Only a clean finish (Error 0) chains to checkVerMA when OK is pressed.
                        // Codes 1 and 2 show an error text, and any other code shows the dialog
                        // with its title and error icon only.
                        if (Error == 0) {
                            ErrSyncDia.setMessage("Синхронизация завершена");
                            ErrSyncDia.setIcon(R.drawable.ok);
                            ErrSyncDia.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            checkVerMA();
                                        }
                                    });

                        }
                        if (Error == 1) {
                            ErrSyncDia.setMessage("Ошибка подключения к БД");
                            ErrSyncDia.setPositiveButton("OK", null);
                        }
                        if (Error == 2) {
                            ErrSyncDia.setMessage("Ошибка при синхронизации");
                            ErrSyncDia.setPositiveButton("OK", null);
                        }
                        ErrSyncDia.show();
                    }
                    break;
                case 2:

                    // Closes the spinner created by SyncDB whatever the outcome.
                    progress.dismiss();
                    if (dialogerr) {
                        AlertDialog.Builder diaErr = new AlertDialog.Builder(
                                MainActivity.this);
                        diaErr.setTitle("Проверка регистрации");
                        diaErr.setIcon(R.drawable.help);

                        if (commevent == -1) {
                            diaErr.setMessage("Ошибка соеденения!");
                            diaErr.setIcon(R.drawable.err);
                        }
                        if (commevent == 2) {
                            diaErr.setMessage("У Вас нет лицензии на \"Мобильный агент\"");
                            diaErr.setIcon(R.drawable.err);
                        }
                        if (commevent == 3) {
                            diaErr.setMessage("Устройство не зарегестрировано!");
                            diaErr.setIcon(R.drawable.help);
                        }
                        // A failed check leaves checkReg false and no sync thread is started.
                        checkReg = false;
                        diaErr.setPositiveButton("OK", null);
                        diaErr.show();
                    }
                    // Successful registration replaces progress with a 7-step horizontal bar
                    // before trSyncDB starts. That thread's what == 1 messages then drive this
                    // bar.
                    if (commevent == 1) {
                        checkReg = true;
                        progress = new ProgressDialog(MainActivity.this);
                        progress.setTitle("Обмен с БД");
                        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progress.setMessage("Ожидание соеденения");
                        progress.setMax(7);
                        progress.setProgress(0);
                        progress.setIndeterminate(true);
                        progress.setCancelable(false);
                        progress.show();
                        new trSyncDB(hnd).start();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * This is a plain string comparison, not a version ordering. For example, verMA "2.011"
     * against sVer "2.010" opens UpdateActivity, and any different non-empty value does too. An
     * equal or empty verMA does nothing.
     */
    protected void checkVerMA() {
        if (!(verMA.equals("")) && (!verMA.equals(sVer))) {
            Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        ExitProg();
    }
}
