/*
 * Lets the user capture GPS coordinates for a client, or for one of the client's delivery
 * addresses, and stores them in the local database. The caller sets the static kname and kltKod
 * before the screen opens. Tapping the get button starts lmTask. It turns GPS listening on, polls
 * the last known GPS location every half second and broadcasts satellite counts, which the
 * receiver registered in onCreate shows as progress. When a fix is found, the task stops
 * listening, shows the coordinates and rewrites the coord_clt row for this client and address
 * pair. showCoord displays the coordinates already stored in klient or klt_adres for the current
 * selection.
 */
package com.albedex.kvintma_ir;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

public class GetCoordActivity extends Activity {
	static String kname;					// Наименование клиента
	static int kltKod = 0;					// Код клиента
	private static final int SelAdr = 1;	// Выбор адреса клиента

	/**
	 * Zero means no delivery address is chosen, so coordinates belong to the client itself, both
	 * when showing and when saving.
	 */
	int ktt = 0;							// Код тт
	TextView lbKAD;
	TextView lbInfo;
	TextView lbCoord;

	// Переменные для работы с GPS
	volatile int runLM = 0;
	String ttName = "";
	private LocationManager locationManager = null;
	private LocationListener loc_listener;
	protected GpsListener gpsListener;
	lmTask lmt;
	BroadcastReceiver br;

	// Координаты
	double coord_x = 0;
	double coord_y = 0;
	
	/**
	 * The client code is handed over through the static TTActivity.KlKod, and the chosen address
	 * comes back in onActivityResult under request code SelAdr.
	 */
	public View.OnClickListener selKAD_click = new View.OnClickListener() {				// Выбор точки доставки
		@Override
		public void onClick(View arg0) {
			TTActivity.KlKod = kltKod;
			Intent qi = new Intent(GetCoordActivity.this, TTActivity.class);
            qi.putExtra("TTDia", 1);
            startActivityForResult(qi, SelAdr);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getcoord);
		
		// Ссылки на элементы экрана
		TextView lbKlt = (TextView)findViewById(R.id.cKlt);
		lbKlt.setText(kname);
		lbKAD = (TextView)findViewById(R.id.cKAD);
		lbInfo = (TextView)findViewById(R.id.cInfo);
		lbCoord = (TextView)findViewById(R.id.cCoord);
		lbInfo.setText("");
		lbKAD.setOnClickListener(selKAD_click);
		
		Button btnExit = (Button)findViewById(R.id.btnZDExit);
		btnExit.setOnClickListener(new View.OnClickListener() {				// Выход - возврат в предыдущее окно
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		Button btnGet = (Button)findViewById(R.id.btnCGet);
		btnGet.setOnClickListener(new View.OnClickListener() {				// Кнопка получения координат
			@Override
			public void onClick(View arg0) {GetCoord();}
		});
		
		// Shows the client's stored coordinates at once, because ktt is still 0 here.
		showCoord();

		// Обработчик для приема данных по GPS
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int action = intent.getIntExtra("action", 0);
	
				if(action == 1) {
					int sat =  intent.getIntExtra("cntView", 0);
					int fixSat =  intent.getIntExtra("cntUse", 0);
					String s = "";
					s += "Ожидание координат\n";
					s += "Спутников всего: " + String.valueOf(sat) + "\n";
					s += "Спутников активных: " + String.valueOf(fixSat);
					lbInfo.setText(s);
				}
			}
		};
		// The action string must match the one used in showLocation, and this registration is
		// paired with unregisterReceiver in onDestroy.
		IntentFilter intFilt = new IntentFilter("com.albedex.kvintma.coord");
		registerReceiver(br, intFilt);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.get_coord, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* ************************************************* */
	@Override
	protected void onDestroy() {					// Вызываем уничтожение окна
		// Clearing the flag makes the running background loop exit within about half a second and
		// remove its GPS listeners.
		runLM = 0;
		unregisterReceiver(br);
		super.onDestroy();
	}

	/* ************************************************* */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {					// возврат от окна выбора адреса
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == SelAdr && resultCode == RESULT_OK) {
			// A returned code of 0 keeps the old label and coordinates shown, but later saves will
			// use address 0.
			ktt = data.getExtras().getInt("select_kodtt");
			ttName = data.getExtras().getString("select_ttname");
			if(ktt != 0) {
				lbKAD.setText(ttName);
				showCoord();
			}
		}
	}
	
	// Отобразить имеющиеся координаты
	private void showCoord() {
		// If no row matches, x and y stay 0 and the screen shows 0.0000000 for both.
		Cursor cur = null;
		double x = 0, y = 0;
		try {
			if(ktt == 0) {
				cur = MainActivity.db.rawQuery("select * from klient where kod = " + String.valueOf(kltKod), null);
				if(cur.moveToFirst()) {
					x = cur.getDouble(cur.getColumnIndex("coord_x"));
					y = cur.getDouble(cur.getColumnIndex("coord_y"));
				}
			} else {
				cur = MainActivity.db.rawQuery("select * from klt_adres where kod = " + String.valueOf(ktt), null);
				if(cur.moveToFirst()) {
					x = cur.getDouble(cur.getColumnIndex("coord_x"));
					y = cur.getDouble(cur.getColumnIndex("coord_y"));
				}
			}
		} finally {
			if(cur != null)
				cur.close();
		}
		// Always seven decimal places, so a value of 37.6173 is shown as 37.6173000.
		DecimalFormat df = new DecimalFormat("#######0.0000000");
		String s = "";
		s += "Долгота: " + df.format(x) + "\n";
		s += "Широта: " + df.format(y) + "\n";
		lbCoord.setText(s);
	}
	
	// Записать данные в базу данных
	private void writeLocation() {
		try {
			// Deleting before inserting keeps at most one row per client and address pair; a
			// failure is only printed, so the success text is not shown.
			MainActivity.db.execSQL("delete from coord_clt where kod = " + String.valueOf(kltKod) + " and kad = " + String.valueOf(ktt));
			ContentValues cv = new ContentValues();
			cv.put("kod", kltKod);
			cv.put("kad", ktt);
			cv.put("coord_x", coord_x);
			cv.put("coord_y", coord_y);
			MainActivity.db.insert("coord_clt", null, cv);
			lbInfo.setText("Координаты успешно записаны.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* ************************************************* */
	// Процедуры работы с GPS

	class GpsListener implements GpsStatus.Listener { 
		public void onGpsStatusChanged(int event) {
		} 
	}

	/* ************************************************* */
	// Создание собития ищем положение
	private void createLocation() {
		// Returns without creating a manager when no search is running, so a call from
		// showLocation at that point leaves locationManager null.
		if(runLM == 0)
			return;
		coord_x = 0;
		coord_y = 0;
		gpsListener = new GpsListener();
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		locationManager.addGpsStatusListener(gpsListener);
		// The callbacks are empty: coordinates are read by polling getLastKnownLocation in
		// showLocation, while this registration keeps the GPS provider producing fixes.
		loc_listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location loc) {
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};
		// Asks for updates at most every 300 ms and after at least 30 m of movement.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				300, 30, loc_listener);
	}

	/* ************************************************* */
	// Закрываем собитие ищем
	private void removeLocation() {
		// Runs on the background thread when the loop ends; locationManager is kept, and the next
		// search creates fresh listeners.
		locationManager.removeGpsStatusListener(gpsListener);
		locationManager.removeUpdates(loc_listener);
		gpsListener = null;
		loc_listener = null;
	}

	/* ************************************************* */
	// Берем данные с GPS приемника и отображаем их
	private void showLocation() {
		int iTempCountInView = 0;
		int iTempCountInUse = 0;
		GpsStatus mGpsStatus = null;
		if (locationManager == null) {
			createLocation();
		}
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (locationManager != null && isGPSEnabled) {
			// Берем координаты
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Passing null makes the manager create a new status object for the satellite list.
			mGpsStatus = locationManager.getGpsStatus(mGpsStatus);
			if (location != null) {
				Iterable<GpsSatellite> satellites = mGpsStatus.getSatellites();
				if (satellites != null) {
					for (GpsSatellite gpsSatellite : satellites) {
						iTempCountInView++;
						if (gpsSatellite.usedInFix()) {
							iTempCountInUse++;
						}
					}
				}
				// At least five satellites must be used in the fix: with 4 in use the coordinates
				// are not taken and polling goes on.
				if(iTempCountInUse > 4) {
					coord_x = location.getLongitude();
					coord_y = location.getLatitude();
				}
			}
		}
		// Передача текущего состояния
		Intent intent = new Intent("com.albedex.kvintma.coord");
		if (intent != null) {
			try {
				intent.putExtra("action", 1);
				intent.putExtra("cntView", iTempCountInView);
				intent.putExtra("cntUse", iTempCountInUse);
				this.sendBroadcast(intent);
			} catch (Exception e) {
			}
		}
	}

	private void GetCoord() {
		// Ignores taps while a search is already running, so only one task polls at a time.
		if(runLM == 1)
			return;
		lmt = new lmTask();
		lmt.execute();
	}
	
	/* ************************************************* */
	// Процедура поиска положения, в отдельном потоке.
	class lmTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			runLM = 1;
			createLocation();
			// If GPS is off, the system location settings screen is opened, and the search keeps
			// polling until the user enables it or the screen is closed.
			if (locationManager != null) {
				boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (!gpsIsEnabled) {
					Intent myIn = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIn);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (runLM == 1) {
				try {
					showLocation();
					// A fix is accepted only when both values differ from 0, so a location with
					// either value exactly 0 is treated as no fix.
					if((coord_x != 0) && (coord_y != 0)) {
						runLM = 0;
						break;
					}
				} catch (Exception e) {
				}
				long endTime = System.currentTimeMillis() + 500; // 0.5s
				// wait can return early, so it is repeated with the remaining time until the full
				// half second has passed; at least 1 ms, as wait(0) would wait with no limit.
				while (System.currentTimeMillis() < endTime) {
					synchronized (this) {
						try {
							wait(Math.max(1, endTime - System.currentTimeMillis()));
						} catch (Exception e){
						}
					}
				}
			}
			// Reached both after a fix and after onDestroy cleared the flag; listeners are removed
			// in either case.
			runLM = 0;
			removeLocation();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread; the coordinates are shown and saved only if a fix was found,
			// and writeLocation then replaces the cleared status text with its success message.
			if((coord_x != 0) && (coord_y != 0)) {
				DecimalFormat df = new DecimalFormat("#######0.0000000");
				String s = "";
				s += "Долгота: " + df.format(coord_x) + "\n";
				s += "Широта: " + df.format(coord_y) + "\n";
				lbCoord.setText(s);
				lbInfo.setText("");
				writeLocation();
			}
		}

	}

}
