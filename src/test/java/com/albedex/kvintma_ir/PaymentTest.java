/*
 * Robolectric tests of the payment screen opened from the journal's payments tab. newPayment loads
 * the shared data and opens a new payment, and col reads that payment's typd 2 row back. The tests
 * choose a client, an address and a debt document, and check that the sum is capped at the debt
 * only when a document is chosen. They also check the payment-type box and that a new client
 * clears the address.
 */
package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

/** Job 10: a payment written from the journal's payments tab. */
public class PaymentTest extends AppTestBase {
	private ZakActivity zak;

	private PKOActivity newPayment() throws Exception {
		localSql("src/test/resources/data.sql");
		click(main, R.id.btnZak);
		zak = next(main, ZakActivity.class);
		((TabHost) zak.findViewById(R.id.tabDoc)).setCurrentTab(1); // tap on "Оплаты" (ShadowTabHost draws no tab views)
		click(zak, R.id.btnNewOpl);
		return next(zak, PKOActivity.class);
	}

	/**
	 * Each test has a single typd 2 row, so each query yields one value.
	 */
	private static Object col(String c) {
		return local("select " + c + " from ordersag where typd = 2");
	}

	@Test
	public void paymentFromJournal() throws Exception {
		PKOActivity p = newPayment();
		// Opening the screen has already stored the payment row.
		assertEquals(1L, local("select count(*) from ordersag where typd = 2"));
		pick(p, R.id.lZDKlt, KltActivity.class, R.id.lbKlt, 0);
		assertEquals("Альфа ООО", text(p, R.id.fZDKlt));
		pick(p, R.id.lZDAdr, TTActivity.class, R.id.lvKKTT, 1);
		assertEquals("Киев, ул. Вторая 2", text(p, R.id.fZDAdr));
		// debts newest first: the second row is РН-1 with 1000 owed
		pick(p, R.id.fZDDok, KltDolgActivity.class, R.id.lvDolg, 1);
		assertEquals(" № РН-1 от 01.12.26  сумма 1000.00", text(p, R.id.fZDDok));
		assertEquals("201|302|9001|1000.0", col("kodkl||'|'||kad||'|'||opl_dok||'|'||so"));

		click(p, R.id.fZDOpl);
		enter(dialog(), "1500");
		// 1500 is cut to the 1000 owed on the chosen document.
		assertEquals(1000.0, col("so"));
		click(p, R.id.lZDOpl);
		enter(dialog(), "300");
		assertEquals("300.00", text(p, R.id.fZDOpl));
		// a lone point is no sum: nothing changes
		click(p, R.id.fZDOpl);
		enter(dialog(), ".");
		assertEquals(300.0, col("so"));
		// The box toggles kodopl between 1 and 0; the third click leaves 1, as the final row
		// confirms.
		click(p, R.id.checkBox1);
		assertEquals(1L, col("kodopl"));
		click(p, R.id.checkBox1);
		assertEquals(0L, col("kodopl"));
		click(p, R.id.checkBox1);
		click(p, R.id.fZDPrim);
		enter(dialog(), "за декабрь");
		assertEquals("за декабрь", text(p, R.id.fZDPrim));
		click(p, R.id.fZDSt);
		// Entry 2 is the sent status, stored as prov 2.
		choose(dialog(), 2);
		assertEquals("Отправлен", text(p, R.id.fZDSt));
		assertTrue(text(p, R.id.fZDInfo).endsWith("сумма 300.00"));
		assertEquals("300.0|1|за декабрь|2|9001", col("so||'|'||kodopl||'|'||prim||'|'||prov||'|'||opl_dok"));

		click(p, R.id.btnZDExit);
		result(zak, p);
		// The new payment is expected at the top of the journal list.
		String row = ((TextView) list(zak, R.id.lbZak).getChildAt(0).findViewById(R.id.fZak1)).getText().toString();
		assertTrue(row, row.startsWith("Оплата № ") && row.endsWith("на сумму 300.00"));
	}

	@Test
	public void documentNeedsClientAndWithoutOneSumIsFree() throws Exception {
		PKOActivity p = newPayment();
		// With no client chosen, the debt picker does not open.
		click(p, R.id.lZDDok);
		assertNull(shadowOf(p).getNextStartedActivity());
		pick(p, R.id.lZDKlt, KltActivity.class, R.id.lbKlt, 0);
		pick(p, R.id.lZDAdr, TTActivity.class, R.id.lvKKTT, 0);
		click(p, R.id.fZDOpl);
		// No debt document is chosen, so the 5000 is kept in full.
		enter(dialog(), "5000");
		assertEquals("5000.00", text(p, R.id.fZDOpl));
		assertEquals(5000.0, col("so"));
		// another client drops the address chosen for the first
		pick(p, R.id.lZDKlt, KltActivity.class, R.id.lbKlt, 1);
		assertEquals("202|0", col("kodkl||'|'||kad"));
		assertEquals("", text(p, R.id.fZDAdr));
	}
}
