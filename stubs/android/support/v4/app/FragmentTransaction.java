// Stand-in for the Android support library's FragmentTransaction (the app never names it; it is the
// type returned by FragmentManager.beginTransaction()). commit() queues the replacements on the host
// activity; they run later on the main looper (or when the activity starts). Each replacement first removes the
// container's current fragment completely (teardown done, view gone), then adds the new one with
// the framework FragmentManager, so only the new fragment's view is in the container when its
// onViewCreated runs.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentActivity activity;
    private final List<Runnable> replacements = new ArrayList<>();

    public FragmentTransaction(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction replace(final int containerId, final Fragment fragment) {
        replacements.add(new Runnable() {
            @Override
            public void run() {
                replaceNow(containerId, fragment);
            }
        });
        return this;
    }

    public int commit() {
        for (Runnable replacement : replacements) {
            activity.enqueueTransaction(replacement);
        }
        replacements.clear();
        // Always 0 here, whereas the library returns the back-stack entry's identifier, or a
        // negative number when the transaction was not added to the back stack.
        return 0;
    }

    private void replaceNow(int containerId, Fragment fragment) {
        android.app.FragmentManager manager = activity.getFragmentManager();
        if (manager.isDestroyed()) {
            return;
        }
        android.app.Fragment current = manager.findFragmentById(containerId);
        while (current != null && current != fragment && current.isAdded()) {
            manager.beginTransaction().remove(current).commitNowAllowingStateLoss();
            current = manager.findFragmentById(containerId);
        }
        if (!fragment.isAdded()) {
            manager.beginTransaction().add(containerId, fragment).commitNowAllowingStateLoss();
        }
    }
}
