/*
 * Drives the capture screen that reads digits from a camera shot through a server's OCR and
 * returns them to the entry form. A camera shadow focuses at once and hands back a JPEG the test
 * draws itself, with digits inside the frame the screen crops. After each shot, the test polls the
 * screen's in-progress flag while idling, then reads the result line from a private field. The
 * tests cover one shot, joined shots, clearing, cancelling, a user the server does not know, and a
 * missing network connection.
 */
package com.dordetec;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Native graphics mode lets the test render real text into a bitmap and compress it to JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OcrPickTest.DeviceCamera.class)
public class OcrPickTest {
	/** The device's camera: focuses at once and takes the picture the test holds up to it. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Shared across tests; shoot sets it before each click, so the shadow returns that shot.
		 */
		static byte[] picture;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback cb) { cb.onAutoFocus(true, null); }

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called; the shutter and raw callbacks get nothing.
			jpeg.onPictureTaken(picture, null);
		}
	}

	/** A 640x480 JPEG, white, with the digits in a big font inside the frame the capture screen crops. */
	static byte[] picture(String digits) {
		// Uses the same framing rectangle the screen crops, so the digits, 60 px in from its left
		// and 12 px above its bottom, fall inside the part that gets read.
		Rect r = CameraManager.get().GetFramingRect(true);
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		c.drawColor(Color.WHITE);
		p.setColor(Color.BLACK);
		p.setTextSize(44);
		c.drawText(digits, r.left + 60, r.bottom - 12, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** The preview surface comes up, as on the device. */
	static void surface(ocr_pick o) {
		// The fake holder never creates a surface by itself. Each callback is called from a copy
		// of the list, so callbacks added meanwhile do not disturb the loop.
		ShadowSurfaceView.FakeSurfaceHolder h = Shadows.shadowOf((SurfaceView) o.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : h.getCallbacks().toArray(new SurfaceHolder.Callback[0])) cb.surfaceCreated(h);
		AppHarness.idle();
	}

	/** A shot of the digits; waits (up to a minute) for the server's answer. */
	static void shoot(ocr_pick o, String digits) throws InterruptedException {
		DeviceCamera.picture = picture(digits);
		o.findViewById(R.id.btn_camera).performClick();
		AppHarness.idle();
		// Up to 600 rounds of 100 ms, about a minute. If the flag stays true, the loop just stops,
		// and the next assertion fails.
		for (int i = 0; i < 600 && (Boolean) MapsTest.field(o, "m_bOCRInProgress"); i++) {
			Thread.sleep(100);
			AppHarness.idle();
		}
	}

	/** The result line the capture screen shows. */
	static String shown(ocr_pick o) {
		return (String) MapsTest.field(MapsTest.field(o, "m_clCapture"), "m_text");
	}

	static ocr_pick open(erm_data erm, int label) {
		erm.findViewById(label).performClick();
		ocr_pick o = AppHarness.next(erm, ocr_pick.class);
		surface(o);
		return o;
	}

	@Test
	public void a_price_is_read_from_a_camera_shot_by_the_servers_ocr() throws Exception {
		// A registered user is one the server knows, so its OCR answers with the digits.
		dordetec home = AppHarness.registered("olly", "pw");
		home.open_form(R.string.erm_data);
		erm_data erm = AppHarness.next(home, erm_data.class);

		ocr_pick o = open(erm, R.id.lPrice);
		shoot(o, "1234");
		assertEquals(o.getString(R.string.ocr_text) + ": 1234", shown(o));
		o.findViewById(R.id.btn_complete).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(o).getResultCode());
		MapsTest.back(erm, o);
		assertEquals("1234", MapsTest.text(erm, R.id.txtPrice));
	}

	@Test
	public void shots_are_joined_clear_starts_over_and_cancel_leaves_the_field() throws Exception {
		dordetec home = AppHarness.registered("oona", "pw");
		home.open_form(R.string.erm_data);
		erm_data erm = AppHarness.next(home, erm_data.class);

		ocr_pick o = open(erm, R.id.lInvoice);
		shoot(o, "99");
		o.findViewById(R.id.btn_clear).performClick();
		assertEquals(o.getString(R.string.ocr_text), shown(o));
		shoot(o, "3456");
		shoot(o, "78");
		// Shots taken after a clear are joined with a comma.
		assertEquals(o.getString(R.string.ocr_text) + ": 3456,78", shown(o));
		o.findViewById(R.id.btn_complete).performClick();
		MapsTest.back(erm, o);
		assertEquals("3456,78", MapsTest.text(erm, R.id.txtInv));

		o = open(erm, R.id.lInvoice);
		shoot(o, "5");
		// Cancel finishes the screen and leaves the invoice field unchanged.
		o.findViewById(R.id.btn_cancel).performClick();
		assertTrue(o.isFinishing());
		MapsTest.back(erm, o);
		assertEquals("3456,78", MapsTest.text(erm, R.id.txtInv));
	}

	@Test
	public void the_server_reads_nothing_for_a_user_it_does_not_know_and_without_a_connection_the_app_asks_for_one() throws Exception {
		// After server(), a user who is only logged in locally is unknown to the server, which
		// reads nothing, leaving the line empty after ": ".
		AppHarness.server();
		dordetec home = AppHarness.logged_in("amy", "pw");
		home.open_form(R.string.erm_data);
		erm_data erm = AppHarness.next(home, erm_data.class);

		ocr_pick o = open(erm, R.id.lPrice);
		shoot(o, "1234");
		assertEquals(o.getString(R.string.ocr_text) + ": ", shown(o));
		o.findViewById(R.id.btn_complete).performClick();
		MapsTest.back(erm, o);
		assertEquals("", MapsTest.text(erm, R.id.txtPrice));

		ConnectivityManager cm = (ConnectivityManager) erm.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the label asks for a connection and starts no capture screen.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		erm.findViewById(R.id.lPrice).performClick();
		assertEquals(erm.getString(R.string.pls_connect), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(Shadows.shadowOf(erm).getNextStartedActivity());
	}
}
