/* Stand-in for the Dropbox v1 Android SDK (not served here): a session that is never linked, since no Dropbox
   sign-in can be reached from here; starting the sign-in does nothing and it never succeeds. */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession {
	public AndroidAuthSession(AppKeyPair keys, Session.AccessType type) { }

	public AndroidAuthSession(AppKeyPair keys, Session.AccessType type, AccessTokenPair token) { }

	public void startAuthentication(Context context) { }

	public boolean authenticationSuccessful() { return false; }
}
