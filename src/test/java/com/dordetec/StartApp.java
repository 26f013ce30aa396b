/*
 * Starts the app on the JVM as a device would, prints each visible text and saves a PNG of the
 * first screen. It first starts the local app server on the port of my.URL_APP, keeping its files
 * under target/server, so the app's requests reach it. The finally block stops the server even
 * when the start fails.
 */
package com.dordetec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's part of a start: Robolectric launches the launcher Activity as Android would,
 *  prints the texts of the visible screen and writes target/start.png.
 *  Run with: mvn -B -ntp test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		standin.AppServer server = standin.AppServer.start(new java.net.URL(my.URL_APP).getPort(), new File("target/server"));
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Activity act = Robolectric.buildActivity(dordetec.class).setup().visible().get();
			// Idles the main looper for one second of simulated time so the work posted during
			// start runs before the screen is read.
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			View root = act.getWindow().getDecorView();
			// Measures and lays out at exactly 720 by 1280, the size of the bitmap below, so every
			// view has a size to draw at.
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			System.out.println("title: " + act.getTitle());
			print_texts(root);
			// Under the native graphics mode set on the class, drawing fills this bitmap with real
			// pixels.
			Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the view tree depth first. A view that is not visible is skipped with all its
	 * children, and each visible TextView, buttons included, prints its text unless it is empty.
	 */
	private static void print_texts(View v) {
		if (v.getVisibility() != View.VISIBLE) { return; }
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) { print_texts(g.getChildAt(i)); }
		}
	}
}
