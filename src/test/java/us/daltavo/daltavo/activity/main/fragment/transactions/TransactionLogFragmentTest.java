/*
 * Checks the transaction log screen against the data in the rule's server. Each test logs
 * DemoPlayer in through open(), which shows section 5 and waits for rows. The tests then compare
 * the rows with serverTransactions(), DemoPlayer's store rows sorted the same way. Tests that
 * change the store do so under the store's lock before the app asks for data. pull() refreshes the
 * list and waits until the spinner stops, so the assertions that follow see the finished response.
 */
package us.daltavo.daltavo.activity.main.fragment.transactions;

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

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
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

@RunWith(RobolectricTestRunner.class)
public class TransactionLogFragmentTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Set only by open(), so list(), text() and pull() work only after a test has called open().
     */
    private MainActivity main;

    /**
     * Section 5 is the transactions screen, as the title check below confirms. It returns only
     * once at least one row is laid out, so callers can read child views at once.
     */
    private RecyclerView open()
    {
        main = openMain("DemoPlayer", "demopass123");
        openSection(main, 5);
        RecyclerView list = list();
        waitFor(() -> list.isShown() && list.getChildCount() > 0);
        return list;
    }

    /**
     * Looked up on every call rather than cached, so after openSection it finds whichever list is
     * shown at that moment.
     */
    private RecyclerView list()
    {
        return (RecyclerView) main.findViewById(R.id.rvTransactions);
    }

    /**
     * row is a child index, not an adapter position. It matches the list position only while every
     * item is attached, which the child-count checks in these tests rely on.
     */
    private static String text(RecyclerView list, int row, int id)
    {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The server's transactions of DemoPlayer, newest first. */
    private List<Store.Transaction> serverTransactions()
    {
        List<Store.Transaction> out = new ArrayList<>();
        // The server writes the same store, so the read holds its lock, as the tests that change
        // the store do.
        synchronized (rule.server.store())
        {
            for (Store.Transaction t : rule.server.store().transactions) if (t.userId == rule.server.user("DemoPlayer").id) out.add(t);
        }
        // Sorts by time and then id, and reverses the whole order, so the newest comes first. Rows
        // with equal times come out with the higher id first: ids 3 and 4 at the same time give 4,
        // then 3.
        out.sort(Comparator.comparingLong((Store.Transaction t) -> t.occurredAt).thenComparingInt(t -> t.id).reversed());
        return out;
    }

    /**
     * Waiting for the spinner to stop makes sure the refresh request has finished before any
     * assertion reads the list.
     */
    private void pull()
    {
        ServerRule.pull(main);
        waitFor(() -> !((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void openingListsTheAccountsTransactionsNewestFirst()
    {
        RecyclerView list = open();

        assertEquals("Transactions", String.valueOf(main.getActionBar().getTitle()));
        List<Store.Transaction> expected = serverTransactions();
        // Equal counts also show that the first page holds every DemoPlayer transaction at this
        // size.
        assertEquals(expected.size(), list.getChildCount());
        for (int i = 0; i < expected.size(); i++)
        {
            assertEquals(expected.get(i).purpose, text(list, i, R.id.lblTransactionPurpose));
            assertEquals(expected.get(i).description, text(list, i, R.id.lblTransactionDetails));
        }
        // The newest: the pending wager's stake, a debit in red
        Store.Transaction wager = expected.get(0);
        assertEquals("Wager Placed", text(list, 0, R.id.lblTransactionPurpose));
        // The expected label uses the JVM's default locale and time zone, and occurredAt is cut to
        // whole seconds before formatting.
        assertEquals(new SimpleDateFormat("M/d/yy 'at' h:mm a z").format(wager.occurredAt / 1000 * 1000),
                text(list, 0, R.id.lblTransactionOccurredAt));
        assertEquals("-$25.00", text(list, 0, R.id.lblTransactionAmount));
        assertEquals(main.getColor(R.color.fb_red), ((TextView) list.getChildAt(0).findViewById(R.id.lblTransactionAmount)).getCurrentTextColor());
        // %,.2f groups thousands and keeps two decimals, so 1234.5 gives $1,234.50. newBalance is
        // the balance after this transaction.
        assertEquals(String.format("$%,.2f", wager.newBalance), text(list, 0, R.id.lblEndingBalance));
        // Before it, a settled wager's payout, a credit in green
        assertEquals("+$105.00", text(list, 1, R.id.lblTransactionAmount));
        assertEquals(main.getColor(R.color.fb_green), ((TextView) list.getChildAt(1).findViewById(R.id.lblTransactionAmount)).getCurrentTextColor());
    }

    @Test
    public void aCollectedAddOnIsListedWhenTransactionsOpenAgain()
    {
        RecyclerView list = open();
        // Counted before the collect, so the reopened list must be exactly one row longer.
        int before = list.getChildCount();
        openSection(main, 0);
        // The click below only counts if the button is shown and enabled, so the test waits for
        // both.
        waitFor(() -> main.findViewById(R.id.btnCollectWeeklyBonus).isShown() && main.findViewById(R.id.btnCollectWeeklyBonus).isEnabled());

        main.findViewById(R.id.btnCollectWeeklyBonus).performClick();
        // The confirmation dialog is titled Daily Bonus, and its positive button completes the
        // collect.
        dialog("Daily Bonus").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        openSection(main, 5);

        RecyclerView reopened = list();
        waitFor(() -> reopened.getChildCount() == before + 1);
        assertEquals("Daily Bankroll Add-on", text(reopened, 0, R.id.lblTransactionPurpose));
        assertEquals("+$1,000.00", text(reopened, 0, R.id.lblTransactionAmount));
        // The new top row's ending balance must equal the server's bankroll after the add-on.
        assertEquals(String.format("$%,.2f", rule.server.user("DemoPlayer").bankroll), text(reopened, 0, R.id.lblEndingBalance));
    }

    @Test
    public void pullingShowsAWagerPlacedMeanwhile()
    {
        RecyclerView list = open();
        int before = list.getChildCount();
        // The wager goes into the store directly, not through the app, so only a refresh can bring
        // it onto the screen.
        synchronized (rule.server.store())
        {
            Store.Contest contest = rule.server.store().contest(102);
            // A stake of 40 on the home moneyline of contest 102, dated now, so it becomes the
            // newest row.
            rule.server.store().place(rule.server.user("DemoPlayer"), contest, Store.findLine(contest, "MONEYLINE", "HOME"), 40, Store.now());
        }

        pull();

        // The same RecyclerView object is kept across the pull, and the test waits until it is
        // visible before counting.
        waitFor(list::isShown);
        assertEquals(before + 1, list.getChildCount());
        assertEquals("Straight Wager: Harbor Sharks (+120)", text(list, 0, R.id.lblTransactionDetails));
        assertEquals("-$40.00", text(list, 0, R.id.lblTransactionAmount));
        assertEquals(String.format("$%,.2f", rule.server.user("DemoPlayer").bankroll), text(list, 0, R.id.lblEndingBalance));
    }

    @Test
    public void scrollingLoadsTheNextPageAndPullingStartsAgain()
    {
        synchronized (rule.server.store())
        {
            // 150 credits of 1, dated 1 to 150 seconds after now, so Credit 150 is the newest and
            // all of them are newer than the account's other rows.
            for (int i = 1; i <= 150; i++) rule.server.store().change(rule.server.user("DemoPlayer"), 1, "Test Credit",
                    "Credit " + i, null, Store.now() + i * 1000L);
        }
        RecyclerView list = open();
        // The first page stops at 100 rows: Credit 150 down to Credit 51.
        assertEquals(100, list.getChildCount());
        assertEquals("Credit 150", text(list, 0, R.id.lblTransactionDetails));

        // Scrolling to the last loaded row is what asks for the next page.
        list.scrollToPosition(99);

        // 160 = 150 credits + 10 older rows. The second page adds Credit 50 down to Credit 1, then
        // the account's other rows, ending with the Registration Bonus.
        waitFor(() -> list.getChildCount() == 160);
        assertEquals("Credit 50", text(list, 100, R.id.lblTransactionDetails));
        assertEquals("Registration Bonus", text(list, 159, R.id.lblTransactionPurpose));

        pull();

        // A pull throws away the loaded pages and starts again from the first page of 100.
        assertEquals(100, list.getChildCount());
        assertEquals("Credit 150", text(list, 0, R.id.lblTransactionDetails));
    }

    @Test
    public void aServerFailureShowsCannotConnect()
    {
        open();
        synchronized (rule.server.store())
        {
            rule.server.store().transactions.add(null); // the stand-in now answers 500
        }

        pull();

        // A server error and an unreachable server (next test) both end in this same dialog.
        assertTrue(message(dialog("Cannot connect to server")).startsWith("Please check your internet connection"));
    }

    @Test
    public void aPullWithTheServerOutOfReachShowsCannotConnect()
    {
        open();
        // Stops the server so the refresh cannot connect at all, unlike the error response in the
        // previous test.
        rule.server.stop();

        pull();

        assertTrue(message(dialog("Cannot connect to server")).startsWith("Please check your internet connection"));
    }

    @Test
    public void anEndedSessionSignsOut()
    {
        open();
        // Ends the server sessions, so the refresh below is made with a login the server no longer
        // accepts.
        rule.server.endSessions();

        ((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).performRefresh();

        // The app answers by finishing, starting LoginActivity and clearing the saved login.
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new SessionStore().isLoggedIn());
    }
}
