// Stand-in for the Android support library's FragmentManager: the host activity's framework
// android.app.FragmentManager, with transactions that replace in order (see FragmentTransaction).
package android.support.v4.app;

public class FragmentManager {
    private final FragmentActivity activity;

    public FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(activity);
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) activity.getFragmentManager().findFragmentById(id);
    }
}
