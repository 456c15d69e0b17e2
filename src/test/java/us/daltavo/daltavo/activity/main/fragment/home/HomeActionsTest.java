/*
 * Exercises what a signed-in user can do on Home: the first-visit welcome and its overlay, the
 * polls with voting and results, suggestions, the section buttons, the external invite link, and
 * the shop with its billing outcomes. Most tests open the main screen with ServerRule.openMain and
 * then read or change the store behind rule.server. voteRadios and HomeTest.texts read the poll
 * views, and purchasePrefs reads the preferences file where a purchase waiting to be sent is kept.
 * The billing tests set PlayBillingService's next purchase and read the log tag "IAP ERROR".
 */
package us.daltavo.daltavo.activity.main.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.daltavo.daltavo.ServerRule.dialog;
import static us.daltavo.daltavo.ServerRule.message;
import static us.daltavo.daltavo.ServerRule.openMain;
import static us.daltavo.daltavo.ServerRule.openSection;
import static us.daltavo.daltavo.ServerRule.settle;
import static us.daltavo.daltavo.ServerRule.signIn;
import static us.daltavo.daltavo.ServerRule.waitFor;
import static us.daltavo.daltavo.activity.main.fragment.home.HomeTest.texts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import billing.PlayBillingService;
import server.Store;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.main.fragment.bethistory.BetHistoryFragment;
import us.daltavo.daltavo.activity.main.fragment.leaderboards.LeaderboardsFragment;
import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.activity.main.fragment.settings.SettingsFragment;
import us.daltavo.daltavo.activity.main.fragment.transactions.TransactionLogFragment;

/** What a person does on Home: tutorial, polls, suggestions, the shop and the buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeActionsTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Walks the view tree depth first and adds only radio buttons with the vote id, in layout
     * order, so an index counts across every poll shown. Returning the list it was given lets
     * callers build and use it in one expression.
     */
    private static List<RadioButton> voteRadios(View view, List<RadioButton> out)
    {
        if (view instanceof RadioButton && view.getId() == R.id.rdbVoteForPollOption)
        {
            out.add((RadioButton) view);
        }
        if (view instanceof ViewGroup)
        {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++)
            {
                voteRadios(((ViewGroup) view).getChildAt(k), out);
            }
        }
        return out;
    }

    /** Taps the first poll's option at this index and confirms the vote. */
    private static void voteFor(MainActivity main, int option, String title)
    {
        // The first poll's options come first in layout order, so index 0 is NHL and index 1 is
        // Soccer.
        voteRadios(main.findViewById(R.id.linlayPolls), new ArrayList<>()).get(option).performClick();
        // The confirmation is found by a title that names the chosen option, so a wrong title
        // fails the lookup.
        AlertDialog confirm = dialog("Are you sure you want to submit your vote for " + title + "?");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static Dialog latestDialog()
    {
        return ShadowDialog.getLatestDialog();
    }

    private static SharedPreferences purchasePrefs()
    {
        // This is a separate preferences file from the one the tutorial flag lives in, and it
        // holds the pending purchase type, raw JSON and signature.
        return RuntimeEnvironment.getApplication().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void theFirstVisitShowsTheTutorialOverlayUntilGotIt()
    {
        // signIn only saves a session, so the test builds MainActivity itself and catches the
        // first-visit dialog that openMain would otherwise meet.
        signIn("DemoPlayer", "demopass123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        AlertDialog welcome = dialog("Welcome to Fun Bet!");
        assertEquals("Hello DemoPlayer, welcome to Fun Bet! Since this is your first time here, we'll help you get around.",
                message(welcome));
        // The welcome cannot be dismissed with back, and the tutorial flag is already stored as
        // false while the dialog is still up.
        assertFalse(shadowOf(welcome).isCancelable());
        assertFalse(main.getSharedPreferences("DaltaVoPrefs", Context.MODE_PRIVATE).getBoolean("needsNavigationTut", true));
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(main.findViewById(R.id.layoutInstructionOverlay)::isShown);
        // While the overlay is shown the home content beneath it, such as the bankroll label, is
        // hidden.
        assertFalse(main.findViewById(R.id.lblHomeBankroll).isShown());

        main.findViewById(R.id.btnGOTIT1).performClick();

        waitFor(main.findViewById(R.id.lblHomeBankroll)::isShown);
        assertEquals(View.GONE, main.findViewById(R.id.layoutInstructionOverlay).getVisibility());
    }

    @Test
    public void activePollsShowVotingOptionsOrResultsUntilTheyClose()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        String polls = texts(main, R.id.linlayPolls);
        assertTrue(polls, polls.startsWith("Which league should we add next?\nTell us which league you want to wager on next.\n"
                + "Closes in: 2 days 23 hours\nNHL\nHockey, all season long\nVote\nSoccer\n"));
        assertTrue(polls, polls.contains("How do you like the Place Bet screen?\n"));
        // The second poll already shows its results: 9, 5 and 1 of 15 votes round to 60%, 33% and
        // 7%.
        assertTrue(polls, polls.endsWith("Love it\nKeep the new cards\n60% (9)\nIt's fine\nNo strong feelings\n33% (5)\n"
                + "Bring back the old one\nThe classic layout was better\n7% (1)\n"));
        // Only the first poll offers vote buttons, one for each of its three options.
        assertEquals(3, voteRadios(main.findViewById(R.id.linlayPolls), new ArrayList<>()).size());

        // The close time is moved to 8000 units of Store.now() ahead, and after the pull the poll
        // must eventually show as closed.
        rule.server.store().polls.get(1).closedAt = Store.now() + 8000;
        ServerRule.pull(main);
        waitFor(() -> texts(main, R.id.linlayPolls).contains("How do you like the Place Bet screen?\n"
                + "We rebuilt the Place Bet cards. Let us know what you think.\nThis poll is now closed..\n"));
    }

    @Test
    public void votingInAPollShowsItsResults()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        voteFor(main, 1, "Soccer");

        AlertDialog submitted = dialog("Vote Submitted");
        assertEquals("Thank you for voting.", message(submitted));
        Store.Poll poll = rule.server.store().polls.get(0);
        // Soccer had 7 votes, and this vote makes 8.
        assertEquals(8, poll.options.get(1).votes);
        assertTrue(poll.voters.contains(rule.server.user("DemoPlayer").id));

        submitted.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        String polls = texts(main, R.id.linlayPolls);
        // The results now total 4 + 8 + 2 = 14 votes: 4/14 rounds to 29%, 8/14 to 57% and 2/14 to
        // 14%.
        assertTrue(polls, polls.contains("NHL\nHockey, all season long\n29% (4)\nSoccer\nEuropean football leagues\n57% (8)\n"
                + "Tennis\nThe four majors\n14% (2)\n"));
        // With both polls now showing results, no vote buttons remain.
        assertTrue(voteRadios(main.findViewById(R.id.linlayPolls), new ArrayList<>()).isEmpty());
    }

    @Test
    public void aRejectedVoteShowsTheServersMessage()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        // The server already lists the user as a voter, so the vote is refused and NHL keeps its 4
        // votes.
        rule.server.store().polls.get(0).voters.add(rule.server.user("DemoPlayer").id);

        voteFor(main, 0, "NHL");

        assertEquals("You have already voted in this poll.", message(dialog("Vote Not Submitted")));
        assertEquals(4, rule.server.store().polls.get(0).options.get(0).votes);
    }

    @Test
    public void aSuggestionIsSentAndAnEmptyOneGetsTheServersAnswer()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        main.findViewById(R.id.btnSubmitSuggestion).performClick();
        ((EditText) latestDialog().findViewById(R.id.txtSuggestionInput)).setText("  Add hockey please  ");
        latestDialog().findViewById(R.id.btnConfirmSuggestion).performClick();

        assertEquals("Thank you, your suggestion has been sent.", message(dialog("Suggestion Sent")));
        // The padded input is stored without its leading and trailing spaces.
        assertEquals("[Add hockey please]", rule.server.store().suggestions.toString());

        main.findViewById(R.id.btnSubmitSuggestion).performClick();
        // The second suggestion is sent with an empty field, and the server's refusal leaves the
        // store with one suggestion.
        latestDialog().findViewById(R.id.btnConfirmSuggestion).performClick();

        assertEquals("Please write a suggestion first.", message(dialog("Suggestion Not Sent")));
        assertEquals(1, rule.server.store().suggestions.size());
    }

    @Test
    public void anUnreachableServerAnswersAVoteAndASuggestionWithAnError()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        rule.server.stop();

        voteFor(main, 1, "Soccer");
        // The unreachable server shows up here as an "Unexpected Response From Server" dialog,
        // which is closed before the suggestion is tried.
        ServerRule.press(dialog("Unexpected Response From Server"), DialogInterface.BUTTON_NEGATIVE);

        main.findViewById(R.id.btnSubmitSuggestion).performClick();
        ((EditText) latestDialog().findViewById(R.id.txtSuggestionInput)).setText("Add hockey please");
        latestDialog().findViewById(R.id.btnConfirmSuggestion).performClick();

        assertTrue(message(dialog("Unexpected Response From Server")).startsWith("Something strange happened."));
    }

    @Test
    public void theSectionButtonsOpenTheirSections()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        int[] buttons = {R.id.btnHighscores, R.id.btnSettings, R.id.btnTransactionLog, R.id.btnGoToPlaceBet, R.id.btnGoToBetHistory};
        Class<?>[] sections = {LeaderboardsFragment.class, SettingsFragment.class, TransactionLogFragment.class,
                PlaceBetFragment.class, BetHistoryFragment.class};
        String[] titles = {"Leaderboards", "Settings", "Transactions", "Place Bet", "Bet History"};
        // These are parallel arrays: each button's section class, action bar title and checked
        // drawer row sit at the same index.
        int[] rows = {3, 4, 5, 1, 2};

        for (int k = 0; k < buttons.length; k++)
        {
            main.findViewById(buttons[k]).performClick();
            settle();

            assertEquals(sections[k], main.getFragmentManager().findFragmentById(R.id.container).getClass());
            assertEquals(titles[k], String.valueOf(main.getActionBar().getTitle()));
            assertEquals(rows[k], ((ListView) main.findViewById(R.id.navigation_drawer)).getCheckedItemPosition());

            // Going back to Home each time puts the next button on screen again.
            openSection(main, 0);
        }
    }

    @Test
    public void theDiscordButtonOpensTheInvite()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        shadowOf(main).getNextStartedService();

        main.findViewById(R.id.btnJoinDiscord).performClick();

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://discord.example/invite", view.getDataString());
    }

    @Test
    public void theShopOffersFourItemsAndATapChargesNothing()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");

        main.findViewById(R.id.btnShop).performClick();
        settle();

        Dialog shop = latestDialog();
        RecyclerView items = (RecyclerView) shop.findViewById(R.id.rvShop);
        // All four items are laid out at once, so the child count shows the full offer.
        assertEquals(4, items.getChildCount());
        String offered = texts(items);
        assertTrue(offered, offered.startsWith("$10,000 Bankroll Add-On\nPrice: $0.99"));
        assertTrue(offered, offered.contains("$50,000 Bankroll Add-On\nPrice: $3.99"));
        assertTrue(offered, offered.contains("$100,000 Bankroll Add-On\nPrice: $4.99"));
        assertTrue(offered, offered.contains("$1,000,000 Bankroll Add-On\nPrice: $19.99"));

        ServerRule.tapRow(items, 0);
        settle();

        // The billing service's purchase screen ends unpaid: nothing is sent, saved or credited.
        assertEquals("Purchase not completed.\n1", ShadowLog.getLogsForTag("IAP ERROR").get(0).msg);
        assertTrue(shop.isShowing());
        assertEquals(shop, latestDialog());
        assertEquals("", purchasePrefs().getString("pending_purchase_item_type", ""));
        // 10930 is DemoPlayer's bankroll before any purchase, so nothing was credited.
        assertEquals(10930.0, rule.server.user("DemoPlayer").bankroll, 0.001);

        // The shop closes through its cancel button.
        shop.findViewById(R.id.btnCancelPlaceBet).performClick();
        settle();
        assertFalse(shop.isShowing());
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsNotSent()
    {
        MainActivity main = openMain("DemoPlayer", "demopass123");
        main.findViewById(R.id.btnShop).performClick();
        settle();
        Dialog shop = latestDialog();
        // The signature given here is one that the app's key does not accept.
        PlayBillingService.setNextPurchase("{\"productId\":\"us.daltavo.daltavo.addtobankroll1m\",\"purchaseToken\":\"t\"}", "c2lnbmF0dXJl");

        // Row 3 is the $1,000,000 add-on, the item the prepared purchase names.
        ServerRule.tapRow((RecyclerView) shop.findViewById(R.id.rvShop), 3);
        settle();

        // The app's key does not verify the signature: the purchase is neither sent nor kept.
        assertTrue(ShadowLog.getLogsForTag("IAP ERROR").get(0).msg.startsWith("Signature verification failed"));
        assertEquals(shop, latestDialog());
        assertEquals("", purchasePrefs().getString("pending_purchase_item_type", ""));
    }

    @Test
    public void aPendingPurchaseIsSentAndTheServersRefusalShown()
    {
        String purchase = "{\"productId\":\"us.daltavo.daltavo.addtobankroll1k\",\"purchaseToken\":\"token-1\"}";
        // commit() writes synchronously, so the pending purchase is on disk before the main screen
        // starts and finds it.
        purchasePrefs().edit().putString("pending_purchase_item_type", "inapp")
                .putString("pending_purchase_raw_json", purchase)
                .putString("pending_purchase_signature", "c2lnbmF0dXJl").commit();

        openMain("DemoPlayer", "demopass123");

        // The server refuses the purchase. The raw JSON stays saved for a later try, and the
        // bankroll is unchanged.
        assertEquals("Purchases cannot be completed at this time. You have not been charged.", message(dialog("Purchase Error")));
        assertEquals(purchase, purchasePrefs().getString("pending_purchase_raw_json", ""));
        assertEquals(10930.0, rule.server.user("DemoPlayer").bankroll, 0.001);
    }
}
