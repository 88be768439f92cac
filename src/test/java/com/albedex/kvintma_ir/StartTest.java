package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 1 (start) and 12 (exit). */
public class StartTest extends AppTestBase {

	@Test
	public void freshStartShowsVersionDatabaseAndAgent() {
		assertEquals("2.010", text(main, R.id.textViewV2));
		assertEquals("Основная БД", text(main, R.id.lbDB));
		assertTrue(text(main, R.id.lbTA).startsWith("\nсегодня"));
		// the device id is made once and kept
		String id = MainActivity.id_tel;
		assertEquals(36, id.length());

		setting("taname", "Петров");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(text(main, R.id.lbTA).startsWith("Петров\nсегодня"));
		assertEquals(id, MainActivity.id_tel);
	}

	@Test
	public void userPasswordGuardsTheStart() {
		setting("pswuser", "1234");
		setting("pswadmin", "9999");
		MainActivity wrong = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog d = dialog();
		assertEquals("Пароль пользователя", message(d));
		enter(d, "1111");
		assertTrue(wrong.isFinishing());
		assertEquals("Не верный пароль!", ShadowToast.getTextOfLatestToast());

		MainActivity cancel = Robolectric.buildActivity(MainActivity.class).setup().get();
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(cancel.isFinishing());

		MainActivity right = Robolectric.buildActivity(MainActivity.class).setup().get();
		enter(dialog(), "1234");
		assertFalse(right.isFinishing());
		// the admin password opens it too
		MainActivity admin = Robolectric.buildActivity(MainActivity.class).setup().get();
		enter(dialog(), "9999");
		assertFalse(admin.isFinishing());
		// an empty admin password opens nothing
		setting("pswadmin", "");
		MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
		enter(dialog(), "");
		assertTrue(empty.isFinishing());
	}

	@Test
	public void exitButtonAndBackKeyAsk() {
		click(main, R.id.btnExit);
		AlertDialog d = dialog();
		assertEquals("Выйти из программы?", message(d));
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		idle();
		d = dialog();
		assertEquals("Выйти из программы?", message(d));
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void gpsFixesAreRecordedAndProviderFollowed() {
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertFalse(MainActivity.onGPS);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertTrue(MainActivity.onGPS);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(30.5234);
		fix.setLatitude(50.4501);
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals(30.5234, MainActivity.coord_x, 1e-9);
		assertEquals(50.4501, MainActivity.coord_y, 1e-9);
	}
}
