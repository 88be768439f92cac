package com.albedex.kvintma_ir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Base of the server threads that the screens create with new (trRegTel, trCheckReg). It chooses
 * the server address and starts itself once the subclass constructor has finished.
 */
class trMySync extends Thread {
	protected Handler mHandler;

	trMySync(Handler mainHandler, Context ctx) {
		mHandler = mainHandler;
		// On Wi-Fi the inner address (srvadres2) is used when it is set, otherwise the outer one.
		MainActivity.srvAdres = MainActivity.srvAdresO;
		NetworkInfo ni = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI
				&& MainActivity.srvAdresI != null && !MainActivity.srvAdresI.equals(""))
			MainActivity.srvAdres = MainActivity.srvAdresI;
		// Posted, so run() starts only after the subclass has set its own fields.
		mHandler.post(new Runnable() {
			public void run() {
				start();
			}
		});
	}
}
