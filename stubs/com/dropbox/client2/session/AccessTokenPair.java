/* Stand-in for the Dropbox v1 Android SDK (not served here): a stored access token and secret. */
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key, secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
