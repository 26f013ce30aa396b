/* Stand-in for androidx.fragment (its resources can't be compiled here): the base of the fragments found by FragmentManager. */
package androidx.fragment.app;

public class Fragment {
}
