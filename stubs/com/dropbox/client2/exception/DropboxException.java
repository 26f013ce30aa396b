/* Stand-in for the Dropbox v1 Android SDK (not served here): the failure of a Dropbox call. */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) { super(message); }
}
