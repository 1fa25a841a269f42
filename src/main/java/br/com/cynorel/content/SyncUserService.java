package br.com.cynorel.content;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that exposes the favorites sync adapter of the user account to the system.
 */
public class SyncUserService extends Service {

	private SyncUserAdapter syncAdapter;

	@Override
	public void onCreate() {
		// Created once per service instance and reused for every bind.
		syncAdapter = new SyncUserAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

}
