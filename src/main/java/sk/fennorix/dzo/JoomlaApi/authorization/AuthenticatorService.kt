/*
 * Gives each binding client the binder of a new Authenticator that uses this service as its
 * context.
 */
package sk.fennorix.dzo.JoomlaApi.authorization

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Binds the app's Authenticator for AccountManager (res/xml/authenticator.xml). */
class AuthenticatorService : Service() {
    override fun onBind(intent: Intent): IBinder = Authenticator(this).iBinder
}
