/*
 * Creates one AgentAuthenticator when the service is created and returns its binder from every
 * bind, so binding clients reach that authenticator.
 */
package br.com.cynorel.app.agent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AgentAuthenticatorService extends Service {
	
	private AgentAuthenticator authenticator;

	public AgentAuthenticatorService() {		
	}

	@Override
	public void onCreate() {
		authenticator = new AgentAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

}
