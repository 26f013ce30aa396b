/* Stand-in for androidx.fragment (its resources can't be compiled here): an Activity with a fragment manager. */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	private final FragmentManager m_fm = new FragmentManager(this);

	public FragmentManager getSupportFragmentManager() { return m_fm; }
}
