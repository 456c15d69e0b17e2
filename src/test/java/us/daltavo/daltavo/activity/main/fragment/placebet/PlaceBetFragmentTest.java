/*
 * Exercises the Place Bet section from end to end against the test server: the account card, the
 * league spinner, contest cards in both card layouts, placing and refused wagers, pull-to-refresh,
 * the tutorial and connection errors. The helpers find views by walking the view tree depth first
 * and read what a user would see as text joined by newlines, so the assertions compare screen text
 * and not internal state. The field main is shared by the helpers. It is set by openMain, either
 * inside openPlaceBet or earlier by a test that changes server data before the section loads.
 * Server values are read and changed through rule.server, and changes are made while holding the
 * store's monitor.
 */
package us.daltavo.daltavo.activity.main.fragment.placebet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static us.daltavo.daltavo.ServerRule.dialog;
import static us.daltavo.daltavo.ServerRule.message;
import static us.daltavo.daltavo.ServerRule.openMain;
import static us.daltavo.daltavo.ServerRule.openSection;
import static us.daltavo.daltavo.ServerRule.press;
import static us.daltavo.daltavo.ServerRule.settle;
import static us.daltavo.daltavo.ServerRule.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.Predicate;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Store;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.main.fragment.contest.wager.ContestWagerCard;
import us.daltavo.daltavo.activity.main.fragment.contest.wager.WagerCard;
import us.daltavo.daltavo.model.Contest;

/** The Place Bet section as DemoPlayer sees it: NFL has contests 101, 102 and 103, in that order. */
@RunWith(RobolectricTestRunner.class)
public class PlaceBetFragmentTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    private MainActivity main;

    /** Signs in as DemoPlayer and opens Place Bet from the drawer, once its cards are in. */
    private void openPlaceBet(int cards)
    {
        // Keeps main when a test has already signed in, so server changes made between openMain
        // and this call are seen by the section's first load.
        if (main == null) main = openMain("DemoPlayer", "demopass123");
        openSection(main, 1);
        // The section counts as ready only when exactly the expected number of cards exists and
        // the last one is shown, so a list that is still being built does not pass the wait.
        waitFor(() -> cards().getChildCount() == cards && cards().getChildAt(cards - 1).isShown());
        settle();
    }

    private LinearLayout cards()
    {
        return (LinearLayout) main.findViewById(R.id.linlayContestCards);
    }

    private ViewGroup card(int i)
    {
        return (ViewGroup) cards().getChildAt(i);
    }

    private String account()
    {
        return ((TextView) main.findViewById(R.id.lblBankrollPlaceBet)).getText().toString();
    }

    private Spinner leagues()
    {
        return (Spinner) main.findViewById(R.id.spinner);
    }

    private CheckBox defaultLeague()
    {
        return (CheckBox) main.findViewById(R.id.chkDefaultLeague);
    }

    private static String settings(String key)
    {
        // Returns null when the key has never been written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("FunBetV2UserSettings", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /** The texts a person can see under the view, one a line. */
    private static String shownTexts(View view)
    {
        StringBuilder out = new StringBuilder();
        // Buttons, radio buttons and edit fields are subclasses of TextView, so their texts are
        // included too; hidden views are skipped, and an empty text still adds a blank line.
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
        {
            // Children are visited in index order, so within each group the lines follow the
            // layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static View find(View view, Predicate<View> wanted)
    {
        // Searches depth first in pre-order: the root itself is tested first, and the first match
        // in child order wins; returns null when nothing matches.
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends TextView> T withText(View root, Class<T> type, String text)
    {
        // The text must match as a whole. Class.cast passes null through, so when no view matches,
        // the failure shows up as a NullPointerException at the caller's click.
        return type.cast(find(root, v -> type.isInstance(v) && ((TextView) v).getText().toString().equals(text)));
    }

    private static EditText riskField(View card)
    {
        // Takes the first EditText in the card, which these tests use as the risk amount field.
        return (EditText) find(card, v -> v instanceof EditText);
    }

    /** Types digits one at a time, as on the keyboard. */
    private static void type(EditText field, String digits)
    {
        // Each append is a separate edit, so a formatter listening on the field runs after every
        // character; in these tests typing 1000 ends as $10.00, so the digits are read as cents.
        for (char digit : digits.toCharArray()) field.append(String.valueOf(digit));
    }

    /** Opens a WagerCard's panel with its arrow and picks a line. */
    private static void pickLine(View card, String line)
    {
        // The first shown ImageButton in the card is taken as the arrow, and the line's radio
        // button is then found by its exact label.
        find(card, v -> v instanceof ImageButton && v.isShown()).performClick();
        withText(card, RadioButton.class, line).performClick();
    }

    private void placeOnCard(int i, String line, String digits)
    {
        pickLine(card(i), line);
        type(riskField(card(i)), digits);
        withText(card(i), Button.class, "PLACE BET").performClick();
        // Confirms the wager but leaves the dialog that follows to the caller, so the same helper
        // serves wagers that are accepted and wagers that are refused.
        press(dialog("Confirm Wager"), DialogInterface.BUTTON_POSITIVE);
    }

    /** The colour the account card shows the start of this part in. */
    private int colourOf(String part)
    {
        Spanned text = (Spanned) ((TextView) main.findViewById(R.id.lblBankrollPlaceBet)).getText();
        // Only the first character of part is checked. Of the colour spans covering it, the last
        // one returned is used; if there are none, index -1 throws.
        int at = text.toString().indexOf(part);
        ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void theAccountCardShowsTheBankrollAndTheBetsLeftToday()
    {
        openPlaceBet(3);

        assertEquals("Place Bet", ((android.widget.Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        // The bankroll of 10930 is shown with grouping as $10,930.00, with 23 of 25 bets left
        // today; the server values are checked as well, so the card matches the stored account.
        assertEquals("Bankroll: $10,930.00\nBets Remaining Today: 23/25", account());
        assertEquals(10930.00, rule.server.user("DemoPlayer").bankroll, 0.001);
        assertEquals(23, rule.server.remainingBets("DemoPlayer"));
        assertTrue(main.findViewById(R.id.cvPlaceBetAccountInfo).isShown());
        assertTrue(main.findViewById(R.id.imgBg).isShown());
    }

    @Test
    public void theLeagueSpinnerHoldsTheLeaguesAndTheBoxSavesANewDefault()
    {
        openPlaceBet(3);
        assertEquals(4, leagues().getCount());
        assertEquals("NFL NBA MLB MMA", leagues().getItemAtPosition(0) + " " + leagues().getItemAtPosition(1) + " "
                + leagues().getItemAtPosition(2) + " " + leagues().getItemAtPosition(3));
        assertEquals("NFL", leagues().getSelectedItem());
        assertTrue(defaultLeague().isChecked());

        // Position 1 is NBA, and the appearance of Metro Comets shows the NBA cards have loaded;
        // the box is unchecked because NBA is not the saved default NFL.
        leagues().setSelection(1);
        waitFor(() -> shownTexts(cards()).contains("Metro Comets"));
        assertFalse(defaultLeague().isChecked());
        defaultLeague().performClick();
        // Clicking the box saves the league on the server and, locally, under DEFAULT_LEAGUE.
        waitFor(() -> "NBA".equals(rule.server.user("DemoPlayer").defaultLeague));
        assertEquals("NBA", settings("DEFAULT_LEAGUE"));

        openSection(main, 0);
        // Leaving the section and coming back loads NBA with its two cards, which shows the saved
        // default drives the first load.
        openPlaceBet(2);
        assertEquals("NBA", leagues().getSelectedItem());
        assertTrue(defaultLeague().isChecked());
        assertTrue(shownTexts(card(0)).contains("Bayview Waves"));
    }

    @Test
    public void contestCardsShowTheUpcomingContestsWithTheWagersOnThem()
    {
        openPlaceBet(3);
        settle();

        assertEquals(3, cards().getChildCount());
        assertTrue(card(0) instanceof WagerCard);
        String first = shownTexts(card(0));
        // (?s) lets . match across newlines, and 2\d accepts any minute count in the twenties, so
        // time passing during the run does not break the match. Risking $25 at -110 wins 25 × 100
        // / 110 = 22.727, shown as $22.73.
        assertTrue(first, first.matches("(?s).*\nStarts in: 1 hour 2\\d minutes \n@\nLakeside Lions\nRiverton Rams\n"
                + "\uD83D\uDD58 Riverton Rams \\+3\\.5 \\(-110\\)\nRisking \\$25\\.00 to win \\$22\\.73\n"));
        assertTrue(shownTexts(card(1)).contains("Harbor Sharks\nCapital Eagles\n"));
        assertTrue(shownTexts(card(2)).contains("Summit Miners\nPrairie Bison\n"));
    }

    @Test
    public void aContestWhoseUserWagersIsNullStillGetsACard() throws Exception
    {
        // Builds contest 101's JSON the way the server store does, then sets user_wagers to JSON
        // null to check that parsing gives an empty wager list instead of failing.
        JSONObject json = rule.server.store().contestJson(rule.server.contest(101), null);
        json.put("user_wagers", JSONObject.NULL);

        Contest contest = Contest.fromJson(json);

        assertEquals(101, contest.getContestId());
        assertTrue(contest.getWagers().isEmpty());
    }

    @Test
    public void switchingToClassicSavesTheLayoutAndRebuildsTheCards()
    {
        openPlaceBet(3);

        main.findViewById(R.id.rdbClassicView).performClick();
        // The switch rebuilds all three cards as ContestWagerCard; waiting for the last card to be
        // shown avoids reading a list that is only partly built.
        waitFor(() -> cards().getChildCount() == 3 && card(2) instanceof ContestWagerCard && card(2).isShown());

        // The header, up to the first line ending in UTC, holds the start time and is cut off, so
        // the expected text does not depend on the clock.
        assertEquals("Riverton Rams\nWin\n(+130)\n+3.5\n(-110)\nOV 47.5\n(-110)\n"
                + "Lakeside Lions\nWin\n(-150)\n-3.5\n(-110)\nUN 47.5\n(-110)\n"
                + "\uD83D\uDD58 Riverton Rams +3.5 (-110)\nRisking $25.00 to win $22.73\n",
                shownTexts(card(0)).replaceFirst("(?s)^.*?UTC\n", ""));
        // A contest with no total shows N/A in the over/under slot on both sides.
        assertTrue(shownTexts(card(2)).endsWith("Prairie Bison\nWin\n(+170)\n+5.5\n(-110)\nN/A\n"
                + "Summit Miners\nWin\n(-200)\n-5.5\n(-110)\nN/A\n"));
        // The layout is saved locally under DEFAULT_LAYOUT_TYPE at once and reaches the server
        // later, which is why that check waits.
        assertEquals("Classic", settings("DEFAULT_LAYOUT_TYPE"));
        waitFor(() -> "Classic".equals(rule.server.user("DemoPlayer").layoutType));

        openSection(main, 0);
        openPlaceBet(3);
        assertTrue(((RadioButton) main.findViewById(R.id.rdbClassicView)).isChecked());
        assertTrue(card(0) instanceof ContestWagerCard);
    }

    @Test
    public void aLeagueWithNoUpcomingContestSaysSo()
    {
        openPlaceBet(3);

        leagues().setSelection(2);
        waitFor(() -> cards().getChildCount() == 1 && card(0).isShown());

        assertEquals("There are currently no MLB contests available\n", shownTexts(cards()));
    }

    @Test
    public void aContestCardLeavesWhenItsContestStarts()
    {
        main = openMain("DemoPlayer", "demopass123");
        // Done before the section opens: contest 102 now starts within seconds, as its countdown
        // shows, and it sorts first.
        rule.server.moveContestStart(102, 0.25);
        openPlaceBet(3);
        assertTrue(shownTexts(card(0)).contains("Harbor Sharks"));
        assertTrue(shownTexts(card(0)).contains(" seconds"));

        // Once the start passes, the card is removed without a reload, leaving 101 and 103 in
        // their order.
        waitFor(() -> cards().getChildCount() == 2);

        assertTrue(shownTexts(card(0)).contains("Lakeside Lions"));
        assertTrue(shownTexts(card(1)).contains("Summit Miners"));
    }

    @Test
    public void aClassicCardLeavesWhenItsContestStarts()
    {
        openPlaceBet(3);
        main.findViewById(R.id.rdbClassicView).performClick();
        // Leaving and reopening after the start moves checks that the rebuild uses the Classic
        // layout saved by the radio click, and that Classic cards also leave when their contest
        // starts.
        openSection(main, 0);
        rule.server.moveContestStart(102, 0.25);
        openPlaceBet(3);
        assertTrue(card(0) instanceof ContestWagerCard);
        assertTrue(shownTexts(card(0)).contains("Harbor Sharks"));

        waitFor(() -> cards().getChildCount() == 2);

        assertTrue(shownTexts(card(0)).contains("Lakeside Lions"));
        assertTrue(shownTexts(card(1)).contains("Summit Miners"));
    }

    @Test
    public void aWagerPlacedOnAContestCardShowsOnTheCardTheAccountAndHome()
    {
        openPlaceBet(3);
        pickLine(card(1), "Harbor Sharks +2.5 (-105)");
        // 1000 typed as cents gives $10.00; at -105 the win is 10 × 100 / 105 = 9.5238, shown as
        // $9.52.
        type(riskField(card(1)), "1000");
        assertEquals("$10.00", riskField(card(1)).getText().toString());
        assertTrue(shownTexts(card(1)).contains("To win \n$9.52 ($10.00 @ -105 odds)\nLine pick \nHarbor Sharks +2.5 \n"));

        withText(card(1), Button.class, "PLACE BET").performClick();
        AlertDialog confirm = dialog("Confirm Wager");
        assertEquals("Are you sure you want to risk $10.00 on Harbor Sharks +2.5?", message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog placed = dialog("Wager Placed");
        assertEquals("You are risking $10.00 to win $9.52 on Harbor Sharks +2.5 (-105).", message(placed));
        press(placed, DialogInterface.BUTTON_POSITIVE);

        // The bankroll drops by the risk, 10930 − 10 = 10920, and one daily bet is used, 23 → 22;
        // the cards are rebuilt, so the wait also requires all three to be shown again.
        waitFor(() -> account().equals("Bankroll: $10,920.00\nBets Remaining Today: 22/25"));
        waitFor(() -> cards().getChildCount() == 3 && card(2).isShown());
        assertTrue(shownTexts(card(1)).contains("\uD83D\uDD58 Harbor Sharks +2.5 (-105)\nRisking $10.00 to win $9.52\n"));
        Store.Wager wager = rule.server.wagers("DemoPlayer").get(rule.server.wagers("DemoPlayer").size() - 1);
        assertEquals(102, wager.contest.id);
        // Harbor Sharks +2.5 is stored as a SPREAD line on the HOME side of contest 102, with 10.0
        // at risk.
        assertEquals("SPREAD HOME 10.0", wager.line.type + " " + wager.line.subject + " " + wager.risking);

        openSection(main, 0);
        // The wager also appears in Home's list of pending bets.
        waitFor(() -> shownTexts(main.findViewById(R.id.linlayPendingBets)).contains("Harbor Sharks +2.5 (-105)"));
        assertTrue(shownTexts(main.findViewById(R.id.linlayPendingBets)).contains("Risking $10.00\nTo Win $9.52"));
    }

    @Test
    public void aWagerPlacedOnAClassicCardShowsOnTheCard()
    {
        openPlaceBet(3);
        main.findViewById(R.id.rdbClassicView).performClick();
        waitFor(() -> cards().getChildCount() == 3 && card(2) instanceof ContestWagerCard && card(2).isShown());

        withText(card(1), RadioButton.class, "Win\n(+120)").performClick();
        // 2500 gives $25.00; at +120 the win is 25 × 120 / 100 = 30.00, and the bankroll falls to
        // 10930 − 25 = 10905.
        type(riskField(card(1)), "2500");
        assertTrue(shownTexts(card(1)).contains("To win \n$30.00 ($25.00 @ +120 odds)\nLine pick \nHarbor Sharks \n"));
        withText(card(1), Button.class, "PLACE BET").performClick();
        AlertDialog confirm = dialog("Confirm Wager");
        assertEquals("Are you sure you want to risk $25.00 on Harbor Sharks?", message(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        press(dialog("Wager Placed"), DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> account().equals("Bankroll: $10,905.00\nBets Remaining Today: 22/25"));
        waitFor(() -> cards().getChildCount() == 3 && card(2).isShown());
        assertTrue(shownTexts(card(1)).contains("\uD83D\uDD58 Harbor Sharks (+120)\nRisking $25.00 to win $30.00\n"));
        Store.Wager wager = rule.server.wagers("DemoPlayer").get(rule.server.wagers("DemoPlayer").size() - 1);
        // A Win pick is stored as a MONEYLINE line.
        assertEquals("102 MONEYLINE HOME 25.0", wager.contest.id + " " + wager.line.type + " " + wager.line.subject + " " + wager.risking);
    }

    @Test
    public void aWagerTheServerRefusesShowsItsMessageAndChangesNothing()
    {
        openPlaceBet(3);
        int wagers = rule.server.wagers("DemoPlayer").size();

        // 2000000 typed as cents is $20,000.00, more than the $10,930.00 bankroll, so the server
        // refuses it.
        placeOnCard(0, "Lakeside Lions (-150)", "2000000");

        AlertDialog refused = dialog("Wager Not Placed");
        assertEquals("Your bankroll is too low for this wager.", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        // A refusal leaves the wager count, the stored bankroll and the account card unchanged.
        assertEquals(wagers, rule.server.wagers("DemoPlayer").size());
        assertEquals(10930.00, rule.server.user("DemoPlayer").bankroll, 0.001);
        assertEquals("Bankroll: $10,930.00\nBets Remaining Today: 23/25", account());
    }

    @Test
    public void aStrayMarkInTheRiskFieldLeavesItFormattingOnBothCards()
    {
        openPlaceBet(3);
        pickLine(card(1), "Harbor Sharks +2.5 (-105)");
        // The minus sign is dropped and only the 5 counts, giving $0.05.
        type(riskField(card(1)), "-5");
        assertEquals("$0.05", riskField(card(1)).getText().toString());

        main.findViewById(R.id.rdbClassicView).performClick();
        waitFor(() -> cards().getChildCount() == 3 && card(2) instanceof ContestWagerCard && card(2).isShown());
        withText(card(1), RadioButton.class, "Win\n(+120)").performClick();
        // The extra point is ignored and 25 reads as cents, giving $0.25; at +120 that wins 0.25 ×
        // 1.2 = $0.30.
        type(riskField(card(1)), "..25"); // the point typed twice
        assertEquals("$0.25", riskField(card(1)).getText().toString());
        assertTrue(shownTexts(card(1)).contains("To win \n$0.30 ($0.25 @ +120 odds)\n"));
    }

    @Test
    public void cancelClearsTheRiskAndClosesThePanel()
    {
        openPlaceBet(3);
        pickLine(card(2), "Prairie Bison (+170)");
        type(riskField(card(2)), "5");
        // One digit, $0.05, is enough to enable PLACE BET.
        assertTrue(withText(card(2), Button.class, "PLACE BET").isEnabled());

        withText(card(2), Button.class, "CANCEL").performClick();

        // Cancel empties the field and collapses the panel, which hides the field and both
        // buttons.
        assertEquals("", riskField(card(2)).getText().toString());
        assertFalse(riskField(card(2)).isShown());
        assertFalse(shownTexts(card(2)).contains("PLACE BET"));
    }

    @Test
    public void pullingDownReloadsTheAccountAndTheContests()
    {
        openPlaceBet(3);
        ScrollView scroll = (ScrollView) main.findViewById(R.id.svScroll);
        // Scrolling down first lets the test show that a refresh returns to the top.
        scroll.scrollTo(0, 300);
        synchronized (rule.server.store())
        {
            rule.server.user("DemoPlayer").bankroll = 5000;
        }
        // Moves contest 101's start into the past, so the reload drops its card and leaves two.
        rule.server.moveContestStart(101, -1);

        ((android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).performRefresh();

        waitFor(() -> account().startsWith("Bankroll: $5,000.00\n"));
        waitFor(() -> cards().getChildCount() == 2 && card(1).isShown());
        settle();
        assertEquals(2, cards().getChildCount());
        assertTrue(shownTexts(card(0)).contains("Harbor Sharks"));
        // After the refresh the scroll position is back at 0.
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void gotItHidesTheTutorial()
    {
        openPlaceBet(3);
        assertTrue(main.findViewById(R.id.layoutPlaceBetTut).isShown());

        main.findViewById(R.id.btnGOTIT1).performClick();

        // The tutorial becomes GONE, not just invisible, so it no longer takes up space in the
        // layout.
        waitFor(() -> main.findViewById(R.id.layoutPlaceBetTut).getVisibility() == View.GONE);
    }

    @Test
    public void betsLeftShowRedAtZeroAndUnlimitedAsInfinity()
    {
        main = openMain("DemoPlayer", "demopass123");
        synchronized (rule.server.store())
        {
            // Set before the section opens, so the first load shows zero bets left.
            rule.server.user("DemoPlayer").remainingBets = 0;
        }
        openPlaceBet(3);
        assertEquals("Bankroll: $10,930.00\nBets Remaining Today: 0/25", account());
        // Zero bets left is drawn in red.
        assertEquals(Color.RED, colourOf("0/"));

        synchronized (rule.server.store())
        {
            rule.server.user("DemoPlayer").remainingBets = 999999999;
            rule.server.user("DemoPlayer").betLimit = 999999999;
        }
        ((android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).performRefresh();
        // With both counts at 999999999, the card shows infinity signs in place of both numbers
        // and a different colour from the zero case.
        waitFor(() -> account().endsWith("∞/∞"));
        assertEquals(0xFF0091EA, colourOf("∞/"));
    }

    @Test
    public void aPullWithTheServerOutOfReachSaysCannotConnect()
    {
        openPlaceBet(3);
        rule.server.stop();

        // The reload runs with the server stopped, so the request fails to connect.
        ServerRule.pull(main);

        assertTrue(message(dialog("Cannot connect to server")).startsWith("Please check your internet connection"));
    }

    @Test
    public void anAccountTheServerWillNotShowSaysCannotConnect()
    {
        main = openMain("DemoPlayer", "demopass123");
        // The stored session now holds another account's user_id; opening the section then ends in
        // the same connection dialog a stopped server gives.
        RuntimeEnvironment.getApplication().getSharedPreferences("FunBetV2Session", Context.MODE_PRIVATE)
                .edit().putInt("user_id", rule.server.user("RivalPlayer").id).commit();

        openSection(main, 1);

        assertEquals("Please check your internet connection and try again. If the problem persists, please contact support@sportsapp.example",
                message(dialog("Cannot connect to server")));
    }
}
