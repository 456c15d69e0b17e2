/*
 * Drives the main activity's home screen through Robolectric against the server held by
 * ServerRule, covering the bankroll card, the add-on button, notifications, pending wagers, news
 * and the version-check dialogs. Each test logs in with openMain and may change the server's Store
 * or user records. It then calls pull to refresh, and settle or waitFor to let the requests land
 * before it reads any views. texts flattens a view tree into newline-separated visible text, so a
 * whole card can be checked with one string or regex. JUnit builds a new HomeTest for every test
 * method, so each test gets its own rule and server.
 */
package us.daltavo.daltavo.activity.main.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.daltavo.daltavo.ServerRule.dialog;
import static us.daltavo.daltavo.ServerRule.message;
import static us.daltavo.daltavo.ServerRule.openMain;
import static us.daltavo.daltavo.ServerRule.pull;
import static us.daltavo.daltavo.ServerRule.settle;
import static us.daltavo.daltavo.ServerRule.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Store;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.prefs.SessionStore;

/** Home on open and on pull-to-refresh, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    /**
     * Tests reach the server and its Store through rule.server; openMain and the other static
     * helpers talk to the same rule.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    /** The texts of the shown text views under a view, one per line. */
    static String texts(View view)
    {
        // Walks the tree depth-first, parent before children, so the output follows layout order.
        StringBuilder out = new StringBuilder();
        // Only shown, non-empty text views count, and a hidden ancestor makes isShown false for
        // every descendant, so collapsed sections drop out entirely.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            // Inner newlines become spaces and the ends are trimmed, so each view is exactly one
            // output line; for example "A\nB " becomes "A B\n".
            out.append(((TextView) view).getText().toString().replace('\n', ' ').trim()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++)
            {
                out.append(texts(((ViewGroup) view).getChildAt(k)));
            }
        }
        return out.toString();
    }

    /**
     * The id must exist in main's layout: a null from findViewById would throw at view.isShown().
     */
    static String texts(Activity main, int id)
    {
        return texts(main.findViewById(id));
    }

    private static boolean anyDialogShowing()
    {
        // The shown-dialog list can still hold dialogs that were dismissed, so only those still
        // showing count.
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            if (d.isShowing())
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theBankrollCardShowsTheAccountAndNoVersionDialog()
    {
        // The card is one text view with four lines; the checks below tie its numbers to the
        // server's record: 10930 bankroll and 25 at risk.
        MainActivity main = openMain("DemoPlayer", "demopass123");

        assertEquals("DemoPlayer\n$10,930.00\nRisk: $25.00\nAccount: Free",
                ((TextView) main.findViewById(R.id.lblHomeBankroll)).getText().toString());
        assertTrue(main.findViewById(R.id.lblHomeBankroll).isShown());
        assertTrue(main.findViewById(R.id.imgBankrollIcon).isShown());
        assertTrue(main.findViewById(R.id.imgBg).isShown());
        assertEquals(10930.0, rule.server.user("DemoPlayer").bankroll, 0.001);
        assertEquals(25.0, rule.server.atRisk("DemoPlayer"), 0.001);
        // No dialog at all means the version check on open had nothing to report.
        assertFalse(anyDialogShowing());
    }

    @Test
    public void theAddonButtonCountsDownWhileTheAddonWaitsThenOffersIt()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        // Moves the next add-on five seconds ahead, and pull makes the button read the new time.
        rule.server.user("DemoPlayer").nextAddonAt = Store.now() + 5000;
        pull(main);

        Button addon = (Button) main.findViewById(R.id.btnCollectWeeklyBonus);
        assertFalse(addon.isEnabled());
        // The countdown is h:m:s with no zero padding; with 5 s left, minus the time the refresh
        // takes, the last digit falls between 0 and 4.
        assertTrue(addon.getText().toString(), addon.getText().toString().matches("Daily Free bankroll\n add-on available in\n0:0:[0-4]"));
        // No further pull is made: the button enables itself once its countdown runs out.
        waitFor(addon::isEnabled);
        assertEquals("Collect Your \nDaily Free\nBankroll Add-on", addon.getText().toString());
    }

    @Test
    public void collectingTheAddonShowsTheServersMessageAndAddsToTheBankroll()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        Button addon = (Button) main.findViewById(R.id.btnCollectWeeklyBonus);
        assertTrue(addon.isEnabled());
        assertEquals("Collect Your \nDaily Free\nBankroll Add-on", addon.getText().toString());

        // The click sends the collect request; the server adds 1000, so 10930 + 1000 = 11930, and
        // the newest store transaction holds that 1000.
        addon.performClick();

        AlertDialog bonus = dialog("Daily Bonus");
        assertEquals("$1,000.00 has been added to your bankroll.", message(bonus));
        assertEquals(11930.0, rule.server.user("DemoPlayer").bankroll, 0.001);
        Store.Transaction added = rule.server.store().transactions.get(rule.server.store().transactions.size() - 1);
        assertEquals(1000.0, added.amount, 0.001);
        assertFalse(addon.isEnabled());
        // After collecting, the next add-on is a day away, so the countdown starts at 23:59.
        assertTrue(addon.getText().toString().startsWith("Daily Free bankroll\n add-on available in\n23:59:"));

        // Dismissing the bonus dialog reloads the card, which then shows the new bankroll while
        // the button stays disabled.
        bonus.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertTrue(((TextView) main.findViewById(R.id.lblHomeBankroll)).getText().toString().contains("$11,930.00"));
        assertFalse(addon.isEnabled());
    }

    @Test
    public void anAddonCollectedElsewhereCountsDownWithoutADialog()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        // The server now puts the next add-on an hour away, as if it had been collected elsewhere,
        // while the button here still shows as enabled.
        rule.server.user("DemoPlayer").nextAddonAt = Store.now() + 3600 * 1000;

        // The response carries the remaining wait instead of a bonus: the button turns into a 0:59
        // countdown, no dialog opens and the bankroll is unchanged.
        main.findViewById(R.id.btnCollectWeeklyBonus).performClick();
        settle();

        Button addon = (Button) main.findViewById(R.id.btnCollectWeeklyBonus);
        assertFalse(addon.isEnabled());
        assertTrue(addon.getText().toString().startsWith("Daily Free bankroll\n add-on available in\n0:59:"));
        assertFalse(anyDialogShowing());
        assertEquals(10930.0, rule.server.user("DemoPlayer").bankroll, 0.001);
    }

    @Test
    public void unseenNotificationsShowOnceAndAreMarkedSeen()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        // Date lines (weekday abbreviation through "UTC") depend on the clock, so they are
        // stripped before the texts are compared.
        assertEquals("Wager Processed\nRiverton Rams\n20\nPrairie Bison\n27\nPrairie Bison (+110)\nResult: win +$105.00\n"
                        + "Welcome to DaltaVo!\nCollect your daily bankroll add-on and place your first wagers on this week's games.\n",
                texts(main, R.id.linlayNotifications).replaceAll("(?m)^[A-Z][a-z]{2}, .* UTC\n", ""));
        // Loading them marks every notification of user id 1 as seen.
        for (Store.Notification n : rule.server.store().notifications)
        {
            assertTrue(n.userId != 1 || n.seenAt != null);
        }

        // A second load finds no unseen notifications, so the list is empty.
        pull(main);

        assertEquals("", texts(main, R.id.linlayNotifications));
    }

    @Test
    public void processedWagerCardsShowFightResultsAndPushes()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        Store store = rule.server.store();
        synchronized (store)
        {
            Store.User demo = store.findUser("DemoPlayer");
            // Stakes 90 on fight 1101's home moneyline and 40 on contest 102's home moneyline.
            store.place(demo, store.contest(1101), Store.findLine(store.contest(1101), "MONEYLINE", "HOME"), 90, Store.now());
            store.place(demo, store.contest(102), Store.findLine(store.contest(102), "MONEYLINE", "HOME"), 40, Store.now());
        }
        // The fight goes to the visiting side by decision in round 3, so the 90 is lost. Contest
        // 102 ends 20–20, so the moneyline pushes and the 40 comes back.
        rule.server.settleFight(1101, "VISITING", "Decision", 3);
        rule.server.settleContest(102, 20, 20);

        pull(main);

        String cards = texts(main, R.id.linlayNotifications);
        // Fight cards list each fighter with Win or Lose, then the method.
        assertTrue(cards, cards.contains("Mia Kowalski\nWin\nAna Torres\nLose\nDecision\n"));
        assertTrue(cards, cards.contains("Ana Torres (-180)\nResult: loss -$90.00\n"));
        assertTrue(cards, cards.contains("Capital Eagles\n20\nHarbor Sharks\n20\nHarbor Sharks (+120)\nResult: push +$40.00\n"));
    }

    @Test
    public void pendingWagersShowWithTheirStartsInCountdown()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        String card = texts(main, R.id.linlayPendingBets);
        // matches needs the whole card to fit, so "+", "(", ")" and "$" are escaped; the start
        // time line is left free.
        assertTrue(card, card.matches("Pending Wager\n.* UTC\nStarts in: 1 hour 29 minutes\n@\nLakeside Lions\nRiverton Rams\n"
                + "Straight Wager Riverton Rams \\+3.5 \\(-110\\)\nRisking \\$25.00\nTo Win \\$22.73\n"));

        // Changes contest 101's start on the server, then waits for the card to show the started
        // text.
        rule.server.moveContestStart(101, 0.05);
        pull(main);
        // waitFor polls, since the card may change only on a later countdown tick rather than
        // right after the pull.
        waitFor(() -> texts(main, R.id.linlayPendingBets).contains("This contest has started"));
    }

    @Test
    public void recentNewsShowsEachArticle()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        assertTrue(main.findViewById(R.id.lblNewsHeader).isShown());
        String news = texts(main, R.id.linlayRecentNews);
        // Each article gives title, a date line ending in "by" and the author, then the body.
        assertTrue(news, news.matches("Week 5 lines are up\n[A-Z][a-z]{2}, [A-Z][a-z]{2} \\d+ at \\d+:\\d\\d [AP]M UTC by DaltaVo Team\n"
                + "Lines for Week 5 are posted. Place your wagers before kick-off!\n"
                + "Fight Night 12 tonight\n.* by DaltaVo Team\nTorres and Kowalski meet in the main event. Moneyline and rounds are open.\n"));
        assertTrue(main.findViewById(R.id.lblNewsFooter).isShown());
    }

    @Test
    public void pullingDownShowsWhatTheServerNowHolds()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        // A 30–10 result loses DemoPlayer's pending 25 wager. The bankroll stays 10930 and the
        // risk drops to 0. The wager leaves the pending list and a loss notification appears.
        rule.server.settleContest(101, 30, 10);
        pull(main);

        assertEquals("DemoPlayer\n$10,930.00\nRisk: $0.00\nAccount: Free",
                ((TextView) main.findViewById(R.id.lblHomeBankroll)).getText().toString());
        assertTrue(texts(main, R.id.linlayNotifications).contains("Result: loss -$25.00"));
        assertEquals("", texts(main, R.id.linlayPendingBets));
        // The refresh spinner stops once every refresh request has finished.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void theVersionCheckShowsUpdateAndMaintenanceDialogs()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        // With the server unavailable, the refresh shows the maintenance dialog.
        rule.server.store().available = false;
        pull(main);
        assertEquals("DaltaVo is down for maintenance. Please try again soon.", message(dialog("Down For Maintenance")));

        // A current build of 51 brings the optional update dialog, and its positive button starts
        // an ACTION_VIEW intent.
        rule.server.store().currentBuild = 51;
        pull(main);
        dialog("Update Available").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());

        // A minimum build of 51 makes the update required, and that dialog cannot be cancelled.
        rule.server.store().minimumBuild = 51;
        pull(main);
        assertFalse(shadowOf(dialog("Update Needed")).isCancelable());
    }

    @Test
    public void anUnreachableServerOnRefreshShowsTheConnectionDialogs()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        // With the server stopped, every refresh request fails.
        rule.server.stop();
        pull(main);

        // The pending wagers' dialog, then the polls' dialog: the requests run in that order.
        String wagers = "Please check your internet connection and try again. If the problem persists, please contact support@wagerhub.example";
        String polls = "Please check your internet connection and try again. If the problem persists, please contact support@wagerapp.example";
        // Gathers the messages of open connection dialogs in show order; endsWith allows earlier
        // dialogs to sit in the list as well.
        waitFor(() -> {
            StringBuilder shown = new StringBuilder();
            for (Dialog d : ShadowDialog.getShownDialogs())
            {
                if (d.isShowing() && d instanceof AlertDialog && "Cannot connect to server".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                {
                    shown.append(message((AlertDialog) d)).append('\n');
                }
            }
            return shown.toString().endsWith(wagers + "\n" + polls + "\n");
        });
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void withNoStoreAppTheUpdateButtonsLeaveHomeRunning()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        // Drains the activities started during login, so the final null check sees only what the
        // update buttons start.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // Starting an activity that nothing on the device handles now throws, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // Both update buttons are pressed with nothing on the device to handle their intents;
        // neither may crash the activity.
        rule.server.store().currentBuild = 51;
        pull(main);
        dialog("Update Available").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        rule.server.store().minimumBuild = 51;
        pull(main);
        dialog("Update Needed").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // Nothing was started, and main is still running.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aRequestAnswered401LogsOutToTheLoginScreen()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        // Takes the service started on open off the queue.
        shadowOf(main).getNextStartedService();

        // Ending all sessions makes the server answer the next requests with 401.
        rule.server.endSessions();
        pull(main);

        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TOP is set on the login intent, so activities above it in the task are cleared.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Logging out also wipes the stored session, including the username.
        assertFalse(new SessionStore().isLoggedIn());
        assertNull(new SessionStore().getSessionInfo().get("username"));
    }
}
