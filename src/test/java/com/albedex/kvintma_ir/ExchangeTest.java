/*
 * Robolectric tests of the exchange and return screen reached from the journal's third tab. newDoc
 * loads the shared data, creates a document and fills in its client and second address, so each
 * test starts with an exchange row already in ordersag. doc and lines read that header and its
 * product lines straight from the local database to check what each screen action stored. The
 * tests cover header fields and status, lines added by scan and then edited or deleted through the
 * long-press menu, and turning the document into a return that needs a base order and may not
 * exceed that order's sum.
 */
package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 11: exchanges and returns written from the journal's exchange tab. */
public class ExchangeTest extends AppTestBase {
	/**
	 * Journal screen kept so a test can read its list after the document screen returns.
	 */
	private ZakActivity zak;

	/** A new exchange for Альфа ООО at its second address. */
	private VosvActivity newDoc() throws Exception {
		localSql("src/test/resources/data.sql");
		click(main, R.id.btnZak);
		zak = next(main, ZakActivity.class);
		((TabHost) zak.findViewById(R.id.tabDoc)).setCurrentTab(2); // tap on "Обмен" (ShadowTabHost draws no tab views)
		click(zak, R.id.btnNewV);
		VosvActivity v = next(zak, VosvActivity.class);
		// Row 0 of the client picker is the client whose name exchangeFromJournal expects, Альфа
		// ООО.
		pick(v, R.id.lZDKlt, KltActivity.class, R.id.lbKlt, 0);
		// the client has two addresses, so the address list follows
		TTActivity t = next(v, TTActivity.class);
		// Row 1 is the second address, which gives the header kad 302 as exchangeFromJournal
		// asserts.
		tap(list(t, R.id.lvKKTT), 1);
		result(v, t);
		return v;
	}

	/**
	 * typd > 2 covers both kinds this screen writes: 3 for an exchange and 4 once it becomes a
	 * return. Each test has only one such row, so the query yields a single value.
	 */
	private static Object doc(String cols) {
		return local("select " + cols + " from ordersag where typd > 2");
	}

	private static Object lines() {
		return local("select group_concat(kodtov || 'x' || kol || '@' || co, ' ') from ordersod where kod <> 900");
	}

	@Test
	public void exchangeFromJournal() throws Exception {
		VosvActivity v = newDoc();
		assertEquals("Альфа ООО", text(v, R.id.fZDKlt));
		assertEquals("Киев, ул. Вторая 2", text(v, R.id.fZDAdr));
		click(v, R.id.fZDDD);
		AlertDialog d = dialog();
		((DatePicker) shadowOf(d).getView()).updateDate(2026, 11, 24);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("24.12.26", text(v, R.id.fZDDD));
		click(v, R.id.fZDPrim);
		enter(dialog(), "брак");
		assertEquals("брак", text(v, R.id.fZDPrim));

		click(v, R.id.btnAddTov);
		TovarActivity t = next(v, TovarActivity.class);
		tap(list(t, R.id.listView1), 1); // Сок яблочный at the client's price, co2
		enter(dialog(), "2");
		click(v, R.id.fZDSt);
		// Entry 1 is the prepared-to-send status, stored as prov 1 in the header checked below.
		choose(dialog(), 1);
		assertEquals("Подготовлен к отправке", text(v, R.id.fZDSt));
		assertEquals("Обмен", text(v, R.id.ftV));
		// One line of 2 at 28 gives the 56.00 that is shown and stored as so.
		assertTrue(text(v, R.id.fZDInfo).endsWith("сумма 56.00"));
		assertEquals("3|201|302|2026-12-24|брак|1|56.0|20.0",
				doc("typd||'|'||kodkl||'|'||kad||'|'||dtexec||'|'||prim||'|'||prov||'|'||so||'|'||pnds"));
		assertEquals("101x2.0@28.0", lines());

		click(v, R.id.btnZDExit);
		result(zak, v);
		// The new exchange is expected at the top of the journal list.
		String row = ((TextView) list(zak, R.id.lbZak).getChildAt(0).findViewById(R.id.fZak1)).getText().toString();
		assertTrue(row, row.startsWith("Обмен № ") && row.endsWith("на сумму 56.00"));
	}

	@Test
	public void scannedLinesAreEditedAndDeletedByPressedRow() throws Exception {
		VosvActivity v = newDoc();
		scan(v, "4820000000011");
		enter(dialog(), "1");
		scan(v, "4820000000035");
		// A known code opens a quantity prompt headed by the product's name.
		assertEquals("Шоколад 100 г", message(dialog()));
		enter(dialog(), "3");
		scan(v, "4820000000028");
		enter(dialog(), "2");
		// each at the price column the client's LGCO rule names for the product's group
		assertEquals("101x1.0@28.0 103x3.0@36.0 102x2.0@9.0", lines());
		scan(v, "999");
		// An unknown code only raises a toast naming it.
		assertEquals("999\n Не известный штрихкод", ShadowToast.getTextOfLatestToast());

		((TabHost) v.findViewById(R.id.tabhost)).setCurrentTab(1);
		// Row 1 of the contents list is Шоколад, the second product scanned.
		menu(list(v, R.id.lbZakSod), 1, "Изменить позицию");
		assertEquals("Шоколад", message(dialog()));
		enter(dialog(), "2");
		assertEquals("101x1.0@28.0 103x2.0@36.0 102x2.0@9.0", lines());
		// After the edit the sum is 1 x 28 + 2 x 36 + 2 x 9 = 118.
		assertEquals(118.0, doc("so"));
		menu(list(v, R.id.lbZakSod), 1, "Удалить позицию");
		assertEquals("Шоколад", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("101x1.0@28.0 102x2.0@9.0", lines());
		// Deleting Шоколад leaves 1 x 28 + 2 x 9 = 46.
		assertTrue(text(v, R.id.fZDInfo).endsWith("сумма 46.00"));
	}

	@Test
	public void returnNeedsBaseOrderAndStaysWithinItsSum() throws Exception {
		VosvActivity v = newDoc();
		// orders of the same client and day: 900 prepared, 2 x 30 = 60; 901 still being written
		MainActivity.db.execSQL("insert into ordersag (kod, typd, num, prov, kodkl, datadok, flAcz, parKod)"
				+ " select 900, 1, 'З-900', 1, 201, datadok, 'F', 0 from ordersag where typd = 3"
				+ " union all select 901, 1, 'З-901', 0, 201, datadok, 'F', 0 from ordersag where typd = 3");
		// Order 900 gets one line of 2 at 30, so its sum of 60 becomes the ceiling for the return.
		// Both inserted orders copy datadok from the exchange, so they share its day.
		MainActivity.db.execSQL("insert into ordersod (kod, kodtov, kol, co) values (900, 101, 2, 30)");
		click(v, R.id.ftV);
		// Entry 1 of the type choice turns the document into a return, stored as typd 4.
		choose(dialog(), 1);
		assertEquals("Возврат", text(v, R.id.ftV));
		assertTrue(text(v, R.id.fZDInfo).startsWith("Возврат №"));
		assertEquals(4L, doc("typd"));

		click(v, R.id.btnAddTov);
		assertEquals("Не выбрана основная заявка!", message(dialog()));
		// Without a base order the product list must not open.
		assertNull(shadowOf(v).getNextStartedActivity());

		click(v, R.id.ftOZ);
		SelAczActivity s = next(v, SelAczActivity.class);
		android.widget.ListView lv = list(s, R.id.lbSelZak);
		// Only order 900 is offered, because 901 still has prov 0.
		assertEquals(1, lv.getCount());
		tap(lv, 0);
		result(v, s);
		assertEquals("Заявка № З-900", text(v, R.id.ftOZ));
		// Choosing the base order stores its kod in parKod and sets flAcz to T.
		assertEquals("900|T", doc("parKod||'|'||flAcz"));

		click(v, R.id.btnAddTov);
		TovarActivity t = next(v, TovarActivity.class);
		tap(list(t, R.id.listView1), 1); // Сок 2 x 28 = 56 of 60
		enter(dialog(), "2");
		tap(list(t, R.id.listView1), 0); // Вода 1 x 9 more
		enter(dialog(), "1");
		// Adding water would bring the return to 56 + 9 = 65, above 60. The line is refused and
		// only the juice line stays.
		assertEquals("Сумма возврата не должна превышать сумму основной заявки!", message(dialog()));
		assertEquals("101x2.0@28.0", lines());
	}
}
