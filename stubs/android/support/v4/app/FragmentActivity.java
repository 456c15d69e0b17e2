// Stand-in for the Android support library's FragmentActivity (never named by the app; the type
// returned by Fragment.requireActivity()): a framework Activity whose fragments live in its framework FragmentManager.
// Committed fragment transactions wait in a queue run by the main looper, or at onStart; a menu
// rebuild waits for them.
package android.support.v4.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FragmentActivity extends Activity {
    private final List<Runnable> pendingTransactions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runPending = new Runnable() {
        @Override
        public void run() {
            runPendingTransactions();
        }
    };

    public FragmentManager getSupportFragmentManager() {
        // Unlike the library, which returns the same FragmentManager every time, this gives a new
        // wrapper on each call; all of them share this activity's queue.
        return new FragmentManager(this);
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Like the library's action bar, rebuilds the menu on a later turn of the main looper, after
     * the transactions committed before then.
     */
    @Override
    public void invalidateOptionsMenu() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                runPendingTransactions();
                FragmentActivity.super.invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        runPendingTransactions();
    }

    void enqueueTransaction(Runnable transaction) {
        pendingTransactions.add(transaction);
        handler.post(runPending);
    }

    private void runPendingTransactions() {
        handler.removeCallbacks(runPending);
        while (!pendingTransactions.isEmpty()) {
            pendingTransactions.remove(0).run();
        }
    }
}
