/* Stand-in for the Dropbox v1 Android SDK (not served here): its session is never linked, so every call fails
   with a DropboxException. */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DropboxAPI<S> {
	/** A file or folder in Dropbox. */
	public static class Entry {
		public boolean isDir;
		public String path, modified, size;
		public List<Entry> contents;

		public String fileName() { return path.substring(path.lastIndexOf('/') + 1); }
	}

	private final S m_session;

	public DropboxAPI(S session) { m_session = session; }

	public S getSession() { return m_session; }

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		throw unlinked();
	}

	public void delete(String path) throws DropboxException {
		throw unlinked();
	}

	/** listener: a progress listener; the callers pass null. */
	public void getFile(String path, String rev, OutputStream os, Object listener) throws DropboxException {
		throw unlinked();
	}

	public void putFile(String path, InputStream is, long length, String parentRev, Object listener) throws DropboxException {
		throw unlinked();
	}

	private static DropboxException unlinked() {
		return new DropboxException("Dropbox session not linked");
	}
}
