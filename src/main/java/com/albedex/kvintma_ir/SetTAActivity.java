/*
 * Lets the user view and change the agent settings kept in static fields of MainActivity, save
 * them, and register the device. onCreate copies those fields into four text boxes. Save parses
 * the two codes, writes all four values back to the statics and to DBMagent.sysDbKvint, and
 * refreshes MainActivity.tvMan. The registration button calls Save and then RegTel. RegTel shows a
 * spinner and starts trRegTel with a Handler that closes the spinner and shows a dialog picked by
 * the returned "flag".
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SetTAActivity extends Activity {
	/**
	 * Agent code, agent name, agent warehouse text and shipping warehouse code, in that order.
	 */
	EditText edTaKod,edTaName,edTaSkl,edSklOt;
	ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_ta);
		edTaKod =(EditText)findViewById(R.id.editText5);
		edTaName=(EditText)findViewById(R.id.editText6);
		edTaSkl =(EditText)findViewById(R.id.editText7);
		edSklOt =(EditText)findViewById(R.id.edKodSkl);

		edTaKod.setText(String.valueOf(MainActivity.taKod));
		edTaName.setText(MainActivity.taName);
		edTaSkl.setText(String.valueOf(MainActivity.taSkl));
		edSklOt.setText(String.valueOf(MainActivity.kodSklOt));

		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes without saving, so edits made in the boxes are lost.
					finish();
				}
		}

		);

		findViewById(R.id.btnKKExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves but leaves the activity open.
				Save();
			}

		});

		findViewById(R.id.btnSetReg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save runs first, so the entered values are stored before the registration dialog
				// appears. If Save refuses a code, RegTel is never reached.
				if (Save()) RegTel();
			}
		});



	}

	/**
	 * Both codes are parsed first. Empty or non-numeric code text changes nothing: a message is
	 * shown and false returned.
	 */
	private boolean Save(){
		int taKod, kodSklOt;
		try {
			// Values outside the int range or with spaces also throw NumberFormatException, so
			// they are refused like text.
			taKod = Integer.valueOf(edTaKod.getText().toString());
			kodSklOt = Integer.valueOf(edSklOt.getText().toString());
		} catch (NumberFormatException e) {
			Toast.makeText(this, "Код агента и код склада должны быть числами!", Toast.LENGTH_LONG).show();
			return false;
		}
		// Reached only after both codes parsed, so the statics are changed all together or not at
		// all.
		MainActivity.taKod =taKod;
		MainActivity.taName=edTaName.getText().toString();
		MainActivity.taSkl=edTaSkl.getText().toString();
		MainActivity.kodSklOt=kodSklOt;

		// Codes are stored as decimal text, e.g. code 42 becomes "42" under "takod".
		DBMagent.sysDbKvint.writeSysIniStr("taname",MainActivity.taName);
		DBMagent.sysDbKvint.writeSysIniStr("takod",String.valueOf(MainActivity.taKod));
		DBMagent.sysDbKvint.writeSysIniStr("taskl",String.valueOf(MainActivity.taSkl));
		DBMagent.sysDbKvint.writeSysIniStr("kodsklot",String.valueOf(MainActivity.kodSklOt));
		// Updates MainActivity's label directly, so the new name shows without reloading it.
		MainActivity.tvMan.setText(MainActivity.taName+"\n");
		return true;

	}

	public void RegTel(){
		// Kept in a field so the handler below can dismiss it when the result arrives.
		progress= new ProgressDialog(this);
		progress.setTitle("Регистрация устройства");
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage("Ожидайте...");
		progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
		progress.show();

		// Handler() binds to the looper of the calling thread, which is the UI thread here, so
		// handleMessage may touch dialogs.
		new trRegTel(new Handler()
		{
			// обработчик сообщений, формрует вывод результата
			public void handleMessage(Message msg)
			{
				// A missing "flag" reads as 0, and 0 or any value other than -1, 1, 2 or 3 gives a
				// dialog with the help icon and no message.
				int flag = msg.getData().getInt("flag",0);
				progress.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(SetTAActivity.this);
				builder.setTitle("Регистрация устройства");
				builder.setIcon(R.drawable.help);
				if (flag==-1){builder.setMessage("Ошибка соеденения!");builder.setIcon(R.drawable.err);}
				if (flag==1){builder.setMessage("Устройство успешно зарегистировано");builder.setIcon(R.drawable.ok);}
				if (flag==2){builder.setMessage("Для этого агента зарегистрировано другое устройство");builder.setIcon(R.drawable.err);}
				if (flag==3){builder.setMessage("Устройство уже было зарегистрировано!");builder.setIcon(R.drawable.help);}

				// A null listener means OK just closes the dialog.
				builder.setPositiveButton("OK", null);
				builder.show();
			}
		},MainActivity.id_tel,this);
	}



}
