package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the order screen, opened from the journal as a new order. */
public class OrderTest extends AppTestBase {
	private ZakActivity zak;
	private ZakDiaActivity zd;

	@Before
	public void data() throws Exception {
		localSql("src/test/resources/data.sql");
	}

	@Test
	public void newOrderWithLinesAddedEditedAndDeleted() {
		newOrder();
		// Альфа (row 0) has two addresses, so the address picker follows; the second one is taken
		client(R.id.lZDKlt, 0, 1);
		assertEquals("Альфа ООО", text(zd, R.id.fZDKlt));
		assertEquals("Киев, ул. Вторая 2", text(zd, R.id.fZDAdr));
		assertEquals(302L, sag("kad"));

		TovarActivity t = tovar();
		ListView lv = list(t, R.id.listView1);
		// price key 5: group 1 -> co2, group 2 -> co3; Печенье (fds T) keeps co1
		assertEquals("Вода 9.00;Сок яблочный 28.00;Печенье 25.00;Шоколад 36.00;", rows(lv));
		tap(lv, 1);
		assertEquals("Сок яблочный 1 л", message(dialog()));
		enter(dialog(), "2");
		// the first line fixed VAT 20, Шоколад (7) is no longer offered
		lv = list(t, R.id.listView1);
		assertEquals("Вода 9.00;Сок яблочный 28.00;Печенье 25.00;", rows(lv));
		tap(lv, 0);
		enter(dialog(), "3");
		assertEquals("101:2.0:28.0;102:3.0:9.0", lines());
		assertEquals(83.0, sag("so"));
		assertEquals(20.0, sag("pnds"));
		assertTrue(text(zd, R.id.fZDInfo).endsWith("сумма 83.00"));

		// the client can't change once there are lines
		click(zd, R.id.fZDKlt);
		assertEquals("В заказе уже есть записи по товару. Операция не доступна.", message(dialog()));
		assertNull(shadowOf(zd).getNextStartedActivity());

		ListView sod = list(zd, R.id.lbZakSod);
		assertEquals(2, sod.getCount());
		lineMenu(sod, 1, "Изменить позицию");
		assertEquals("Вода", message(dialog()));
		enter(dialog(), "5");
		assertEquals("101:2.0:28.0;102:5.0:9.0", lines());
		assertEquals(101.0, sag("so"));
		// an empty quantity leaves the line as it is
		lineMenu(list(zd, R.id.lbZakSod), 1, "Изменить позицию");
		enter(dialog(), "");
		assertEquals("101:2.0:28.0;102:5.0:9.0", lines());

		lineMenu(list(zd, R.id.lbZakSod), 0, "Удалить позицию");
		assertEquals("Сок яблочный", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("102:5.0:9.0", lines());
		assertTrue(text(zd, R.id.fZDInfo).endsWith("сумма 45.00"));
		assertEquals(1, list(zd, R.id.lbZakSod).getCount());
	}

	@Test
	public void headerFieldsAreStored() {
		newOrder();
		client(R.id.fZDKlt, 0, 1);
		// address change: the first of the client's addresses
		click(zd, R.id.fZDAdr);
		TTActivity tt = next(zd, TTActivity.class);
		tap(list(tt, R.id.lvKKTT), 0);
		result(zd, tt);
		assertEquals(301L, sag("kad"));
		assertEquals("Киев, ул. Первая 1", text(zd, R.id.fZDAdr));

		click(zd, R.id.fZDDD);
		AlertDialog d = dialog();
		((DatePicker) shadowOf(d).getView()).updateDate(2030, 0, 15);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("2030-01-15", sag("dtexec"));
		assertEquals("15.01.30", text(zd, R.id.fZDDD));

		click(zd, R.id.lZDPrim);
		enter(dialog(), "Звонить 'до 10'");
		assertEquals("Звонить 'до 10'", sag("prim"));
		assertEquals("Звонить 'до 10'", text(zd, R.id.fZDPrim));

		click(zd, R.id.fZDSum);
		enter(dialog(), "1500.5");
		assertEquals(1500.5, sag("dsum"));
		assertEquals("1500.50", text(zd, R.id.fZDSum));

		// payment types are listed by name: Безналичные (kod 2) comes first
		click(zd, R.id.lZDOpl);
		OplActivity opl = next(zd, OplActivity.class);
		tap(list(opl, R.id.lvOpl), 0);
		result(zd, opl);
		assertEquals(2L, sag("kodopl"));
		assertEquals("Безналичные", text(zd, R.id.fZDOpl));

		click(zd, R.id.cbDok);
		click(zd, R.id.cbSert);
		assertEquals("TT", sag("flnodok || flsert"));
		click(zd, R.id.cbDok);
		assertEquals("FT", sag("flnodok || flsert"));
		assertFalse(((CheckBox) zd.findViewById(R.id.cbDok)).isChecked());
	}

	@Test
	public void statusWarnsBelowTheMinimumSum() {
		setting("minsumotgr", "100");
		main.OpenDB(1);
		newOrder();
		// Бета has one address: stored at once, no picker
		client(R.id.fZDKlt, 1, -1);
		assertEquals(303L, sag("kad"));
		assertNull(shadowOf(zd).getNextStartedActivity());

		TovarActivity t = tovar();
		ListView lv = list(t, R.id.listView1);
		// price key -202: group 2 -> co2, group 1 has no key -> co1
		assertEquals("Вода 10.00;Сок яблочный 30.00;Печенье 25.00;Шоколад 38.00;", rows(lv));
		tap(lv, 1);
		enter(dialog(), "2");

		click(zd, R.id.fZDSt);
		assertEquals("Сумма заказа меньше суммы минимальной отгрузки 100.0 грн.", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		choose(dialog(), 2);
		assertEquals(2L, sag("prov"));
		assertEquals("Отправлен", text(zd, R.id.fZDSt));

		tap(list(t, R.id.listView1), 0);
		enter(dialog(), "5");
		assertEquals(110.0, sag("so"));
		ShadowAlertDialog.reset();
		click(zd, R.id.fZDSt);
		// no warning: the status choice comes at once, preset to the current status
		assertEquals("Состояние заказа", shadowOf(dialog()).getTitle());
		choose(dialog(), 1);
		assertEquals(1L, sag("prov"));
		assertEquals("Подготовлен к отправке", text(zd, R.id.fZDSt));
	}

	@Test
	public void discountOnlyWhenEnabledAndItRepricesTheLines() {
		newOrder();
		client(R.id.fZDKlt, 1, -1);
		TovarActivity t = tovar();
		tap(list(t, R.id.listView1), 1);
		enter(dialog(), "1");
		tap(list(t, R.id.listView1), 0);
		enter(dialog(), "2");
		ShadowAlertDialog.reset();
		click(zd, R.id.fZDSkid);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		setting("flenskid", "1");
		main.OpenDB(1);
		click(zd, R.id.btnZDExit);
		result(zak, zd);
		// reopened from the journal
		tap(list(zak, R.id.lbZak), 0);
		zd = next(zak, ZakDiaActivity.class);
		click(zd, R.id.fZDSkid);
		enter(dialog(), "10");
		assertEquals("101:1.0:27.0;102:2.0:9.0", lines());
		assertEquals("10.00", text(zd, R.id.fZDSkid));
		// from 10 to 20 percent: prices scaled by 0.8 / 0.9
		click(zd, R.id.lZDSkid);
		enter(dialog(), "20");
		assertEquals("101:1.0:24.0;102:2.0:8.0", lines());
		assertEquals(40.0, sag("so"));
		// a new line takes the discount too; the reopened list keeps to VAT 20
		t = tovar();
		ListView lv = list(t, R.id.listView1);
		assertEquals("Вода 10.00;Сок яблочный 30.00;Печенье 25.00;", rows(lv));
		tap(lv, 2);
		enter(dialog(), "1");
		assertEquals("101:1.0:24.0;102:2.0:8.0;105:1.0:20.0", lines());
	}

	@Test
	public void firstLineOfAnotherVatRateLimitsTheProducts() {
		newOrder();
		client(R.id.fZDKlt, 1, -1);
		TovarActivity t = tovar();
		tap(list(t, R.id.listView1), 3);
		enter(dialog(), "1");
		assertEquals(7.0, sag("pnds"));
		assertEquals("Шоколад 38.00;", rows(list(t, R.id.listView1)));
		click(t, R.id.btnExit);
		// opened again, the list takes the order's rate from the header
		assertEquals("Шоколад 38.00;", rows(list(tovar(), R.id.listView1)));
	}

	@Test
	public void preferencesListTheClientsProductsForTheAddress() {
		newOrder();
		client(R.id.fZDKlt, 0, 1);
		tap(list(tovar(), R.id.listView1), 1);
		enter(dialog(), "1");
		menu(list(zd, R.id.lbZakSod), 0, "Добавить предпочтения");
		TovarActivity t = next(zd, TovarActivity.class);
		assertEquals("Вода 9.00;", rows(list(t, R.id.listView1)));

		click(zd, R.id.fZDAdr);
		TTActivity tt = next(zd, TTActivity.class);
		tap(list(tt, R.id.lvKKTT), 0);
		result(zd, tt);
		menu(list(zd, R.id.lbZakSod), 0, "Добавить предпочтения");
		t = next(zd, TovarActivity.class);
		ListView lv = list(t, R.id.listView1);
		// address 301 prefers Сок and Шоколад; Шоколад has another VAT rate
		assertEquals("Сок яблочный 28.00;", rows(lv));
		assertEquals("Заказано 5", ((TextView) lv.getChildAt(0).findViewById(R.id.lbKOLZ)).getText().toString());
		tap(lv, 0);
		enter(dialog(), "4");
		// a product already in the order gets the new quantity
		assertEquals("101:4.0:28.0", lines());
	}

	@Test
	public void scanAddsKnownCodesAndRejectsUnknownOnes() {
		newOrder();
		click(zd, R.id.btnAddScan);
		assertEquals("Не задан клиент в заказе!", message(dialog()));
		click(zd, R.id.btnAddTov);
		assertEquals("Не задан клиент в заказе!", message(dialog()));
		assertNull(shadowOf(zd).getNextStartedActivity());

		client(R.id.fZDKlt, 0, 1);
		scan(zd, "4820000000011");
		assertEquals("Сок яблочный 1 л", message(dialog()));
		enter(dialog(), "2");
		// Печенье has fds T: co1 whatever the key
		scan(zd, "4820000000059");
		enter(dialog(), "1");
		assertEquals("101:2.0:28.0;105:1.0:25.0", lines());
		assertEquals(81.0, sag("so"));
		assertEquals(2, list(zd, R.id.lbZakSod).getCount());

		ShadowAlertDialog.reset();
		scan(zd, "123");
		assertEquals("123\n Не известный штрихкод", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void baseOrderIsOneOfTheClientsSentOrdersOfTheDay() {
		ZakDiaActivity a = newOrder();
		client(R.id.fZDKlt, 0, 1);
		click(zd, R.id.fZDSt);
		choose(dialog(), 1);
		int kodA = ZakDiaActivity.kodZak;
		String numA = (String) sag("num");
		click(a, R.id.btnZDExit);
		result(zak, a);
		// not offered: another client's, an unsent one, one of another day
		MainActivity.db.execSQL("insert into ordersag (kod, typd, num, prov, datadok, kodkl, flAcz, parKod)"
				+ " select 900, 1, 'X', 1, datadok, 202, 'F', 0 from ordersag where kod = " + kodA
				+ " union all select 901, 1, 'X', 0, datadok, 201, 'F', 0 from ordersag where kod = " + kodA
				+ " union all select 902, 1, 'X', 2, '2020-01-01', 201, 'F', 0");

		click(zak, R.id.btnNewZak);
		zd = next(zak, ZakDiaActivity.class);
		client(R.id.fZDKlt, 0, 1);
		click(zd, R.id.cbAcz);
		SelAczActivity s = next(zd, SelAczActivity.class);
		ListView lv = list(s, R.id.lbSelZak);
		assertEquals(1, lv.getCount());
		assertTrue(((TextView) lv.getChildAt(0).findViewById(R.id.fZak1)).getText().toString().startsWith("Заказ № " + numA + " от"));
		tap(lv, 0);
		result(zd, s);
		assertEquals((long) kodA, sag("parKod"));
		assertEquals("T", sag("flAcz"));
		assertEquals("Основание\nЗаказ № " + numA, text(zd, R.id.lZParDok));
		// reopened from the journal, the order keeps its base order and opens no picker
		String numB = (String) sag("num");
		click(zd, R.id.btnZDExit);
		result(zak, zd);
		lv = list(zak, R.id.lbZak);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((TextView) lv.getChildAt(i).findViewById(R.id.fZak1)).getText().toString().startsWith("Заказ № " + numB + " ")) tap(lv, i);
		zd = next(zak, ZakDiaActivity.class);
		assertNull(shadowOf(zd).getNextStartedActivity());
		assertEquals("Основание\nЗаказ № " + numA, text(zd, R.id.lZParDok));
		CheckBox cb = zd.findViewById(R.id.cbAcz);
		assertTrue(cb.isChecked());

		click(zd, R.id.cbAcz);
		assertEquals("F0", sag("flAcz || parKod"));
		assertEquals("", text(zd, R.id.lZParDok));
		// leaving the picker leaves the box unchecked
		click(zd, R.id.cbAcz);
		s = next(zd, SelAczActivity.class);
		click(s, R.id.lbExitBtn);
		result(zd, s);
		assertFalse(cb.isChecked());
		assertEquals("F0", sag("flAcz || parKod"));
	}

	private ZakDiaActivity newOrder() {
		click(main, R.id.btnZak);
		zak = next(main, ZakActivity.class);
		click(zak, R.id.btnNewZak);
		return zd = next(zak, ZakDiaActivity.class);
	}

	/** Picks the client in row k (by name) and, when asked, the address in row a. */
	private void client(int view, int k, int a) {
		pick(zd, view, KltActivity.class, R.id.lbKlt, k);
		if (a < 0) return;
		TTActivity tt = next(zd, TTActivity.class);
		tap(list(tt, R.id.lvKKTT), a);
		result(zd, tt);
	}

	/** Long-presses a line and picks a menu entry after the list was redrawn under the open menu. */
	private static void lineMenu(ListView lv, int pos, String title) {
		String[] titles = menuTitles(lv, pos).split(";");
		lv.requestLayout();
		shadowOf(lv).populateItems();
		choose(dialog(), java.util.Arrays.asList(titles).indexOf(title));
	}

	private TovarActivity tovar() {
		click(zd, R.id.btnAddTov);
		return next(zd, TovarActivity.class);
	}

	/** Name and price of each product row shown. */
	private static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			sb.append(((TextView) lv.getChildAt(i).findViewById(R.id.lbTovNT)).getText()).append(' ')
					.append(((TextView) lv.getChildAt(i).findViewById(R.id.lbTovlbCena)).getText().toString().substring(5)).append(';');
		}
		return sb.toString();
	}

	private static Object sag(String col) {
		return local("select " + col + " from ordersag where kod = " + ZakDiaActivity.kodZak);
	}

	/** The order's lines as product:quantity:price. */
	private static Object lines() {
		return local("select group_concat(kodtov || ':' || kol || ':' || co, ';') from (select * from ordersod where kod = "
				+ ZakDiaActivity.kodZak + " order by _id)");
	}
}
