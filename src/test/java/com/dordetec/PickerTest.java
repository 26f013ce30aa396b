package com.dordetec;

import static com.dordetec.AppCatTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
	/** Presses the calculator's keys, one a character ('<' is back space). */
	static void keys(Dialog cal, String keys) {
		View pad = cal.findViewById(R.id.calculator);
		for (char k : keys.toCharArray()) pad.findViewWithTag(String.valueOf(k)).performClick();
	}

	static String shown(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void conf(String key, String val) {
		dordetec.db.set_sys_var(my.SYS_NAME, key, val, true);
		my.set_conf(key, val);
	}

	@Test
	public void calculator_fills_the_price_and_remembers_its_result() throws Exception {
		dordetec home = AppHarness.logged_in("amy", "pw");
		open(home, 0, 0);
		erm_data erm = AppHarness.next(home, erm_data.class);
		erm.findViewById(R.id.btnPriceSel).performClick();
		Dialog cal = ShadowDialog.getLatestDialog();
		keys(cal, "12+3*");
		assertEquals("12 + 3 * ", shown(cal, R.id.txtFormula));
		keys(cal, "2=");
		assertEquals("30.0", shown(cal, R.id.txtValue));
		cal.findViewById(R.id.btn_temp).performClick();
		cal.findViewById(R.id.btn_complete).performClick();
		AppHarness.idle();
		assertEquals("30.0", ((TextView) erm.findViewById(R.id.txtPrice)).getText().toString());
		assertEquals("30.0", dordetec.db.get_sys_var(my.SYS_NAME, "CAL_VAL", true));

		// the memory comes back in a calculator opened without a value (the list screen's)
		my.show_calculator(erm);
		assertEquals("30.0", shown(ShadowDialog.getLatestDialog(), R.id.txtValue));
	}

	@Test
	public void calculator_arithmetic_and_input_it_cannot_compute() {
		dordetec home = AppHarness.logged_in("amy", "pw");
		String[][] cases = {
			{ "0.1+0.2=", "0.3" },		// no binary fraction left over
			{ "7-10=", "-3.0" },
			{ "2+3-1*4=", "16.0" },	// left to right
			{ "0.1*3=", "0.3" },
			{ "9/4=", "2.25" },
			{ "5^", "-5" },
			{ "123<", "12" },
			{ "8+C", "" },
		};
		for (String[] c : cases) {
			my.show_calculator(home);
			Dialog cal = ShadowDialog.getLatestDialog();
			keys(cal, c[0]);
			assertEquals(c[0], c[1], shown(cal, R.id.txtValue));
			cal.dismiss();
		}

		// "1,2" and "1 2" are no numbers: a toast, the formula cleared, the value taken as 0
		for (String k : new String[] { "1,2+", "1S2+" }) {
			my.show_calculator(home);
			Dialog cal = ShadowDialog.getLatestDialog();
			keys(cal, k);
			assertEquals(home.getString(R.string.cal_fail), toast());
			assertEquals("0.0", shown(cal, R.id.txtValue));
			assertEquals("", shown(cal, R.id.txtFormula));
			cal.dismiss();
		}
	}
}
