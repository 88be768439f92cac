/*
 * Exercises the database picker opened by main's btnDB. Entries are rows of lstDB in
 * MainActivity.dbMain, each tied to its own kvint_ma_N.db file. Handing the picker's result back
 * to main reopens MainActivity.db and updates its label. The helpers open a file directly to read
 * its varcst values, whichever database the app has open.
 */
package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Test;

/** Job 2: databases picked, added, renamed and deleted from the pressed row. */
public class DatabasesTest extends AppTestBase {

	@Test
	public void addRenamePickAndDelete() {
		// taname is written and the database reopened before the picker starts, so this value is
		// the one expected in the new file.
		setting("taname", "Петров");
		main.OpenDB(1);
		click(main, R.id.btnDB);
		SelDBActivity sel = next(main, SelDBActivity.class);
		ListView lv = list(sel, R.id.listView1);

		menu(lv, 0, "Добавить БД");
		enter(dialog(), "Вторая");
		idle();
		// The added entry gets _id 2 and its file is kvint_ma_2.db.
		assertEquals("Вторая", listDb("select title from lstDB where _id = 2"));
		// the new file carries the current settings and an id of its own
		assertEquals("Петров", fileSetting(sel, "kvint_ma_2.db", "taname"));

		lv = list(sel, R.id.listView1);
		assertEquals(2, lv.getCount());
		// the first database can't be deleted, the pressed second one can
		assertFalse(menuTitles(lv, 0).contains("Удалить БД"));
		// The menu dialog is dismissed so that the next dialog() call returns the rename prompt.
		dialog().dismiss();
		menu(lv, 1, "Переименовать");
		// The rename prompt starts with the current title.
		assertEquals("Вторая", ((android.widget.EditText) shadowOf(dialog()).getView()).getText().toString());
		enter(dialog(), "Склад");
		assertEquals("Склад", listDb("select title from lstDB where _id = 2"));
		assertEquals("Основная БД", listDb("select title from lstDB where _id = 1"));

		lv = list(sel, R.id.listView1);
		tap(lv, 1);
		assertTrue(sel.isFinishing());
		// Main receives the picker's result only here, and then switches its label and its open
		// file.
		result(main, sel);
		assertEquals("Склад", text(main, R.id.lbDB));
		assertTrue(MainActivity.db.getPath().endsWith("kvint_ma_2.db"));

		click(main, R.id.btnDB);
		sel = next(main, SelDBActivity.class);
		lv = list(sel, R.id.listView1);
		menu(lv, 1, "Удалить БД");
		AlertDialog d = dialog();
		// The confirmation puts the entry's title on the second line.
		assertEquals("Удаление\nСклад", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertNull(listDb("select title from lstDB where _id = 2"));
		assertFalse(sel.getDatabasePath("kvint_ma_2.db").exists());
		// the deleted one was the working database: leaving the picker opens the main one
		sel.onBackPressed();
		result(main, sel);
		assertEquals("Основная БД", text(main, R.id.lbDB));
		assertTrue(MainActivity.db.getPath().endsWith("kvint_ma.db"));
	}

	@Test
	public void repeatedTitleGetsItsOwnFileAndDeletingAnotherKeepsTheWorkingOne() {
		click(main, R.id.btnDB);
		SelDBActivity sel = next(main, SelDBActivity.class);
		menu(list(sel, R.id.listView1), 0, "Добавить БД");
		enter(dialog(), "Склад Юг");
		String id2 = fileSetting(sel, "kvint_ma_2.db", "uuii");
		menu(list(sel, R.id.listView1), 0, "Добавить БД");
		enter(dialog(), "Склад Юг");
		// The second add with the same title leaves file 2 with the uuii it already had.
		assertEquals(id2, fileSetting(sel, "kvint_ma_2.db", "uuii"));
		// A third file gets its own uuii, 36 characters long.
		assertEquals(36, fileSetting(sel, "kvint_ma_3.db", "uuii").length());

		// Row 1 is the first Склад Юг entry, not the working database, so leaving the picker must
		// keep the main database open.
		menu(list(sel, R.id.listView1), 1, "Удалить БД");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		click(sel, R.id.btnExit);
		result(main, sel);
		assertTrue(MainActivity.db.isOpen());
		assertEquals("Основная БД", text(main, R.id.lbDB));
	}

	private static String fileSetting(SelDBActivity sel, String file, String name) {
		// Flags 0 opens the file for reading and writing, and the handle is closed in finally
		// after the single value is read.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(sel.getDatabasePath(file).getPath(), null, 0);
		try (android.database.Cursor c = db.rawQuery("select valpar from varcst where name = ?", new String[] {name})) {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns null when the query finds no row, which is how a deleted entry is detected.
	 */
	private static Object listDb(String sql) {
		try (android.database.Cursor c = MainActivity.dbMain.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
