/*
 * Drives the about screen from a logged-in home activity against a server object whose stored
 * versions and data directory the test sets. Each button click is followed by AppHarness.idle()
 * before the latest dialog, toast or started activity is read.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** About: versions, the version check against the server, the change log, feedback with the log file. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * Runs after each test, whether it passed or failed.
	 */
	@After
	public void stop_idle_timer() {
		my.stop_timer();
	}

	/**
	 * Reads the message of the alert dialog shown most recently, so each check relies on the click
	 * before it having opened a new dialog.
	 */
	static String msg() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String text(about a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void versions_update_check_change_log_and_feedback() throws Exception {
		standin.AppServer srv = AppHarness.server();
		// The server's private data directory, read by reflection; the test places files there and
		// reads the feedback it receives.
		File data = (File) ReflectionHelpers.getField(srv, "data");
		dordetec home = AppHarness.logged_in("ab20", "pw");
		home.open_form(R.string.about);
		about a = AppHarness.next(home, about.class);
		assertEquals(a.getString(R.string.ver_software) + ": 4.79", text(a, R.id.tvVersion));
		assertEquals(a.getString(R.string.ver_widget) + ": 0.0", text(a, R.id.tvWidget));

		// no version held: the check gets no answer
		srv.put_version("VERSION", null);
		// With no version stored, the check fails instead of comparing.
		a.findViewById(R.id.btnVersion).performClick();
		AppHarness.idle();
		assertEquals(a.getString(R.string.fail) + ": " + a.getString(R.string.ver_check), msg());
		srv.put_version("VERSION", "4.79");
		a.findViewById(R.id.btnVersion).performClick();
		AppHarness.idle();
		// A server version of 4.79 equal to the installed 4.79 gives the up-to-date message; 4.80
		// then gives the overdue one.
		assertEquals(a.getString(R.string.ver_uptodate) + "\n" + a.getString(R.string.version) + ": 4.79", msg());
		srv.put_version("VERSION", "4.80");
		a.findViewById(R.id.btnVersion).performClick();
		AppHarness.idle();
		assertEquals(a.getString(R.string.ver_overdue) + "\n" + a.getString(R.string.ver_current) + ": 4.79\n"
				+ a.getString(R.string.ver_newest) + ": 4.80\n" + a.getString(R.string.confirm_download), msg());
		// yes: the new apk is downloaded and handed to the installer
		new File(data, "file").mkdirs();
		// The apk file must be on the server before yes is pressed, or the download has nothing to
		// fetch.
		Files.write(new File(data, "file/AhYa.4.80.apk").toPath(), "apk480".getBytes());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		android.content.Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", i.getType());
		// The installer intent points at the downloaded copy, whose bytes match what the server
		// held.
		assertEquals("apk480", new String(Files.readAllBytes(new File(i.getData().getPath()).toPath())));
		// the widget is not installed here: any version on the server is newer
		srv.put_version("WIDGET_VERSION", "4.79");
		a.findViewById(R.id.btnWidget).performClick();
		AppHarness.idle();
		// Only the start is compared; the newest version and the rest of the message follow.
		assertTrue(msg(), msg().startsWith(a.getString(R.string.ver_wgt_overdue) + "\n" + a.getString(R.string.ver_current) + ": 0.0\n"));

		a.findViewById(R.id.btnChangeLog).performClick();
		AppHarness.idle();
		// The expected change log is the asset file for the current language index, read as UTF-8.
		String log = new String(Files.readAllBytes(new File("src/main/assets/ChangeLog." + my.get_lang_idx() + ".txt").toPath()), "UTF-8");
		assertEquals(log, msg());

		// A marker line in the log shows that the sent log is the app's own.
		my.log("about", "feedback20");
		a.findViewById(R.id.btnFeedback).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) Shadows.shadowOf(d).getView()).setText("Nice app");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals(a.getString(R.string.complete), AppHarness.toast());
		// Sending removes the local log file.
		assertFalse(new File(my.APP_LOG_FILE).exists());
		// Exactly one .log is sent, named with the user's number; its .txt twin holds the user
		// line and the typed text.
		File[] sent = new File(data, "feedback").listFiles((dir, n) -> n.endsWith("_" + my.g_usn + ".log"));
		assertEquals(1, sent.length);
		assertTrue(new String(Files.readAllBytes(sent[0].toPath()), "UTF-8").contains("feedback20"));
		String txt = new String(Files.readAllBytes(new File(sent[0].getPath().replace(".log", ".txt")).toPath()), "UTF-8");
		assertTrue(txt, txt.contains("usn: " + my.g_usn + "\n") && txt.contains("Nice app"));
	}
}
