/*
 * Shows the connection, agent and option settings held in MainActivity's static fields, lets the
 * user edit them and saves them back. onCreate copies each field into an EditText or ToggleButton.
 * Save checks the two numeric codes, writes every value back into MainActivity and stores it
 * through DBMagent.sysDbKvint under a fixed key. The register button runs Save and, only when Save
 * succeeds, RegTel, which shows a spinner and hands a Handler to trRegTel. The spinner closes and
 * the result is shown when a message reaches that Handler.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class SetActivity extends Activity {
	
	/**
	 * This is the spinner shown by RegTel and dismissed in its Handler.
	 */
	ProgressDialog progress;
	EditText edSrvAdres = null;
	EditText edSrvAdres2 = null;
	EditText edSrvDB = null;
	EditText edSrvUser = null;
	EditText edSrvPsw = null;
	EditText edTaKod = null;
	EditText edTaName = null;
	EditText edTaSkl = null;
	EditText edPswUser = null;
	EditText edPswAdmin = null;
	EditText edSklOt = null;
	ToggleButton btnSkid;
	ToggleButton btnGPS;
	ToggleButton btnShCom;
	ToggleButton btnNullTov;
	ToggleButton btnLiz;
	ToggleButton btnShowDolg;

	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_set);
	    //edit+toggleButton
	    edSrvAdres = (EditText) findViewById(R.id.edSrch);
	    edSrvAdres2 = (EditText) findViewById(R.id.edServ2);
	    edSrvDB = (EditText) findViewById(R.id.editText2);
	    edSrvUser = (EditText) findViewById(R.id.editText3);
	    edSrvPsw = (EditText) findViewById(R.id.editText4);
	    edTaKod = (EditText) findViewById(R.id.editText5);
	    edTaName = (EditText) findViewById(R.id.editText6);
	    edTaSkl = (EditText) findViewById(R.id.editText7);
	    edPswUser = (EditText) findViewById(R.id.editText8);
	    edPswAdmin = (EditText) findViewById(R.id.editText9);
	    edSklOt = (EditText) findViewById(R.id.edKodSkl);
	    btnSkid = (ToggleButton) findViewById(R.id.btnFlSkid);
	    btnGPS = (ToggleButton) findViewById(R.id.btnFlGps);
	    btnShCom = (ToggleButton) findViewById(R.id.btnFlShCom);
	    btnNullTov = (ToggleButton) findViewById(R.id.btnFlNullTov);
	    btnLiz = (ToggleButton) findViewById(R.id.btnLiz);
	    btnShowDolg = (ToggleButton) findViewById(R.id.btnShowDolg);
	    //value
		//idTel
		TextView tv = (TextView) findViewById(R.id.lbIDTEL);
		// The device id is only displayed; Save never writes it.
		tv.setText(MainActivity.id_tel);
		edSrvAdres.setText(MainActivity.srvAdresO);
	    edSrvAdres2.setText(MainActivity.srvAdresI);
	    edSrvDB.setText(MainActivity.srvDB);
	    edSrvUser.setText(MainActivity.srvUser);
	    edSrvPsw.setText(MainActivity.srvPsw);
	    // Numbers are shown as decimal text, and Save parses takod and kodsklot back from it.
	    edTaKod.setText(String.valueOf(MainActivity.taKod));
	    edTaName.setText(MainActivity.taName);
	    edTaSkl.setText(String.valueOf(MainActivity.taSkl));
	    edPswUser.setText(MainActivity.pswUser);
	    edPswAdmin.setText(MainActivity.pswAdmin);
	    edSklOt.setText(String.valueOf(MainActivity.kodSklOt));
	    // A flag counts as on only when it equals 1; any other value shows the toggle as off.
	    btnSkid.setChecked( (MainActivity.flEnSkid == 1) );
	    btnGPS.setChecked( (MainActivity.flAlwGPS == 1) );
	    btnShCom.setChecked( (MainActivity.flShowCom == 1) );
	    btnNullTov.setChecked( (MainActivity.flNullTov == 1) );
	    btnLiz.setChecked( (MainActivity.flLiz == 1) );
	    btnShowDolg.setChecked( (MainActivity.flShowDolg == 1) );
	    // The keyboard is kept hidden when the screen opens.
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    //CANCEL
	    View btnCancel = findViewById(R.id.button2);
	    btnCancel.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	// Leaves without saving, so any edits in the fields are dropped.
	    	finish();
	      }
	    });
	    //=====Save
	    View btnSave = findViewById(R.id.btnKKExit);
	    btnSave.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	Save();
	      }
	    });
	    //=====Reg
	    View btnReg = findViewById(R.id.btnSetReg);
	    btnReg.setOnClickListener(new View.OnClickListener() {
	      // Registration runs only after a successful Save, so it uses the values just entered.
	      public void onClick(View v) {
	    	//reg
	    	if (Save()) RegTel(); //register
	      }
	    });
	    
	}
	
	/**
	 * An empty or non-numeric takod or kodsklot changes nothing: a message is shown and false
	 * returned.
	 */
	public boolean Save(){
	    // Both codes are parsed before any field is assigned, so a bad value leaves MainActivity
	    // and the stored settings unchanged. Integer.valueOf accepts only an optional sign and
	    // digits: "15" gives 15, while " 15" or "3000000000" throw and lead to the message below.
	    int taKod, kodSklOt;
	    try {
	        taKod = Integer.valueOf(edTaKod.getText().toString());
	        kodSklOt = Integer.valueOf(edSklOt.getText().toString());
	    } catch (NumberFormatException e) {
	        Toast.makeText(this, "Код агента и код склада должны быть числами!", Toast.LENGTH_LONG).show();
	        return false;
	    }
	    MainActivity.srvAdresO = edSrvAdres.getText().toString();
	    MainActivity.srvAdresI = edSrvAdres2.getText().toString();
	    MainActivity.srvDB = edSrvDB.getText().toString();
	    MainActivity.srvUser = edSrvUser.getText().toString();
	    MainActivity.srvPsw = edSrvPsw.getText().toString();
	    MainActivity.taKod = taKod;
	    MainActivity.taName = edTaName.getText().toString();
	    // taSkl is stored as typed, with no numeric check.
	    MainActivity.taSkl = edTaSkl.getText().toString();
	    MainActivity.kodSklOt = kodSklOt;
	    MainActivity.pswUser = edPswUser.getText().toString();
	    MainActivity.pswAdmin = edPswAdmin.getText().toString();
	    // Each toggle becomes 1 when checked and 0 otherwise, the same form that onCreate reads
	    // back.
	    if (btnSkid.isChecked()) MainActivity.flEnSkid = 1; else MainActivity.flEnSkid = 0;
	    if (btnGPS.isChecked()) MainActivity.flAlwGPS = 1; else MainActivity.flAlwGPS = 0;
	    if (btnShCom.isChecked()) MainActivity.flShowCom = 1; else MainActivity.flShowCom = 0;
	    if (btnNullTov.isChecked()) MainActivity.flNullTov = 1; else MainActivity.flNullTov = 0;
	    if (btnLiz.isChecked()) MainActivity.flLiz = 1; else MainActivity.flLiz = 0;
	    if (btnShowDolg.isChecked()) MainActivity.flShowDolg = 1; else MainActivity.flShowDolg = 0;
	    // Every value goes into the system settings store under the same key names that
	    // SelDBActivity.AddDB uses when it seeds a new database.
	    DBMagent.sysDbKvint.writeSysIniStr("srvadres", MainActivity.srvAdresO);
	    DBMagent.sysDbKvint.writeSysIniStr("srvadres2", MainActivity.srvAdresI);
	    DBMagent.sysDbKvint.writeSysIniStr("srvdb", MainActivity.srvDB);
	    DBMagent.sysDbKvint.writeSysIniStr("srvuser", MainActivity.srvUser);
	    DBMagent.sysDbKvint.writeSysIniStr("srvpsw", MainActivity.srvPsw);
	    DBMagent.sysDbKvint.writeSysIniStr("taname", MainActivity.taName);
	    DBMagent.sysDbKvint.writeSysIniStr("pswuser", MainActivity.pswUser);
	    DBMagent.sysDbKvint.writeSysIniStr("pswadmin", MainActivity.pswAdmin);
	    DBMagent.sysDbKvint.writeSysIniStr("takod", String.valueOf(MainActivity.taKod));
	    DBMagent.sysDbKvint.writeSysIniStr("taskl", String.valueOf(MainActivity.taSkl));
	    DBMagent.sysDbKvint.writeSysIniStr("kodsklot", String.valueOf(MainActivity.kodSklOt));
	    DBMagent.sysDbKvint.writeSysIniStr("flenskid", String.valueOf(MainActivity.flEnSkid));
	    DBMagent.sysDbKvint.writeSysIniStr("flalwgps", String.valueOf(MainActivity.flAlwGPS));
	    DBMagent.sysDbKvint.writeSysIniStr("flshowcom", String.valueOf(MainActivity.flShowCom));
	    DBMagent.sysDbKvint.writeSysIniStr("flnulltov", String.valueOf(MainActivity.flNullTov));
	    DBMagent.sysDbKvint.writeSysIniStr("flliz", String.valueOf(MainActivity.flLiz));
	    DBMagent.sysDbKvint.writeSysIniStr("flshowdolg", String.valueOf(MainActivity.flShowDolg));
	    //LABEL = TAName
	    MainActivity.tvMan.setText(MainActivity.taName+"\n");
	    return true;
	}
	
	public void RegTel() {
		// The spinner is not cancelable, so it stays up until the Handler below gets a message.
		progress = new ProgressDialog(this);
		progress.setTitle("Регистрация устройства");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage("Ожидайте...");
		progress.setCancelable(false);
		progress.show();
		// The Handler is created on the thread that runs RegTel, which is the UI thread for a
		// button click, so handleMessage runs there and can show dialogs.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The result code comes from the message's data bundle under the key flag. A
				// missing key reads as 0, which matches none of the cases below, so the alert
				// shows only the title and the help icon.
				int flag = msg.getData().getInt("flag", 0);
				progress.dismiss();
				AlertDialog.Builder alert = new AlertDialog.Builder(SetActivity.this);
				alert.setTitle("Регистрация устройства");
				alert.setIcon(R.drawable.help);
				if (flag == -1) {
					alert.setMessage("Ошибка соеденения!");
					alert.setIcon(R.drawable.err);
				}
				if (flag == 1) {
					alert.setMessage("Устройство успешно зарегистировано");
					alert.setIcon(R.drawable.ok);
				}
				if (flag == 2) {
					alert.setMessage("Для этого агента зарегистрировано другое устройство");
					alert.setIcon(R.drawable.err);
				}
				if (flag == 3) {
					alert.setMessage("Устройство уже было зарегистрировано!");
					alert.setIcon(R.drawable.help);
				}
				alert.setPositiveButton("OK", null);
				alert.show();
			}
		};
		// Only the handler, the device id and this activity are passed along, and nothing here
		// waits for the result.
		new trRegTel(mHandler, MainActivity.id_tel, SetActivity.this);
	}
	
	
}
