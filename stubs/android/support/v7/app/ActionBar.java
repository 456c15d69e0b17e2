// Stand-in for the Android support library's ActionBar: wraps the activity's framework
// android.app.ActionBar (the Toolbar set by AppCompatActivity.setSupportActionBar).
package android.support.v7.app;

/**
 * The library class is abstract; here each call goes straight to the framework bar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setTitle(int titleRes) {
        bar.setTitle(titleRes);
    }
}
