/* Stand-in for the Dropbox v1 Android SDK (not served here): the kind of access a Dropbox app asks for. */
package com.dropbox.client2.session;

public class Session {
	public enum AccessType { APP_FOLDER }
}
