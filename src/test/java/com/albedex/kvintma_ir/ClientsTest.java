/*
 * Drives the client screens against the local database filled from data.sql, starting from main's
 * client button. One test walks through the list, search, the card and the debts screen from the
 * row menu. The other records coordinates for a client and for one of its addresses. The Receiver
 * shadow scripts how many satellites each GPS status poll reports, through static fields the test
 * sets before each search.
 */
package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 7: clients listed and searched; card, debts and location of the pressed row. */
public class ClientsTest extends AppTestBase {

	/**
	 * Each test calls this once on a fresh app, so the extra client is inserted only once.
	 */
	private KltActivity clients() throws Exception {
		localSql("src/test/resources/data.sql");
		// a third client, so the pressed second row sits between two others
		MainActivity.db.execSQL("insert into klient (kod, kname, dolg) values (200, 'Аврора', 0)");
		click(main, R.id.btnKlt);
		return next(main, KltActivity.class);
	}

	@Test
	public void listSearchCardAndDebts() throws Exception {
		KltActivity klt = clients();
		// Rows are read from the laid-out children, here in name order, with Аврора first.
		assertEquals("Аврора;Альфа ООО;Бета ЧП;", rows(list(klt, R.id.lbKlt), R.id.lbKltText));
		((EditText) klt.findViewById(R.id.edSrch)).setText("ЧП");
		idle();
		assertEquals("Бета ЧП;", rows(list(klt, R.id.lbKlt), R.id.lbKltText));
		((EditText) klt.findViewById(R.id.edSrch)).setText("");
		idle();

		menu(list(klt, R.id.lbKlt), 1, "Карточка клиента");
		KartKltActivity card = next(klt, KartKltActivity.class);
		assertEquals("Альфа ООО", text(card, R.id.fKKName));
		// The seven card fields are joined into one string, so a mismatch shows all of them at
		// once.
		assertEquals("12345678 1234567890 0441234567 Банк Первый 26001001 300001 31.12.2099",
				String.join(" ", text(card, R.id.fKKOKPO), text(card, R.id.fKKINN), text(card, R.id.fKKTel),
						text(card, R.id.fKKBank), text(card, R.id.fKKScet), text(card, R.id.fKKMFO), text(card, R.id.fKKDog)));
		assertEquals("Киев, ул. Первая 1;Киев, ул. Вторая 2;", rows(list(card, R.id.lvKKTT), R.id.lbTTAdres));

		menu(list(klt, R.id.lbKlt), 1, "Долги");
		KltDolgActivity debts = next(klt, KltDolgActivity.class);
		assertEquals("1500.00", text(debts, R.id.lbDKSumDolg));
		ListView lv = list(debts, R.id.lvDolg);
		// The debt documents are listed newest first: РН-2, dated 10.12.2026, comes before РН-1,
		// dated 01.12.2026.
		assertEquals("РН-2;РН-1;", rows(lv, R.id.fDKND));
		assertEquals("10.12.2026;01.12.2026;", rows(lv, R.id.fDKDD));
		menu(lv, 1, "Показать сумму");
		AlertDialog d = dialog();
		assertEquals("Сумма по накладной 1200.00\nДолг по накладной 1000.00\nСумма оплат 200.00"
				+ "\nЧастичных оплат 150.00\nСумма возвратов 50.00", message(d));
		// Opening these screens leaves a single lst_ta row, and the kod and the count are checked
		// separately.
		assertEquals(9001L, local("select kod from lst_ta"));
		assertEquals(1L, local("select count(*) from lst_ta"));
	}

	/**
	 * The GPS receiver: Robolectric 4.18.1 feeds satellites only to GnssStatus callbacks and, above
	 * API 30, refuses the GpsStatus calls that a device still serves to an app targeting SDK 22.
	 * This shadow serves them; each poll of getGpsStatus takes the next count of satellites in fix.
	 */
	@Implements(LocationManager.class)
	public static class Receiver extends ShadowLocationManager {
		/**
		 * Counts in fix, consumed one per poll. Once polls passes the end of the array, the last
		 * count repeats.
		 */
		static int[] inFix;
		/**
		 * Raised on each poll, and reset by the test before a search so the count of polls can be
		 * checked.
		 */
		static int polls;

		/**
		 * Accepting the registration lets the screen start listening without a real receiver.
		 */
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener l) {
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener l) {
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			// the search swallows exceptions and polls on: fail instead of spinning
			if (polls > 5) throw new AssertionError("the search did not end");
			GnssStatus.Builder b = new GnssStatus.Builder();
			// With inFix {4, 5}, poll 0 gives 4, poll 1 gives 5, and poll 2 gives inFix[min(2,
			// 1)], which is 5 again.
			int used = inFix[Math.min(polls++, inFix.length - 1)];
			// Eight GPS satellites are added, and only the first used of them are marked as used
			// in fix.
			for (int i = 1; i <= 8; i++)
				b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= used, false, 0, false, 0);
			return GpsStatus.create(b.build(), 0);
		}
	}

	@Test
	@Config(shadows = Receiver.class)
	public void locationOfClientAndOfAddress() throws Exception {
		KltActivity klt = clients();
		menu(list(klt, R.id.lbKlt), 1, "Запись местоположения");
		GetCoordActivity coord = next(klt, GetCoordActivity.class);
		assertEquals("Альфа ООО", text(coord, R.id.cKlt));

		// This is the LocationManager that the Receiver shadow replaces for this test.
		LocationManager lm = coord.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The last known location is set before the button is pressed, so the search finds it when
		// enough satellites are in fix.
		fix(lm, 30.5234, 50.4501);
		// a fix with 4 satellites is not taken: the search polls on until 5 are in fix
		Receiver.inFix = new int[] {4, 5};
		Receiver.polls = 0;
		click(coord, R.id.btnCGet);
		// Two polls: the first, with 4 satellites, is rejected and the second, with 5, is taken.
		assertEquals(2, Receiver.polls);
		assertEquals("Долгота: 30.5234000\nШирота: 50.4501000\n", text(coord, R.id.cCoord));
		assertEquals("Координаты успешно записаны.", text(coord, R.id.cInfo));
		// The client's own coordinates are stored with kad 0.
		assertEquals("30.5234 50.4501", local("select coord_x || ' ' || coord_y from coord_clt where kod = 201 and kad = 0"));

		// for a chosen address
		click(coord, R.id.cKAD);
		TTActivity tt = next(coord, TTActivity.class);
		tap(list(tt, R.id.lvKKTT), 1);
		result(coord, tt);
		assertEquals("Киев, ул. Вторая 2", text(coord, R.id.cKAD));
		// polls is already 2, so the clamped index gives 5 at once and the second search ends on
		// its first poll.
		fix(lm, 30.61, 50.43);
		click(coord, R.id.btnCGet);
		assertEquals("30.61 50.43", local("select coord_x || ' ' || coord_y from coord_clt where kod = 201 and kad = 302"));
		// The address row is stored beside the client row and does not replace it.
		assertEquals(2L, local("select count(*) from coord_clt"));
	}

	/**
	 * x is set as the longitude and y as the latitude, matching coord_x and coord_y.
	 */
	private static void fix(LocationManager lm, double x, double y) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(x);
		fix.setLatitude(y);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * Only children the ListView has laid out are read, so callers pass a list that list() has
	 * populated.
	 */
	private static String rows(ListView lv, int id) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++)
			sb.append(((TextView) lv.getChildAt(i).findViewById(id)).getText()).append(';');
		return sb.toString();
	}
}
