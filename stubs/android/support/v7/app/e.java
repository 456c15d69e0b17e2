// Stand-in for the Android support library's AppCompatActivity (shrunk name e): a FragmentActivity
// whose action bar is a Toolbar set with a(Toolbar) (framework setActionBar) and read with f().
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class e extends FragmentActivity {

    /** getSupportActionBar: null while the activity has no action bar. */
    public a f() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }

    /** setSupportActionBar */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
