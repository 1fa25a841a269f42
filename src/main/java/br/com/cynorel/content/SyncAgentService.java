package br.com.cynorel.content;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service that exposes the contacts sync adapter of the agent account to the system.
 */
public class SyncAgentService extends Service {

	private SyncAgentAdapter syncAdapter;

	@Override
	public void onCreate() {
		// Created once per service instance and reused for every bind.
		syncAdapter = new SyncAgentAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

}
