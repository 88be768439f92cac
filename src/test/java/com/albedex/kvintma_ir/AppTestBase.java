package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tds.TdsServer;

/** Starts the app from MainActivity on a fresh install; helpers to drive its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MainActivity main;
	protected TdsServer server;

	@Before
	public void startApp() {
		// loaders and tasks run at once on the main thread, so screens are filled when idle
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	/** Starts the stand-in server with the schema and points the settings at it. */
	protected void startServer(String... sqlFiles) {
		String[] files = new String[sqlFiles.length + 1];
		files[0] = "stubs/schema.sql";
		System.arraycopy(sqlFiles, 0, files, 1, sqlFiles.length);
		server = TdsServer.start(0, files);
		setting("srvadres", "127.0.0.1:" + server.port());
		setting("srvdb", "kvint");
		setting("srvuser", "agent");
		setting("srvpsw", "secret");
		setting("takod", "12");
		setting("taname", "Петров");
		main.OpenDB(1);
	}

	protected static void setting(String name, String value) {
		DBMagent.sysDbKvint.writeSysIniStr(name, value);
	}

	/** Runs a file of SQL statements (one a line) in the local database. */
	protected static void localSql(String file) throws Exception {
		for (String line : Files.readAllLines(Paths.get(file))) {
			if (!line.startsWith("--") && !line.trim().isEmpty()) MainActivity.db.execSQL(line);
		}
	}

	protected static Object local(String sql, String... args) {
		try (Cursor c = MainActivity.db.rawQuery(sql, args)) {
			if (!c.moveToFirst()) return null;
			switch (c.getType(0)) {
				case Cursor.FIELD_TYPE_INTEGER: return c.getLong(0);
				case Cursor.FIELD_TYPE_FLOAT: return c.getDouble(0);
				case Cursor.FIELD_TYPE_NULL: return null;
				default: return c.getString(0);
			}
		}
	}

	protected Object remote(String sql) throws Exception {
		try (java.sql.ResultSet rs = server.h2().createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background threads report until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
			idle();
		}
	}

	/** Waits, without running the main looper, until a background thread has reported. */
	protected static void awaitReport() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(20);
	}

	protected static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return d;
	}

	protected static String message(AlertDialog d) {
		CharSequence m = shadowOf(d).getMessage();
		return m == null ? null : m.toString();
	}

	/** Waits for an alert with this message. */
	protected static AlertDialog awaitMessage(String text) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		return dialog();
	}

	protected static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	/** Types into the dialog's own field and presses its positive button. */
	protected static void enter(AlertDialog d, String text) {
		((EditText) shadowOf(d).getView()).setText(text);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	protected static void choose(AlertDialog d, int item) {
		shadowOf(d).clickOnItem(item);
		idle();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The activity that from started next, created and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return a;
	}

	/** Hands the result of a picker screen back to the screen that started it. */
	protected static void result(Activity caller, Activity picked) {
		shadowOf(caller).receiveResult(picked.getIntent(), shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());
		idle();
	}

	/** Taps a field that opens a picker screen, taps a row there and hands the result back. */
	protected static <T extends Activity> T pick(Activity from, int field, Class<T> cls, int listId, int row) {
		click(from, field);
		T picker = next(from, cls);
		tap(list(picker, listId), row);
		result(from, picker);
		return picker;
	}

	/** Presses the scan button and hands the scanner app's answer back for the intent it sent. */
	protected static void scan(Activity a, String code) {
		click(a, R.id.btnAddScan);
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", i.getAction());
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		idle();
	}

	protected static ListView list(Activity a, int id) {
		ListView lv = (ListView) a.findViewById(id);
		shadowOf(lv).populateItems();
		return lv;
	}

	protected static void tap(ListView lv, int position) {
		shadowOf(lv).performItemClick(position);
		idle();
	}

	/** Long-presses a row and returns the titles of its context menu. */
	protected static String menuTitles(ListView lv, int position) {
		lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick();
		idle();
		android.widget.Adapter items = shadowOf(dialog()).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) sb.append(((android.view.MenuItem) items.getItem(i)).getTitle()).append(';');
		return sb.toString();
	}

	/** Long-presses a row and picks the context menu entry with this title. */
	protected static void menu(ListView lv, int position, String title) {
		String[] titles = menuTitles(lv, position).split(";");
		int i = java.util.Arrays.asList(titles).indexOf(title);
		if (i < 0) fail("no menu entry " + title);
		choose(dialog(), i);
	}
}
