package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.sql.Statement;

import org.junit.Test;

/** Job 5: registration check, download of the reference data and the version check. */
public class SyncTest extends AppTestBase {

	private void serverSql(String... sql) throws Exception {
		try (Statement st = server.h2().createStatement()) {
			for (String s : sql) st.execute(s);
		}
	}

	private void startSync() {
		click(main, R.id.btnSync);
		AlertDialog d = dialog();
		assertEquals("Выполнить синхронизацию?", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	private void registered() throws Exception {
		serverSql("insert into regmakey (idtel, mname, kman) values ('" + MainActivity.id_tel + "', 'Петров', 12)");
	}

	private long count(String table) {
		return (Long) local("select count(*) from " + table);
	}

	@Test
	public void syncLoadsTheReferenceDataAndOffersTheUpdate() throws Exception {
		startServer("src/test/resources/data.sql");
		registered();
		serverSql("insert into varcst (name, valpar) values ('minsumotgr', '150'), ('flvosv', '1'), ('verma', '2.020'), ('httpma', 'http://127.0.0.1/ma.apk')",
				"update klient set coord_l = 30.5, coord_w = 50.4 where kod = 201");
		startSync();
		press(awaitMessage("Синхронизация завершена"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, count("grouptov"));
		assertEquals(5, count("tovar"));
		assertEquals(3, count("lgco"));
		assertEquals(1, count("tovfoto"));
		// the photo's bytes, not a text in their place
		assertEquals(remote("select rawtohex(foto) from tovfoto where kod = 101").toString().toUpperCase(),
				local("select hex(foto) from tovfoto where kod = 101"));
		assertEquals(2, count("klient"));
		assertEquals(3, count("klt_adres"));
		assertEquals(2, count("kldolg"));
		assertEquals(3, count("mastat"));
		assertEquals(2, count("spropl"));
		assertEquals(30.5, (Double) local("select coord_x from klient where kod = 201"), 0);
		assertEquals(50.4, (Double) local("select coord_y from klient where kod = 201"), 0);
		assertEquals("150", local("select valpar from varcst where name = 'minsumotgr'"));
		assertEquals(150, MainActivity.minSumOtgr, 0);
		assertEquals(1, MainActivity.flVosv);

		// another version on the server opens the update screen
		UpdateActivity upd = next(main, UpdateActivity.class);
		assertEquals("2.010", text(upd, R.id.textView2));
		assertEquals("2.020", text(upd, R.id.textView3));
		click(upd, R.id.button2);
		Intent view = shadowOf(upd).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/ma.apk", view.getDataString());

		// the same version doesn't
		serverSql("update varcst set valpar = '2.010' where name = 'verma'");
		startSync();
		press(awaitMessage("Синхронизация завершена"), AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(main).getNextStartedActivity());

		// the loaded clients and products show in their screens
		click(main, R.id.btnKlt);
		assertEquals(2, list(next(main, KltActivity.class), R.id.lbKlt).getCount());
		click(main, R.id.btnTov);
		assertEquals(4, list(next(main, TovarActivity.class), R.id.listView1).getCount());
	}

	@Test
	public void unregisteredDeviceGetsNoData() throws Exception {
		startServer("src/test/resources/data.sql");
		startSync();
		awaitMessage("Устройство не зарегестрировано!");
		assertEquals(0, count("tovar"));
	}

	@Test
	public void lostConnectionAndFailingStepKeepTheLocalData() throws Exception {
		localSql("src/test/resources/data.sql");
		startServer("src/test/resources/data.sql");
		registered();
		serverSql("delete from tovar where kod > 101", "drop table kldolg");
		startSync();
		awaitMessage("Ошибка при синхронизации");
		// the steps before the failing one are loaded, the failing one keeps its old rows
		assertEquals(1, count("tovar"));
		assertEquals(2, count("kldolg"));

		// the server goes away between the check and the download
		startSync();
		// without running the main looper, until the registration check has reported
		awaitReport();
		server.stop();
		server = null;
		awaitMessage("Ошибка подключения к БД");
		assertEquals(1, count("tovar"));
	}
}
