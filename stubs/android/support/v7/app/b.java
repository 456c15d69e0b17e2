// Stand-in for the Android support library's ActionBarDrawerToggle (shrunk name b): listens to a
// DrawerLayout (a(View) opened, b(View) closed, overridable) and opens or closes its start drawer
// when the action bar's home item is selected.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class b implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;
    private boolean indicatorEnabled = true;

    public b(Activity activity, DrawerLayout drawerLayout, int openDescRes, int closeDescRes) {
        this.drawerLayout = drawerLayout;
    }

    /** onDrawerOpened */
    @Override
    public void a(View drawerView) {
    }

    /** onDrawerClosed */
    @Override
    public void b(View drawerView) {
    }

    /** setDrawerIndicatorEnabled: while disabled, the home item does not toggle the drawer. */
    public void a(boolean enabled) {
        indicatorEnabled = enabled;
    }

    /** syncState: nothing to sync, the drawer's state is its visibility. */
    public void a() {
    }

    /** onConfigurationChanged: nothing depends on the configuration. */
    public void a(Configuration newConfig) {
    }

    /** onOptionsItemSelected: true when it toggled the drawer for the home item. */
    public boolean a(MenuItem item) {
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
