// Stand-in for the Android support library's FragmentManager (shrunk name n): the host activity's
// framework android.app.FragmentManager, with transactions that replace in order (see
// FragmentTransaction).
package android.support.v4.a;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class n {
    private final FragmentActivity activity;

    public n(FragmentActivity activity) {
        this.activity = activity;
    }

    /** beginTransaction */
    public FragmentTransaction a() {
        return new FragmentTransaction(activity);
    }

    /** findFragmentById */
    public i a(int id) {
        return (i) activity.getFragmentManager().findFragmentById(id);
    }
}
