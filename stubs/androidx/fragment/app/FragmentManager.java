/* Stand-in for androidx.fragment (its resources can't be compiled here): finds the fragment of a layout view by id.
   The only fragment this app lays out is its map, so the view with that id (a FrameLayout) is given a
   SupportMapFragment, made once per id. */
package androidx.fragment.app;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class FragmentManager {
	private final Activity m_activity;
	private final SparseArray<Fragment> m_fragments = new SparseArray<Fragment>();

	FragmentManager(Activity activity) { m_activity = activity; }

	public Fragment findFragmentById(int id) {
		Fragment f = m_fragments.get(id);

		if (f == null) {
			View v = m_activity.findViewById(id);
			if (v == null) return null;
			f = new SupportMapFragment((ViewGroup) v);
			m_fragments.put(id, f);
		}
		return f;
	}
}
