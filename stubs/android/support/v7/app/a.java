// Stand-in for the Android support library's ActionBar (shrunk name a): wraps the activity's
// framework android.app.ActionBar (the Toolbar set by e.a(Toolbar)).
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setDisplayShowTitleEnabled */
    public void b(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    /** setHomeButtonEnabled */
    public void c(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** setTitle */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    /** setTitle(resource) */
    public void a(int titleRes) {
        bar.setTitle(titleRes);
    }
}
