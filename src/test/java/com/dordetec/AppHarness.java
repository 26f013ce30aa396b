package com.dordetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The device and host side of the tests: mounted storage, a launch of the app, a user on the database. */
public class AppHarness {
	private static standin.AppServer server;

	/** The app's stand-in web service on the port that my's base URL names, started once per test run. A test
	    class in another Robolectric sandbox (own copies of these classes) takes it over with its data dir. */
	public static standin.AppServer server() {
		Object[] run = (Object[]) System.getProperties().get("standin.server"); // { server, data dir }
		if (server == null || run == null || run[0] != server) {
			try {
				File dir = run != null ? (File) run[1] : java.nio.file.Files.createTempDirectory("server").toFile();
				if (run != null)
					run[0].getClass().getMethod("stop").invoke(run[0]);
				server = standin.AppServer.start(new java.net.URL(my.URL_APP).getPort(), dir);
				System.getProperties().put("standin.server", new Object[]{ server, dir });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return server;
	}

	/** A stand-in with no data yet in place of the running one: its first registered user is number 10. */
	public static standin.AppServer new_server() throws java.io.IOException {
		System.getProperties().put("standin.server", new Object[]{ server(), java.nio.file.Files.createTempDirectory("server").toFile() });
		server = null;
		return server();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** First launch on a device with mounted storage and no database yet. */
	public static dordetec fresh() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(my.DB_PATH + "dordetec.db").delete();
		return launch(null);
	}

	public static dordetec launch(Intent intent) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dordetec act = Robolectric.buildActivity(dordetec.class, intent).setup().get();
		idle();
		return act;
	}

	/** A user as the server's register leaves it (USR_INFO row), with a functional currency, logged in through the form. */
	public static dordetec logged_in(String uid, String pwd) {
		dordetec act = fresh();
		dordetec.db.db.execSQL("insert into USR_INFO (sn, uid, pwd, sync_time, upd_usn) values (?, ?, ?, ?, ?)",
				new Object[]{ 100, uid, my.my_md5(pwd), "2000-01-01 00:00:00", 100 });
		my.g_usn = "100";
		dordetec.db.set_sys_var(my.SYS_NAME, "func_cury", "TWD", true);
		return login(act, uid, pwd);
	}

	public static dordetec login(dordetec act, String uid, String pwd) {
		return form(act, R.id.rbLogin, uid, pwd, "", "");
	}

	/** The first column of the query's first row; "" when there is none. */
	public static String val(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		android.database.Cursor c = dordetec.db.db.rawQuery(sql, a);
		String s = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
		c.close();
		return s;
	}

	/** The text of the last toast; "" when none was shown. */
	public static String toast() {
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		return t == null ? "" : ((android.widget.TextView) t.getView()).getText().toString();
	}

	/** The login form's choice (login, register, change or forgot password) sent as the user sends it. */
	public static dordetec form(dordetec act, int func, String uid, String pwd, String pwdNew, String email) {
		((RadioGroup) act.findViewById(R.id.rgFunc)).check(func);
		((EditText) act.findViewById(R.id.txtUID)).setText(uid);
		((EditText) act.findViewById(R.id.txtPWD)).setText(pwd);
		((EditText) act.findViewById(R.id.txtPWDNew)).setText(pwdNew);
		((EditText) act.findViewById(R.id.txtEMail)).setText(email);
		act.findViewById(R.id.btnSubmit).performClick();
		idle();
		return act;
	}

	/** A user registered on the stand-in server from a fresh device, its forced first sync done, a functional currency set. */
	public static dordetec registered(String uid, String pwd) {
		server();
		dordetec home = form(fresh(), R.id.rbRegUsr, uid, pwd, "", uid + "@example.com");
		press_sync(next(home, sync.class));
		currency();
		return home;
	}

	public static void currency() {
		dordetec.db.set_sys_var(my.SYS_NAME, "func_cury", "TWD", true);
		my.set_conf("func_cury", "TWD");
	}

	public static sync press_sync(sync s) {
		s.findViewById(R.id.btnSync).performClick();
		for (int i = 0; i < 3; i++) idle();
		return s;
	}

	/** The Activity that the given one started last (some screens start it from a thread: waited for up to 5 s),
	 *  built and resumed as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = Shadows.shadowOf(from).getNextStartedActivity();
		for (int n = 0; i == null && n < 50; n++) {
			try { Thread.sleep(100); } catch (InterruptedException e) { break; }
			idle();
			i = Shadows.shadowOf(from).getNextStartedActivity();
		}
		if (i == null || !cls.getName().equals(i.getComponent().getClassName())) {
			throw new AssertionError("not started: " + cls.getSimpleName() + " (got " + i + ")");
		}
		T act = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return act;
	}
}
