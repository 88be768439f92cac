/*
 * Edits one payment record, the ordersag row whose kod is the static kodZak that the caller sets
 * before starting the activity. Each edit writes straight to the shared database from
 * MainActivity.db with execSQL and then calls UpdateSag, which re-queries the row joined with
 * client, address and the linked kldolg document and repaints the labels from it. Client, address
 * and base-document choices come from child activities started for a result and are written back
 * in onActivityResult; status, amount and note are edited in dialogs. While isNew is set, each
 * refresh also stamps MainActivity's current coordinates onto the row.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PKOActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private final static int SelKlt = 0;
	private final static int SelAdr = 1;
	private final static int SelDok = 2;
	
	SQLiteDatabase db; // представление БД 
	/**
	 * Static so the caller can set kodZak and isNew before launching; every query and update here
	 * keys on kodZak.
	 */
	static int kodZak;
	static int idPos;
	static boolean isNew;
	/**
	 * Holds the single current row and is replaced on each UpdateSag; click handlers read kodkl,
	 * prov and oso from it.
	 */
	Cursor cur;
	TextView lbInfo, lbKlt, lbAdr, lbOpl, lbDok, lbPrim;
	TextView tbKlt, tbAdr, tbOpl, tbDok, tbPrim, tbStat;
	/**
	 * dtp parses the datadok text as stored and dtf rewrites it for display; a text that fails to
	 * parse is shown unchanged.
	 */
	SimpleDateFormat dtf=new SimpleDateFormat("dd.mm.yy");
	SimpleDateFormat dtp=new SimpleDateFormat("yyyy-mm-dd");
	/**
	 * Gives two decimals and at least one integer digit, so 1234.5 shows as 1234.50 and 0.5 as
	 * 0.50, with the default locale's separator.
	 */
	DecimalFormat decf = new DecimalFormat("#######0.00");
	CheckBox cb1;
	ZakDiaActivity.ZakSodAdapter sca;
	
    @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    
	    setContentView(R.layout.activity_pko);
	    db = MainActivity.db;
	    // This first query lacks the kldolg join, so oso, onum and odd exist only after UpdateSag
	    // replaces cur at the end of onCreate; handlers that read those columns rely on that call.
	    cur = db.rawQuery("select z.*, k.kname,  a.ttadres from ordersag z " +
	    		"left outer join klient k on z.kodkl = k.kod " +
	    		"left outer join klt_adres a on z.kad = a.kod " +
	    		"where z.kod = " + Integer.toString(kodZak), null);
	    Button btnZDExit = (Button) findViewById(R.id.btnZDExit);
	    
	    btnZDExit.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		finish();
	    	}
	    });   
	    lbInfo = (TextView) findViewById(R.id.fZDInfo);
	    lbKlt = (TextView) findViewById(R.id.fZDKlt);
	    lbAdr = (TextView) findViewById(R.id.fZDAdr);
	    lbOpl = (TextView) findViewById(R.id.fZDOpl);
	    lbDok = (TextView) findViewById(R.id.fZDDok);
	    lbPrim = (TextView) findViewById(R.id.fZDPrim);
	    tbKlt = (TextView) findViewById(R.id.lZDKlt);
	    tbAdr = (TextView) findViewById(R.id.lZDAdr);
	    tbOpl = (TextView) findViewById(R.id.lZDOpl);
	    tbDok = (TextView) findViewById(R.id.lZDDok);
	    tbPrim = (TextView) findViewById(R.id.lZDPrim);
	    tbStat = (TextView) findViewById(R.id.fZDSt);
	    cb1 = (CheckBox) findViewById(R.id.checkBox1);
	    
	    
	    // Listeners are attached before the first UpdateSag, so when that refresh checks cb1 the
	    // listener fires once, rewrites kodopl with the same value and refreshes again; the nested
	    // setChecked sees no change and stops there.
	    cb1.setOnCheckedChangeListener(cbCB1Click);
	    lbKlt.setOnClickListener(selKlt_click);
	    lbAdr.setOnClickListener(selAdr_click);
	    lbOpl.setOnClickListener(selOpl_click);
	    lbPrim.setOnClickListener(selPrim_click);
	    lbDok.setOnClickListener(selDok_click);
	    // Labels and their value fields share the same handlers, so a tap on either opens the same
	    // editor.
	    tbKlt.setOnClickListener(selKlt_click);
	    tbAdr.setOnClickListener(selAdr_click);
	    tbOpl.setOnClickListener(selOpl_click);
	    tbPrim.setOnClickListener(selPrim_click);
	    tbDok.setOnClickListener(selDok_click);
	    tbStat.setOnClickListener(selStat_click);
		UpdateSag();
	  }
	
	public View.OnClickListener selStat_click = new View.OnClickListener() {
        public void onClick(View v) {
      	  // The item order matches prov values 0, 1 and 2 as painted by UpdateSag, so the stored
      	  // prov serves as the pre-checked index and the tapped index is stored unchanged.
      	  final String[] selectArr={"Оформляется", "Подготовлен к отправке", "Отправлен"};
            int prov = cur.getInt(cur.getColumnIndex("prov")); 	        	  
	  		AlertDialog.Builder builder = new AlertDialog.Builder(PKOActivity.this);
	  		  builder.setTitle("Состояние заказа");
	  		  builder.setSingleChoiceItems(selectArr, prov, new DialogInterface.OnClickListener() 
	  		  {		  		
	  			public void onClick(DialogInterface dialog, int item) {
	  			  // Picking an item stores it at once; there is no confirm button.
	  			  updateStat(item);
	  			  dialog.dismiss();	  		      
	  			  }
	  		  });
	  		  builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
	  		  {
		  	      public void onClick(DialogInterface dialog, int id) 
		  	      {
		  	        dialog.cancel();
		  	      }
	  		  });
	  		  builder.show();	  		
		 }	   
    };
	
	public void updateStat(int item)
	{
		db.execSQL("update ordersag set prov = " + Integer.toString(item) + " where kod = " + Integer.toString(PKOActivity.kodZak));
		UpdateSag();
	}
	
	public View.OnClickListener selKlt_click = new View.OnClickListener() {
		public void onClick(View v) {
			// KltDia set to 1 asks KltActivity for a pick; its reply arrives in onActivityResult
			// under SelKlt.
			Intent intent=new Intent(PKOActivity.this, KltActivity.class);
			intent.putExtra("KltDia", 1);
			startActivityForResult(intent, SelKlt);  
		  }		    
    };

    CompoundButton.OnCheckedChangeListener cbCB1Click = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Checked maps to kodopl 1 and unchecked to 0, the same test UpdateSag uses to restore
			// the box.
			String cbChecked = "1";
			if (isChecked == false) cbChecked = "0";
			db.execSQL("update ordersag set kodopl = "+cbChecked+" where kod = " + Integer.toString(PKOActivity.kodZak));  
			UpdateSag();
		}
	};

    public View.OnClickListener selAdr_click = new View.OnClickListener() {
		public void onClick(View v) {
			// The address list is scoped through the static TTActivity.KlKod, which must be set
			// from the row's current client before the activity starts.
			TTActivity.KlKod = cur.getInt(cur.getColumnIndex("kodkl"));
			Intent intent=new Intent(PKOActivity.this, TTActivity.class);
	        intent.putExtra("TTDia", 1);	       
			startActivityForResult(intent, SelAdr);  
		  }		    
    };

    public View.OnClickListener selOpl_click = new View.OnClickListener() {
		public void onClick(View v) {
			
			setOpl();
			
		  }		    
    };

    public View.OnClickListener selPrim_click = new View.OnClickListener() {
		public void onClick(View v) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(PKOActivity.this);
			builder.setTitle("Добавить примечание");
			builder.setMessage("Примечание");		
	
			final EditText et = new EditText(PKOActivity.this);		
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			// Limits the note to 60 characters; the text reaches SQL as a bound argument in the
			// positive handler.
			et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
			builder.setView(et);
			et.requestFocus();	
			
			builder.setPositiveButton("Да", new DialogInterface.OnClickListener()
			{
			   public void onClick(DialogInterface dialog, int whichButton) 
			   {
				   db.execSQL("update ordersag set prim = ? where kod = " + Integer.toString(PKOActivity.kodZak), new Object[]{et.getText().toString()});
					UpdateSag();
			   }
			});
			
			builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
			{
			   public void onClick(DialogInterface dialog, int whichButton) {}
			});
	
			Dialog dialog = builder.create();
			// показываем клавиатуру
	        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
			
		  }		    
    };
  
    
    public View.OnClickListener selDok_click = new View.OnClickListener() {
		public void onClick(View v) {
			// A client code of 0 or less opens nothing, since the debt list is opened for one
			// client.
			KltDolgActivity.kltKod = cur.getInt(cur.getColumnIndex("kodkl"));
			if (KltDolgActivity.kltKod > 0) {
					Intent intent=new Intent(PKOActivity.this, KltDolgActivity.class);
	        		intent.putExtra("flDia", 1);
	        		startActivityForResult(intent, SelDok);
			}
		  }		    
    };

	public void onPointerCaptureChanged(boolean hasCapture) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		
		if (requestCode==SelKlt && resultCode==RESULT_OK) {
		  // A returned code of 0 or less is ignored; otherwise kad is reset to 0 because an
		  // address picked earlier was scoped to the previous client.
		  int kodKl = data.getExtras().getInt("select_kodkl");
		  if (kodKl <= 0) return;
		  db.execSQL("update ordersag set kodkl = " + Integer.toString(kodKl) + ", kad = 0 where kod = " + Integer.toString(PKOActivity.kodZak));
		  UpdateSag();
		}
	
      if (requestCode==SelAdr && resultCode==RESULT_OK) {
		  int kodTT = data.getExtras().getInt("select_kodtt");
		  if (kodTT <= 0) return;
		  // Only kad changes here; kodkl stays as it was, since the address list was scoped to
		  // that client.
		  db.execSQL("update ordersag set kad = " + Integer.toString(kodTT) + " where kod = " + Integer.toString(PKOActivity.kodZak));
		  UpdateSag();
		}
      
      if (requestCode==SelDok && resultCode==RESULT_OK) {
		  // Linking a base document also overwrites so with the document's sum, e.g. picking a
		  // document of 750.00 sets the payment amount to 750.00 whatever was typed before.
		  long docKod = data.getExtras().getLong("select_kod");
		  double docSum = data.getExtras().getDouble("select_sum");
		  if (docKod > 0) updateOsn(docKod, docSum);
      }
		
	}

	public void UpdateSag()
	{		
		  // Runs on every refresh, not only the first, so the coordinates are rewritten with
		  // MainActivity's latest values after each edit while isNew is set.
		  if (PKOActivity.isNew) {
		       db.execSQL("update ordersag set coord_x = "+Double.toString(MainActivity.coord_x)+", coord_y = "+Double.toString(MainActivity.coord_y)+" where kod = "+Integer.toString(PKOActivity.kodZak));
		  }
		  // Closing before re-querying releases the old cursor; handlers must not keep a reference
		  // to it across UpdateSag.
		  cur.close();
		  cur = db.rawQuery("select z.*, k.kname,  a.ttadres, d.num as onum, d.so as oso, d.datadok as odd from ordersag z " +
			  		"left outer join klient k on z.kodkl = k.kod " +
			  		"left outer join klt_adres a on z.kad = a.kod " +
			  		"left outer join kldolg d on z.opl_dok = d.koddok " +
			  		 "where z.kod = " + Integer.toString(PKOActivity.kodZak), null);
      // If the row is missing, nothing is repainted and the labels keep their earlier text.
      if (cur.moveToFirst()) {
		  String dt = cur.getString(cur.getColumnIndex("datadok"));
			try { dt = dtf.format(dtp.parse(dt)); } catch (Exception e) { }
	      // lbInfo and lbOpl both show so, the payment amount.
	      lbInfo.setText("Оплата № " + cur.getString(cur.getColumnIndex("num")) + " от " + dt+"\n  сумма " + decf.format(cur.getDouble(cur.getColumnIndex("so"))));
	      lbKlt.setText(cur.getString(cur.getColumnIndex("kname")));	    
	      lbAdr.setText(cur.getString(cur.getColumnIndex("ttadres")));
	      lbOpl.setText(decf.format(cur.getDouble(cur.getColumnIndex("so"))));
	      lbPrim.setText(cur.getString(cur.getColumnIndex("prim")));
	      int kodOpl = cur.getInt(cur.getColumnIndex("kodopl"));
	      
	      if (kodOpl == 1) {
				cb1.setChecked(true);
					  } else cb1.setChecked(false);
	      
	      
	      // The document label is written only when opl_dok is above 0, so with no base document
	      // it keeps its previous text; if odd fails to parse, dt falls back to the raw odd text.
	      if (cur.getInt(cur.getColumnIndex("opl_dok")) > 0) {
	    	  try {
	  			dt = cur.getString(cur.getColumnIndex("odd"));
	  			dt = dtf.format(dtp.parse(dt));
	  		  } catch (Exception e) {}
	    	  lbDok.setText(" № " + cur.getString(cur.getColumnIndex("onum")) + " от "+dt+"  сумма " + decf.format(cur.getDouble(cur.getColumnIndex("oso"))));
	      }  
		   
	      // Status values other than 0, 1 and 2 leave the image and status text as they were.
	      int st = cur.getInt(cur.getColumnIndex("prov"));
	      
	      ImageView stImg = (ImageView) PKOActivity.this.findViewById(R.id.stImg);
	        if (st == 0) {
		    	 	  stImg.setImageResource(R.drawable.sz1);
		    	 	  tbStat.setText("Оформляется");
		       }
		      if (st == 1) {
		    	 	  stImg.setImageResource(R.drawable.sz2);
			    	  tbStat.setText("Подготовлен к отправке");
		       }
                  
			  if (st == 2) {
		    	 	  stImg.setImageResource(R.drawable.sz3);
			    	  tbStat.setText("Отправлен");
			    	  }
      }	  
	  }	    
	
	public void setOpl() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Read once when the dialog opens, so the cap uses the base document's sum as of the last
		// refresh; when that sum is 0 or less nothing is capped.
		final double oso = cur.getDouble(cur.getColumnIndex("oso"));
				
		builder.setTitle("Оплата");
		builder.setMessage("Сумма оплаты");

		final EditText et = new EditText(this);
		// Signed decimal input allows negative amounts, which pass the cap untouched; e.g. with
		// oso 500, typing 650 stores 500 but typing -20 stores -20.0.
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setView(et);
		et.requestFocus();

		builder.setPositiveButton("Да",new DialogInterface.OnClickListener()
		{
		   public void onClick(DialogInterface dialog, int whichButton)
		   {		     
			   // Empty input, or a lone sign or point, closes nothing and changes nothing.
			   if (et.getText().toString().equals("")) return;
			   double sum;
			   try {
				   sum = Double.parseDouble(et.getText().toString());
			   } catch (NumberFormatException e) {
				   return;
			   }
			   // сумма не больше суммы документа-основания, если она задана
			   if (oso > 0) {
				   if (sum > oso) sum=oso;
			   }
			   
			   updateOpl(sum);
					   
			   dialog.dismiss();
			 		     
		   }
		});

		builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
		{
		   public void onClick(DialogInterface dialog, int whichButton)
		   {
		   }
		});
		Dialog dialog = builder.create();
		// показываем клавиатуру
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}  
	
	public void updateOpl(double sum)	{
		
		// Double.toString writes the value in Java's own format, e.g. 500.0, which goes into the
		// statement as a numeric literal.
		db.execSQL("update ordersag set so = " + Double.toString(sum) + " where kod = " + Integer.toString(PKOActivity.kodZak));
		UpdateSag();
	}

	public void updateOsn(long codeDoc, double so)	{
		
		// Sets the link and the amount in one statement, so the two agree after a document pick.
		db.execSQL("update ordersag set opl_dok = " + Long.toString(codeDoc) + " , so = " + Double.toString(so) + " where kod = " + Integer.toString(PKOActivity.kodZak));
		UpdateSag();
	}
	  
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
}
