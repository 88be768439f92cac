package com.albedex.kvintma_ir;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Offers a new version of the program: shows this version (sVer) and the server's (verMA), and
 * opens httpMA to fetch it.
 */
public class UpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		((TextView) findViewById(R.id.textView2)).setText(MainActivity.sVer);
		((TextView) findViewById(R.id.textView3)).setText(MainActivity.verMA);

		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.httpMA)));
			}
		});
		findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
