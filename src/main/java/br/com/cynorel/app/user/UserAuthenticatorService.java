/*
 * Bound service that hands UserAuthenticator's binder to the system. The authenticator is built
 * once in onCreate and returned by every onBind.
 */
package br.com.cynorel.app.user;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UserAuthenticatorService extends Service {

    private UserAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new UserAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

}
