/*
 * Sums the rows of ordersag per date and document type and shows the result as HTML text. fillData
 * groups by datadok and typd with the newest dates first. It writes a date heading whenever the
 * date changes, then one line per type with its count and total.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class StatActivity extends Activity {

	SQLiteDatabase db;

	Button btnExit;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stat);
		// Reuses MainActivity's open database; this activity never opens or closes it.
		db = MainActivity.db;

		btnExit =(Button) findViewById(R.id.lbStatExitBtn);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		fillData();

	}

	public void fillData()
	{
		String sql = "select  h.datadok, h.typd,  sum(h.so) so,  count(*) cnt from ordersag h "
				+ " group by h.datadok, h.typd order by h.datadok desc, h.typd";


		Cursor c = db.rawQuery(sql,  null);

		// With no rows the text view keeps whatever the layout gives it.
		if(c.getCount()<1)
		{
			c.close();
			return;
		}

		SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-mm-dd");
		SimpleDateFormat sdfDestination = new SimpleDateFormat("dd.mm.yyyy");
		// Always two decimals and at least one integer digit: 1234.5 gives "1234.50", 0.5 gives
		// "0.50".
		DecimalFormat df = new DecimalFormat("#######0.00");
		String datStr = "";
		String buf = "";

		try {
			while (c.moveToNext()) {
				// Rows arrive sorted by date, so the heading appears once per date. Rows D1/1,
				// D1/2, D2/1 give heading D1, two lines, heading D2, one line.
				if (!datStr.equals(c.getString(c.getColumnIndex("datadok")))) {
					java.util.Date datgr;
					try {
						datgr = sdfSource.parse(c.getString(c.getColumnIndex("datadok")));
						buf += "<br><b><u>" + sdfDestination.format(datgr) + "</b></u><br>";
					} catch (ParseException e) {
						// On a parse failure the heading is skipped but datStr still updates, so
						// that date's lines follow the previous heading.
						e.printStackTrace();
					}

					datStr = c.getString(c.getColumnIndex("datadok"));
				}
				// Type 1 counts as orders; any other type counts as payments.
				if (c.getInt(c.getColumnIndex("typd")) == 1)
					buf += "     всего заказов ";
				else
					buf += "     всего оплат ";

				buf += "<b>" + c.getString(c.getColumnIndex("cnt")) + "</b>";
				buf += " на сумму <b>" + df.format(c.getDouble(c.getColumnIndex("so"))) + "</b>" + "<br>";

			}
		}
		finally
		{
			c.close();
		}
		TextView tvStat = (TextView) findViewById(R.id.fDKPO);

		// The markup is rendered, so <b>, <u> and <br> become bold, underline and line breaks.
		tvStat.setText(Html.fromHtml(buf));

	}


}
