// Stand-in for the Android support library's Fragment: a framework android.app.Fragment, with the
// framework callbacks and accessors under the same names. requireActivity gives the host as the
// FragmentActivity it always is here.
package android.support.v4.app;

import android.app.Activity;

public class Fragment extends android.app.Fragment {

    public final FragmentActivity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return (FragmentActivity) activity;
    }
}
