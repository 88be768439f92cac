package com.albedex.kvintma_ir;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Not a test: starts the app under Robolectric from MainActivity with the stand-in server running
 * and the settings pointing at it, and prints what the main screen shows (see README).
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		startServer();
		StringBuilder sb = new StringBuilder("Main screen:\n");
		collect(main.getWindow().getDecorView(), sb);
		sb.append("Server: ").append(MainActivity.srvAdresO).append('\n');
		System.out.print(sb);
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			sb.append("  ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
