/*
 * Drives the main screen of an activity built by Robolectric and signed in against the test server
 * from ServerRule, then checks the container fragment, the action bar title, the drawer list and
 * the toolbar menu. The four static helpers read that state from the activity on every call, so
 * each assertion sees the screen as it is after the latest settle or section change. The tests
 * cover the first screen after sign-in, every drawer row, the home button's drawer toggle and the
 * toolbar menu items.
 */
package us.daltavo.daltavo.activity.main.fragment.navigationdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.daltavo.daltavo.ServerRule.openMain;
import static us.daltavo.daltavo.ServerRule.openSection;
import static us.daltavo.daltavo.ServerRule.settle;

import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.RegistrationIntentService;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.main.fragment.bethistory.BetHistoryFragment;
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.activity.main.fragment.leaderboards.LeaderboardsFragment;
import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.activity.main.fragment.settings.SettingsFragment;
import us.daltavo.daltavo.activity.main.fragment.transactions.TransactionLogFragment;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * The fragment in R.id.container is the section on screen, and its class tells which section
     * the drawer or menu opened.
     */
    private static Fragment section(MainActivity main)
    {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * String.valueOf turns a null title into the text "null" instead of throwing, so a missing
     * title fails the equality check with a readable value.
     */
    private static String title(MainActivity main)
    {
        return String.valueOf(main.getActionBar().getTitle());
    }

    private static ListView rows(MainActivity main)
    {
        return (ListView) main.findViewById(R.id.navigation_drawer);
    }

    private static Menu menu(MainActivity main)
    {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void theMainScreenOpensOnHome()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        assertTrue(section(main) instanceof MainFragment);
        assertEquals("Home", title(main));
        // Row 0 is Home: after sign-in the drawer has Home checked and is closed.
        assertEquals(0, rows(main).getCheckedItemPosition());
        assertFalse(rows(main).isShown());
        // Opening the main screen also queues a start of the registration service, and
        // getNextStartedService returns the first queued start.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eachDrawerRowShowsItsSectionAndTitle()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        Class<?>[] sections = {MainFragment.class, PlaceBetFragment.class, BetHistoryFragment.class,
                LeaderboardsFragment.class, SettingsFragment.class, TransactionLogFragment.class};
        String[] titles = {"Home", "Place Bet", "Bet History", "Leaderboards", "Settings", "Transactions"};

        // Home comes last, so row 0 is chosen after leaving it, which proves it reopens Home and
        // is not only the starting state; each row also indexes both arrays.
        for (int row : new int[]{1, 2, 3, 4, 5, 0})
        {
            openSection(main, row);

            assertEquals(sections[row], section(main).getClass());
            assertEquals(titles[row], title(main));
            assertEquals(row, rows(main).getCheckedItemPosition());
            // Choosing a row closes the drawer every time.
            assertFalse(rows(main).isShown());
        }
    }

    @Test
    public void theToolbarButtonOpensAndClosesTheDrawer()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        // With the drawer closed the toolbar menu has four items, and opening the drawer empties
        // it.
        assertEquals(4, menu(main).size());

        // android.R.id.home is the toolbar's navigation button, and settle runs before checking so
        // the drawer has finished moving.
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle();

        assertTrue(rows(main).isShown());
        assertEquals("DaltaVo", title(main));
        assertEquals(0, menu(main).size());
        // Opening the drawer once stores true under navigation_drawer_learned in the default
        // preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("navigation_drawer_learned", false));

        shadowOf(main).clickMenuItem(android.R.id.home);
        settle();

        // A second press closes the drawer and brings back the section title and the four menu
        // items.
        assertFalse(rows(main).isShown());
        assertEquals("Home", title(main));
        assertEquals(4, menu(main).size());
    }

    @Test
    public void theMenuItemsOpenHomePlaceBetAndBetHistory()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        // The ids do not match the sections they open: action_example2 opens Place Bet,
        // action_example3 opens Bet History and action_example opens Home; the four arrays are
        // read in step by k.
        int[] items = {R.id.action_example2, R.id.action_example3, R.id.action_example};
        Class<?>[] sections = {PlaceBetFragment.class, BetHistoryFragment.class, MainFragment.class};
        String[] titles = {"Place Bet", "Bet History", "Home"};
        int[] checkedRows = {1, 2, 0};

        for (int k = 0; k < items.length; k++)
        {
            shadowOf(main).clickMenuItem(items[k]);
            settle();

            assertEquals(sections[k], section(main).getClass());
            assertEquals(titles[k], title(main));
            // A menu choice also moves the drawer's checked row, so the drawer and the menu stay
            // in agreement.
            assertEquals(checkedRows[k], rows(main).getCheckedItemPosition());
        }

        // Settings in the menu does nothing.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settle();
        assertTrue(section(main) instanceof MainFragment);
        assertEquals("Home", title(main));
    }
}
