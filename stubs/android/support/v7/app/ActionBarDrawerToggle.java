// Stand-in for the Android support library's ActionBarDrawerToggle: listens to a DrawerLayout
// (onDrawerOpened, onDrawerClosed, overridable) and opens or closes its start drawer when the
// action bar's home item is selected.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;
    private boolean indicatorEnabled = true;

    /**
     * The activity and both description resources are ignored and no indicator is drawn; the
     * library draws an animated icon on the home button and uses these strings as its description.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDescRes, int closeDescRes) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    /** While disabled, the home item does not toggle the drawer. */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
    }

    /** Nothing to sync: the drawer's state is its visibility. */
    public void syncState() {
    }

    /** Nothing depends on the configuration. */
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** True when it toggled the drawer for the home item. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !indicatorEnabled) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
        return true;
    }
}
