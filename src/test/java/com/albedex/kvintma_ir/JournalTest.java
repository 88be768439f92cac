/*
 * Robolectric tests of the documents journal: creating, opening, deleting and clearing documents,
 * per-day statistics, and sending prepared documents to the main database. openJournal sets agent
 * code 12 and opens the journal from the main screen. pendingDocuments fills the local tables with
 * documents in several send states. It also starts an H2 server that has this phone registered and
 * ids reserved from 500. The send tests trigger the upload through the journal menu and its
 * confirmation, then compare the local and server tables.
 */
package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TabHost;

import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** Job 8: the journal of documents and sending it to the main database. */
public class JournalTest extends AppTestBase {

	private ZakActivity openJournal() {
		// Agent code 12 becomes the prefix of document numbers, e.g. 12_1 for kod 1.
		setting("takod", "12");
		main.OpenDB(1);
		click(main, R.id.btnZak);
		return next(main, ZakActivity.class);
	}

	@Test
	public void newEditDeleteStatisticsAndClear() throws Exception {
		ZakActivity zak = openJournal();
		click(zak, R.id.btnNewZak);
		ZakDiaActivity dia = next(zak, ZakDiaActivity.class);
		// The new order is stored as soon as its screen opens: kod 1, typd 1, unsent, numbered
		// 12_1.
		assertEquals("12_1", local("select num from ordersag where kod = 1 and typd = 1 and prov = 0"));
		// The screen is closed without edits, yet the later steps still find the row with kod 1.
		dia.finish();
		result(zak, dia);
		click(zak, R.id.btnNewZak);
		result(zak, next(zak, ZakDiaActivity.class));
		// the first order is older: it comes second and has a line
		MainActivity.db.execSQL("update ordersag set datadok = '2026-01-05' where kod = 1");
		// One line of 2 at 30 gives this order the 60.00 that the statistics report.
		MainActivity.db.execSQL("insert into ordersod (kod, kodtov, co, kol) values (1, 101, 30, 2)");
		((TabHost) zak.findViewById(R.id.tabDoc)).setCurrentTab(1);
		// idle lets the tab switch rebuild the list before the next click.
		idle();
		click(zak, R.id.btnNewOpl);
		result(zak, next(zak, PKOActivity.class));
		// The second order took kod 2, so the payment is kod 3 with typd 2.
		assertEquals(2L, local("select typd from ordersag where kod = 3"));
		// The payments tab lists only the payment.
		assertEquals(1, list(zak, R.id.lbZak).getCount());
		((TabHost) zak.findViewById(R.id.tabDoc)).setCurrentTab(0);
		idle();

		ListView lv = list(zak, R.id.lbZak);
		assertEquals(2, lv.getCount());
		// Row 1 is the older order, kod 1, so both a tap and the edit menu open it with kodZak 1.
		tap(lv, 1);
		next(zak, ZakDiaActivity.class);
		assertEquals(1, ZakDiaActivity.kodZak);
		menu(lv, 1, "Изменить документ");
		next(zak, ZakDiaActivity.class);
		assertEquals(1, ZakDiaActivity.kodZak);

		menu(list(zak, R.id.lbZak), 0, "Статистика");
		StatActivity stat = next(zak, StatActivity.class);
		String s = text(stat, R.id.fDKPO);
		// The report is expected to name 05.01.2026, one order of 60.00 and one payment.
		assertTrue(s, s.contains("05.01.2026") && s.contains("всего заказов 1 на сумму 60.00") && s.contains("всего оплат 1"));

		menu(list(zak, R.id.lbZak), 1, "Удалить документ");
		// The confirmation begins with the number of the order being deleted.
		assertTrue(message(dialog()).startsWith("№ 12_1"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Deleting removes both the header and the lines of kod 1.
		assertNull(local("select kod from ordersag where kod = 1"));
		assertNull(local("select kod from ordersod where kod = 1"));
		assertEquals(1, list(zak, R.id.lbZak).getCount());

		// clearing before today keeps today's documents, clearing before tomorrow removes them
		MainActivity.db.execSQL("update ordersag set datadok = '2026-01-05' where kod = 3");
		Calendar c = Calendar.getInstance();
		// With the payment moved back to 2026-01-05, clearing before today leaves only order kod
		// 2, created today.
		clearBefore(zak, c);
		assertEquals(1L, local("select count(*) from ordersag"));
		c.add(Calendar.DAY_OF_MONTH, 1);
		// Clearing before tomorrow also takes kod 2, so the journal list empties.
		clearBefore(zak, c);
		assertEquals(0L, local("select count(*) from ordersag"));
		assertEquals(0, list(zak, R.id.lbZak).getCount());
	}

	private void send(ZakActivity zak) {
		menu(list(zak, R.id.lbZak), 0, "Отправить в основную БД");
		// Sending asks for confirmation first.
		assertEquals("Выполнить отправку заказов?", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	private void clearBefore(ZakActivity zak, Calendar c) {
		menu(list(zak, R.id.lbZak), 0, "Очистить журнал");
		((DatePicker) shadowOf(dialog()).getView()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	private void pendingDocuments() throws Exception {
		localSql("src/test/resources/data.sql");
		// Today's date in the yyyy-MM-dd form the tables store.
		String today = (String) DateFormat.format("yyyy-MM-dd", new Date());
		String cols = "insert into ordersag (kod, typd, prov, flAcz, parKod, kodkl, kad, datadok, dtexec, dtcr, num, so, pnds, skid, opl_dok, kodopl, dsum, coord_x, coord_y, prim, flnodok, flsert) values ";
		// kod 1 is a prepared order whose two lines come to 1 x 28 + 3 x 9 = 55.
		MainActivity.db.execSQL(cols + "(1, 1, 1, 'F', 0, 201, 301, '" + today + "', '" + today + "', '" + today + " 10:00:00', '12_1', 55, 20, 0, 0, 1, 0, 30.1, 50.1, 'к отправке', 'F', 'F')");
		// kod 2 is prepared and based on order 1 through parKod 1 and flAcz T.
		MainActivity.db.execSQL(cols + "(2, 1, 1, 'T', 1, 201, 301, '" + today + "', '" + today + "', '" + today + " 10:05:00', '12_2', 28, 20, 0, 0, 1, 0, 30.1, 50.1, null, 'F', 'F')");
		// kod 3 is a prepared payment against document 9001.
		MainActivity.db.execSQL(cols + "(3, 2, 1, 'F', 0, 201, 301, '" + today + "', '" + today + "', '" + today + " 10:10:00', '12_3', 200, -20, 0, 9001, 1, 0, 30.1, 50.1, null, 'F', 'F')");
		// kod 4 has prov 0, so it must stay unsent.
		MainActivity.db.execSQL(cols + "(4, 1, 0, 'F', 0, 202, 303, '" + today + "', '" + today + "', '" + today + " 10:15:00', '12_4', 0, -20, 0, 0, 0, 0, 0, 0, null, 'F', 'F')");
		MainActivity.db.execSQL("insert into ordersod (kod, kodtov, co, kol, skid) values (1, 101, 28, 1, 0), (1, 102, 9, 3, 0), (2, 101, 28, 1, 0)");
		// The time in this lst_ta row is expected in rabfold.dt_ma after sending.
		MainActivity.db.execSQL("insert into lst_ta (kod, dt) values (9001, '" + today + " 09:00:00')");
		// Coordinates under kad 0 are expected on the client itself, those under 302 on that
		// address.
		MainActivity.db.execSQL("insert into coord_clt (kod, kad, coord_x, coord_y) values (201, 0, 30.5, 50.4), (201, 302, 30.6, 50.5)");
		startServer("src/test/resources/data.sql");
		try (Statement st = server.h2().createStatement()) {
			// Registers this phone for agent 12, whose code is expected in man on the sent orders.
			st.execute("insert into regmakey (idtel, mname, kman) values ('" + MainActivity.id_tel + "', 'Петров', 12)");
			st.execute("insert into rabfold (kod) values (9001)");
			// Server ids for the sent documents start at nextkod, set to 500 here.
			st.execute("update idnres set nextkod = 500");
		}
	}

	@Test
	public void sendUploadsOrdersPaymentsDatesAndCoordinates() throws Exception {
		pendingDocuments();
		send(openJournal());
		press(awaitMessage("Отправка успешно завершена"), AlertDialog.BUTTON_POSITIVE);

		Number order = (Number) remote("select kod from ordersagi where num = '12_1'");
		// Both lines of order 12_1 arrive under its new server kod.
		assertEquals(2L, ((Number) remote("select count(*) from ordersodi where kod = " + order)).longValue());
		assertEquals(55.0, ((Number) remote("select sum(kol * co) from ordersodi where kod = " + order)).doubleValue(), 1e-9);
		// The base link is rewritten to the server kod of order 12_1.
		assertEquals(order.longValue(), ((Number) remote("select parKod from ordersagi where num = '12_2'")).longValue());
		assertEquals("T", remote("select flAkc from ordersagi where num = '12_2'"));
		assertEquals(12L, ((Number) remote("select man from ordersagi where num = '12_1'")).longValue());
		assertEquals(9001L, ((Number) remote("select kodnakl from opl_temp where num = '12_3'")).longValue());
		// the three documents took the reserved ids 500 to 502
		assertEquals(1503L, ((Number) remote("select (select sum(kod) from ordersagi) + (select sum(kod) from opl_temp)")).longValue());
		// Three documents used three ids, so nextkod moves from 500 to 503.
		assertEquals(503L, ((Number) remote("select nextkod from idnres")).longValue());
		// The local order keeps its server kod in outKod, and the three sent documents move to
		// prov 2.
		assertEquals(order.longValue(), local("select outKod from ordersag where kod = 1"));
		assertEquals(3L, local("select count(*) from ordersag where prov = 2"));
		assertEquals(0L, local("select prov from ordersag where kod = 4"));

		assertTrue(((String) remote("select dt_ma from rabfold where kod = 9001")).endsWith("09:00:00"));
		// The uploaded lst_ta and coord_clt rows are removed locally.
		assertEquals(0L, local("select count(*) from lst_ta"));
		assertEquals(30.5, ((Number) remote("select coord_l from klient where kod = 201")).doubleValue(), 0);
		assertEquals(50.5, ((Number) remote("select coord_w from klt_adres where kod = 302")).doubleValue(), 0);
		assertEquals(0L, local("select count(*) from coord_clt"));
	}

	@Test
	public void unreachableServerShowsOnlyTheError() throws Exception {
		pendingDocuments();
		send(openJournal());
		// the server goes away after the registration check has reported
		awaitReport();
		server.stop();
		server = null;
		AlertDialog err = awaitMessage("Ошибка при синхронизации");
		// The pause and idle give any later callbacks time to post. The error dialog must still be
		// the latest one, and order kod 1 keeps prov 1, so nothing was marked as sent.
		Thread.sleep(500);
		idle();
		assertEquals(err, dialog());
		assertEquals(1L, local("select prov from ordersag where kod = 1"));
	}
}
