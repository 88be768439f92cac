package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: agent and admin settings, device registration against the stand-in server. */
public class SettingsTest extends AppTestBase {

	private void type(android.app.Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	@Test
	public void agentSettingsSaveAndRegisterTheDevice() throws Exception {
		startServer();
		click(main, R.id.btnSet);
		choose(dialog(), 0);
		SetTAActivity set = next(main, SetTAActivity.class);
		assertEquals("12", text(set, R.id.editText5));
		type(set, R.id.editText5, "15");
		type(set, R.id.editText6, "Сидоров");
		type(set, R.id.editText7, "Склад 2");
		type(set, R.id.edKodSkl, "3");
		click(set, R.id.btnKKExit);
		assertEquals("Сидоров", local("select valpar from varcst where name = 'taname'"));
		assertEquals("15", local("select valpar from varcst where name = 'takod'"));
		assertEquals("3", local("select valpar from varcst where name = 'kodsklot'"));
		assertTrue(text(main, R.id.lbTA).startsWith("Сидоров"));
		// an empty code changes nothing and registers nothing
		type(set, R.id.editText5, "");
		type(set, R.id.editText6, "Иванов");
		ShadowAlertDialog.reset();
		click(set, R.id.btnSetReg);
		assertEquals("Код агента и код склада должны быть числами!", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Сидоров", MainActivity.taName);
		assertEquals(15, MainActivity.taKod);
		type(set, R.id.editText5, "15");
		type(set, R.id.editText6, "Сидоров");

		click(set, R.id.btnSetReg);
		press(awaitMessage("Устройство успешно зарегистировано"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Сидоров", remote("select mname from regmakey where idtel = '" + MainActivity.id_tel + "' and kman = 15"));
		click(set, R.id.btnSetReg);
		awaitMessage("Устройство уже было зарегистрировано!");
		assertEquals(1L, ((Number) remote("select count(*) from regmakey")).longValue());

		server.stop();
		server = null;
		click(set, R.id.btnSetReg);
		awaitMessage("Ошибка соеденения!");
	}

	@Test
	public void adminSettingsAskThePasswordSaveAndRegister() throws Exception {
		startServer();
		// an empty admin password opens the settings at once
		click(main, R.id.btnSet);
		choose(dialog(), 1);
		SetActivity set = next(main, SetActivity.class);
		assertEquals("127.0.0.1:" + server.port(), text(set, R.id.edSrch));
		type(set, R.id.editText9, "777");
		// on Wi-Fi the inner address is used, elsewhere the outer one
		type(set, R.id.edServ2, "127.0.0.1:" + server.port());
		type(set, R.id.edSrch, "127.0.0.1:1");
		((ToggleButton) set.findViewById(R.id.btnFlSkid)).setChecked(true);
		click(set, R.id.btnKKExit);
		assertEquals("777", local("select valpar from varcst where name = 'pswadmin'"));
		assertEquals("1", local("select valpar from varcst where name = 'flenskid'"));
		assertEquals(1, MainActivity.flEnSkid);
		String skl = text(set, R.id.edKodSkl);
		type(set, R.id.edKodSkl, "");
		type(set, R.id.editText9, "888");
		click(set, R.id.btnKKExit);
		assertEquals("Код агента и код склада должны быть числами!", ShadowToast.getTextOfLatestToast());
		assertEquals("777", MainActivity.pswAdmin);
		type(set, R.id.edKodSkl, skl);
		type(set, R.id.editText9, "777");
		click(set, R.id.btnSetReg);
		awaitMessage("Ошибка соеденения!");
		ConnectivityManager cm = (ConnectivityManager) set.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		click(set, R.id.btnSetReg);
		awaitMessage("Устройство успешно зарегистировано");
		assertEquals(12L, ((Number) remote("select kman from regmakey")).longValue());

		click(main, R.id.btnSet);
		choose(dialog(), 1);
		AlertDialog psw = dialog();
		assertEquals("Пароль администратора", message(psw));
		enter(psw, "000");
		assertEquals("Не верный пароль!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		click(main, R.id.btnSet);
		choose(dialog(), 1);
		enter(dialog(), "777");
		next(main, SetActivity.class);
	}
}
