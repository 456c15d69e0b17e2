/*
 * Exercises the leaderboards section of the main activity: opening it, filling the four spinners
 * from the server, and the results dialog that the View button opens. open logs in, switches to
 * section 3, then waits for the options card and the first load. pick and the pull tests reuse
 * loaded, so every check runs after the refresh spinner stops. rows flattens the dialog's
 * RecyclerView into "rank username | label | detail" strings, and networth rebuilds the expected
 * value from the server as bankroll plus at-risk. Dialogs are found by title, which joins board,
 * range, league and bet type with arrows.
 */
package us.daltavo.daltavo.activity.main.fragment.leaderboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.daltavo.daltavo.ServerRule.dialog;
import static us.daltavo.daltavo.ServerRule.message;
import static us.daltavo.daltavo.ServerRule.openMain;
import static us.daltavo.daltavo.ServerRule.openSection;
import static us.daltavo.daltavo.ServerRule.settle;
import static us.daltavo.daltavo.ServerRule.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.prefs.SessionStore;
import us.daltavo.daltavo.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardsFragmentTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Set by open and read by every helper, so open must run first in each test.
     */
    private MainActivity main;

    private MainActivity open(String username, String password)
    {
        main = openMain(username, password);
        openSection(main, 3);
        waitFor(() -> main.findViewById(R.id.cvLeaderboardOptions).isShown());
        loaded();
        return main;
    }

    /** Waits for the requests started so far to show their results. */
    private void loaded()
    {
        // settle comes first so queued work starts; waiting for refreshing to be false before that
        // could pass before the refresh had even begun.
        settle();
        waitFor(() -> !((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    private void pick(int spinner, int position)
    {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        // Changing a selection starts a reload, so loaded waits for it to finish.
        loaded();
    }

    private static List<String> items(Spinner spinner)
    {
        List<String> out = new ArrayList<>();
        // Items are turned into text through String.valueOf, so the list shows what each adapter
        // item prints as.
        for (int i = 0; i < spinner.getCount(); i++) out.add(String.valueOf(spinner.getItemAtPosition(i)));
        return out;
    }

    /** Taps View and waits for the results dialog with this title. */
    private AlertDialog view(String title)
    {
        // Tapping View fetches the board; dialog then waits for the result titled with the current
        // selections.
        main.findViewById(R.id.btnViewLeaderboard).performClick();
        return dialog(title);
    }

    private static RecyclerView list(AlertDialog dialog)
    {
        return (RecyclerView) dialog.findViewById(R.id.rvLeaderboards);
    }

    private static TextView cell(RecyclerView list, int row, int id)
    {
        // Reads attached child views only, so rows reflects what the RecyclerView has laid out,
        // not its adapter's count.
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    /** Each row as "rank username | detail label | detail". */
    private static List<String> rows(AlertDialog dialog)
    {
        RecyclerView list = list(dialog);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            out.add(cell(list, i, R.id.lblRank).getText() + " " + cell(list, i, R.id.lblUsername).getText()
                    + " | " + cell(list, i, R.id.lblDetailLabel).getText() + " | " + cell(list, i, R.id.lblDetail).getText());
        }
        return out;
    }

    private static void close(AlertDialog dialog)
    {
        // The positive button closes the dialog; settle lets that finish before the next pick.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private String networth(String username)
    {
        // Networth is bankroll plus amount at risk, formatted the same way as the app's labels.
        return Utils.formatCurrency(rule.server.user(username).bankroll + rule.server.atRisk(username));
    }

    @Test
    public void openingFillsTheOptionsWithTheServersLeagues()
    {
        open("DemoPlayer", "demopass123");

        assertEquals("Leaderboards", String.valueOf(main.getActionBar().getTitle()));
        assertTrue(main.findViewById(R.id.cvLeaderboardOptions).isShown());
        assertEquals(Arrays.asList("Current Networth", "Win Rate", "Profit", "Wagers Placed", "Highest Single Payout"),
                items((Spinner) main.findViewById(R.id.spnBoard)));
        assertEquals(Arrays.asList("1 Month", "3 Months", "6 Months", "YTD", "Year 2016", "Year 2017", "All Time"),
                items((Spinner) main.findViewById(R.id.spnRange)));
        assertEquals(Arrays.asList("All", "Moneyline", "Spread", "Total"), items((Spinner) main.findViewById(R.id.spnBetType)));
        assertEquals(Arrays.asList("All", "NFL", "NBA", "MLB", "MMA"), items((Spinner) main.findViewById(R.id.spnLeague)));
        // Current Networth, the first board, has no league or bet type
        assertFalse(main.findViewById(R.id.spnLeague).isShown());
        assertFalse(main.findViewById(R.id.spnBetType).isShown());
    }

    @Test
    public void viewShowsTheBoardRankedWithTheLeaderAndTheUserMarked()
    {
        open("RivalPlayer", "rivalpass123");

        // Seen as RivalPlayer: the leader's row carries the marker prefix and its own name color,
        // the viewer's row a second color, and the rest black.
        AlertDialog dialog = view("Current Networth -> 1 Month");

        assertEquals(Arrays.asList(
                "1 \uD83D\uDCB0 DemoPlayer | Networth | " + networth("DemoPlayer"),
                "2 RivalPlayer | Networth | " + networth("RivalPlayer"),
                "3 LongShot7 | Networth | " + networth("LongShot7")), rows(dialog));
        RecyclerView list = list(dialog);
        assertEquals(Color.parseColor("#E1B900"), cell(list, 0, R.id.lblUsername).getCurrentTextColor());
        assertEquals(Color.parseColor("#0091EA"), cell(list, 1, R.id.lblUsername).getCurrentTextColor());
        assertEquals(Color.BLACK, cell(list, 2, R.id.lblUsername).getCurrentTextColor());
    }

    @Test
    public void changingASpinnerReloadsTheBoardAndShowsItsOptions()
    {
        open("DemoPlayer", "demopass123");
        View viewButton = main.findViewById(R.id.btnViewLeaderboard);

        pick(R.id.spnBoard, 1);
        assertTrue(main.findViewById(R.id.spnLeague).isShown());
        assertTrue(main.findViewById(R.id.spnBetType).isShown());
        // Once league and bet type are shown, the View button moves below the bet-type spinner.
        assertTrue(viewButton.getTop() >= main.findViewById(R.id.spnBetType).getBottom());
        AlertDialog dialog = view("Win Rate -> 1 Month -> All -> All");
        // won / (won + lost) over the settled wagers: 2 of 3, 2 of 3, 1 of 2; ties share a rank
        assertEquals(Arrays.asList(
                "1 \uD83D\uDCB0 DemoPlayer | Win Rate | 66.67%",
                "1 \uD83D\uDCB0 RivalPlayer | Win Rate | 66.67%",
                "3 LongShot7 | Win Rate | 50.00%"), rows(dialog));
        close(dialog);

        // Position 2 of the league spinner is NBA.
        pick(R.id.spnLeague, 2);
        // DemoPlayer's one NBA wager was a push, so only RivalPlayer has an NBA win rate
        assertEquals(Arrays.asList("1 \uD83D\uDCB0 RivalPlayer | Win Rate | 100.00%"),
                rows(view("Win Rate -> 1 Month -> NBA -> All")));
        close(dialog("Win Rate -> 1 Month -> NBA -> All"));

        // Going back to Current Networth hides both extra spinners, and the button sits right
        // under the range spinner.
        pick(R.id.spnBoard, 0);
        assertFalse(main.findViewById(R.id.spnLeague).isShown());
        assertFalse(main.findViewById(R.id.spnBetType).isShown());
        assertEquals(main.findViewById(R.id.spnRange).getBottom(), viewButton.getTop());
        assertEquals(3, rows(view("Current Networth -> 1 Month")).size());
    }

    @Test
    public void aRangeCountsOnlyTheWagersPlacedInIt()
    {
        // The MLB wagers now date from 60 days (RivalPlayer) and 200 days (LongShot7) ago
        synchronized (rule.server.store())
        {
            // The L on 60 and 200 makes the product long: 200 × 24 × 3600 × 1000 = 17,280,000,000
            // would overflow an int.
            int rival = rule.server.user("RivalPlayer").id;
            for (Store.Wager w : rule.server.store().wagers)
            {
                if (w.contest.leagueId == 3) w.placedAt = Store.now() - (w.userId == rival ? 60L : 200L) * 24 * 3600 * 1000;
            }
        }
        open("DemoPlayer", "demopass123");
        pick(R.id.spnBoard, 3);

        // Within one month only the unmoved wagers count: 4, 2 and 1.
        assertEquals(Arrays.asList("1 \uD83D\uDCB0 DemoPlayer | Wagers Placed | 4", "2 RivalPlayer | Wagers Placed | 2",
                "3 LongShot7 | Wagers Placed | 1"), rows(view("Wagers Placed -> 1 Month -> All -> All")));
        close(dialog("Wagers Placed -> 1 Month -> All -> All"));

        // Three Months (position 1) takes in RivalPlayer's 60-day-old wager, giving 3.
        pick(R.id.spnRange, 1);
        assertEquals(Arrays.asList("1 \uD83D\uDCB0 DemoPlayer | Wagers Placed | 4", "2 RivalPlayer | Wagers Placed | 3",
                "3 LongShot7 | Wagers Placed | 1"), rows(view("Wagers Placed -> 3 Months -> All -> All")));
        close(dialog("Wagers Placed -> 3 Months -> All -> All"));

        // All Time (position 6) also takes in LongShot7's 200-day-old wager, giving 2; Year 2016
        // (position 4) holds no wagers at all.
        pick(R.id.spnRange, 6);
        assertEquals("3 LongShot7 | Wagers Placed | 2", rows(view("Wagers Placed -> All Time -> All -> All")).get(2));
        close(dialog("Wagers Placed -> All Time -> All -> All"));

        pick(R.id.spnRange, 4);
        assertEquals(0, rows(view("Wagers Placed -> Year 2016 -> All -> All")).size());
    }

    @Test
    public void scrollingTheResultsLoadsTheNextHundred()
    {
        synchronized (rule.server.store())
        {
            // Adds 120 users named Player001 to Player120, each with its own email and password.
            for (int i = 1; i <= 120; i++) rule.server.store().addUser(String.format("Player%03d", i),
                    "p" + i + "@daltavo.example", "password" + i, Store.now());
        }
        open("DemoPlayer", "demopass123");
        AlertDialog dialog = view("Current Networth -> 1 Month");
        RecyclerView list = list(dialog);
        // The first page holds 100 rows out of 123 users.
        assertEquals(100, list.getChildCount());

        // Scrolling to the last loaded row fetches the next page: 3 + 120 = 123 rows.
        list.scrollToPosition(99);

        waitFor(() -> list.getChildCount() == 123);
        List<String> rows = rows(dialog);
        // Putting the rows in a set shows that no row came back twice across the two pages.
        assertEquals(123, new HashSet<>(rows).size());
        // The new users all hold $10,000.00 and share rank 4 after the three seeded players.
        assertEquals("4 Player120 | Networth | $10,000.00", rows.get(122));
    }

    @Test
    public void pullingReloadsTheLeaguesAndTheBoard()
    {
        open("DemoPlayer", "demopass123");
        synchronized (rule.server.store())
        {
            // A fifth league, which the pull should add to the league spinner.
            Store.League nhl = new Store.League();
            nhl.id = 4;
            nhl.shortName = "NHL";
            nhl.longName = "National Hockey League";
            rule.server.store().leagues.add(nhl);
            // A 5000 credit moves LongShot7 to the top of the networth board.
            rule.server.store().change(rule.server.user("LongShot7"), 5000, "Test", "Test credit", null, Store.now());
        }

        ((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).performRefresh();
        loaded();

        assertEquals(Arrays.asList("All", "NFL", "NBA", "MLB", "MMA", "NHL"), items((Spinner) main.findViewById(R.id.spnLeague)));
        List<String> rows = rows(view("Current Networth -> 1 Month"));
        assertEquals(3, rows.size());
        assertEquals("1 \uD83D\uDCB0 LongShot7 | Networth | " + networth("LongShot7"), rows.get(0));
    }

    @Test
    public void aServerFailureShowsCannotConnect()
    {
        open("DemoPlayer", "demopass123");
        synchronized (rule.server.store())
        {
            rule.server.store().users.add(null); // the stand-in now answers 500 for boards
        }

        ((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).performRefresh();

        // A failed board request shows the same connection dialog as an unreachable server.
        assertTrue(message(dialog("Cannot connect to server")).startsWith("Please check your internet connection"));
    }

    @Test
    public void aPullWithTheServerOutOfReachShowsCannotConnectForEachRequest()
    {
        open("DemoPlayer", "demopass123");
        rule.server.stop();

        ServerRule.pull(main);

        // one dialog for each request: the leagues and the board
        for (int i = 0; i < 2; i++) ServerRule.press(dialog("Cannot connect to server"), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void anEndedSessionSignsOut()
    {
        open("DemoPlayer", "demopass123");
        rule.server.endSessions();

        ((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).performRefresh();

        // An ended session closes main and opens the login screen with the session cleared.
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SessionStore().isLoggedIn());
    }
}
