/*
 * Shows the name and stored photo of the product whose kod a caller places in the static kod field
 * before starting the activity. The name comes from tovar, and the image bytes come from tovfoto
 * and are decoded into a bitmap.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FotoActivity extends Activity {
	static int kod;
	static String tname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foto);
		findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				finish();
			}
		});
		TextView tView=(TextView) findViewById(R.id.tTov);
		String sqlq="select kod, tname, fasov from tovar where kod = " + kod;
		Cursor cTov=MainActivity.db.rawQuery(sqlq, null);
		// tname is static and is only reassigned when a tovar row matches, so a kod with no tovar
		// row shows the name left from an earlier visit.
		if(cTov.moveToFirst())tname=cTov.getString(cTov.getColumnIndex("tname"));
		tView.setText(tname);
		cTov.close();
		ImageView img=(ImageView) findViewById(R.id.imageView1);
    	Bitmap fotoBitmap=null;

    	sqlq="select foto from tovfoto where kod = " + kod;
    	Cursor cf=MainActivity.db.rawQuery(sqlq, null);
    	if (cf.moveToFirst()) {
    		byte[] fotoBytes=cf.getBlob(0);
    		fotoBitmap = BitmapFactory.decodeByteArray(fotoBytes, 0, fotoBytes.length);
    	}
    	// BitmapFactory returns null for bytes it cannot decode, and then, as when no tovfoto row
    	// exists, the layout's own image stays in place.
    	if (fotoBitmap != null)
    		img.setImageBitmap(fotoBitmap);
		cf.close();
	}

}
