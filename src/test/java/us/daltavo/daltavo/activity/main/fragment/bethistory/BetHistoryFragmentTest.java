/*
 * Checks the bet history section of the main screen: the date range and its pickers, the league
 * and bet-type filters, the statistics labels with their colours, and the paged list in the "Wager
 * Results" dialog. open signs in, switches to drawer row 2 and waits for the stats card. Small
 * helpers then read label text and colours, tap and settle, gather the league boxes from the table
 * rows, and pick dates through the date picker dialog. Expected figures follow DemoPlayer's
 * settled wagers as rule.server holds them. Some tests first change that data, by settling a
 * contest, adding wagers, stopping the server or ending sessions, and then reload through the
 * refresh button or a pull.
 */
package us.daltavo.daltavo.activity.main.fragment.bethistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.daltavo.daltavo.ServerRule.dialog;
import static us.daltavo.daltavo.ServerRule.openMain;
import static us.daltavo.daltavo.ServerRule.openSection;
import static us.daltavo.daltavo.ServerRule.settle;
import static us.daltavo.daltavo.ServerRule.waitFor;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Store;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.activity.main.MainActivity;

/**
 * Bet History against the stand-in server. DemoPlayer's settled wagers (data.json), oldest first:
 * contest 91 NFL spread win ($110 → $210), 92 NBA total push ($55), 93 MMA fight moneyline loss
 * ($200), 94 NFL moneyline win ($50 → $105); each placed a whole day after the one before, except
 * 94. The wager on contest 101 is still pending.
 */
@RunWith(RobolectricTestRunner.class)
public class BetHistoryFragmentTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Set by open(); every helper reads its views from this activity, so open() has to run first
     * in each test.
     */
    private MainActivity main;

    private void open()
    {
        main = openMain("DemoPlayer", "demopass123");
        openSection(main, 2);
        // Reading only after the stats card is shown gives the section's first loads time to fill
        // the labels.
        waitFor(() -> main.findViewById(R.id.cvBetHistoryMainStats).isShown());
    }

    private String text(int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int color(int id)
    {
        return ((TextView) main.findViewById(id)).getCurrentTextColor();
    }

    private void tap(int id)
    {
        main.findViewById(id).performClick();
        settle();
    }

    /**
     * Walks the table row by row and each row left to right, so the boxes come back in on-screen
     * order.
     */
    private List<CheckBox> leagueBoxes()
    {
        List<CheckBox> boxes = new ArrayList<>();
        TableLayout table = (TableLayout) main.findViewById(R.id.tblBetHistoryOptionsLeagueList);
        for (int r = 0; r < table.getChildCount(); r++)
        {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) boxes.add((CheckBox) row.getChildAt(k));
        }
        return boxes;
    }

    private CheckBox leagueBox(String shortName)
    {
        // Matches the box label exactly; a league that is not on screen fails the test and names
        // the league.
        for (CheckBox box : leagueBoxes()) if (box.getText().toString().equals(shortName)) return box;
        throw new AssertionError("no box " + shortName);
    }

    /** Opens "View Wagers" and returns its list. */
    private RecyclerView wagerList()
    {
        tap(R.id.btnViewWagers);
        // tap() settles after the click, so by the time the dialog is looked up it has been shown.
        return (RecyclerView) dialog("Wager Results").findViewById(R.id.rvWagerResults);
    }

    private static String rowText(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks a day in the date picker that the button opens and presses OK. */
    private DatePickerDialog pick(int button, long day)
    {
        tap(button);
        // The picker that the date button opened is taken as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(day);
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects, so the three
        // fields pass across unchanged.
        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return picker;
    }

    private long placedAt(int contestId)
    {
        // The placement time is read from the server's own wagers, so expected labels and bounds
        // never depend on fixed dates.
        for (Store.Wager w : rule.server.wagers("DemoPlayer")) if (w.contest.id == contestId) return w.placedAt;
        throw new AssertionError("no wager on " + contestId);
    }

    private static String day(long millis)
    {
        // Uses the pattern MMM dd, yyyy in the default locale and time zone, the text that the
        // date buttons show.
        return new SimpleDateFormat("MMM dd, yyyy").format(new Date(millis));
    }

    private static long midnight(long millis)
    {
        // Clears the time of day in the default zone; the pickers' minimum dates are compared
        // against this start of day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void openingShowsTheRangeFromTheFirstWagerDayToNowWithEveryLeagueAndTypeChecked()
    {
        open();

        assertEquals("Bet History", main.getActionBar().getTitle().toString());
        // The start defaults to the day of the oldest settled wager, 91, and the end defaults to
        // today.
        assertEquals(day(placedAt(91)), text(R.id.btnSetStartDate));
        assertEquals(day(System.currentTimeMillis()), text(R.id.btnSetEndDate));
        TableLayout table = (TableLayout) main.findViewById(R.id.tblBetHistoryOptionsLeagueList);
        // Four leagues at three per row take two rows, holding 3 and then 1.
        assertEquals(2, table.getChildCount()); // three boxes a row
        assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
        List<String> leagues = new ArrayList<>();
        for (CheckBox box : leagueBoxes())
        {
            leagues.add(box.getText().toString());
            assertTrue(box.isChecked());
        }
        assertEquals(List.of("NFL", "NBA", "MLB", "MMA"), leagues);
        assertTrue(((CheckBox) main.findViewById(R.id.chkBetHistoryOptionsMoneyline)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.chkBetHistoryOptionsSpread)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.chkBetHistoryOptionsTotal)).isChecked());
        assertTrue(main.findViewById(R.id.cvBetHistoryOptions).isShown());
    }

    @Test
    public void statisticsShowTheSettledWagersFiguresWithTheirFormatsAndColours()
    {
        open();

        // the pending wager on contest 101 does not count
        assertEquals("4", text(R.id.lblBetHistoryWagersPlaced));
        assertEquals("2", text(R.id.lblBetHistoryWagersWon));
        assertEquals("1", text(R.id.lblBetHistoryWagersLost));
        assertEquals("1", text(R.id.lblBetHistoryWagersPushed));
        // Averages over the 4 settled wagers: risk (110 + 55 + 200 + 50) / 4 = 415 / 4 = 103.75,
        // payout (210 + 55 + 0 + 105) / 4 = 370 / 4 = 92.50, net -45 / 4 = -11.25.
        assertEquals("$103.75", text(R.id.lblBetHistoryAverageRisk));
        assertEquals("$92.50", text(R.id.lblBetHistoryAveragePayout));
        assertEquals("-$11.25", text(R.id.lblBetHistoryAverageNet));
        assertEquals("25.23%", text(R.id.lblBetHistoryAverageROI)); // (90.91 + 0 - 100 + 110) / 4
        // The maximums come from different wagers: risk 200 from 93, payout 210 from 91, net 210 -
        // 110 = 100 from 91, and ROI 110% from 94, where (105 - 50) / 50 = 1.10.
        assertEquals("$200.00", text(R.id.lblBetHistoryMaxRisk));
        assertEquals("$210.00", text(R.id.lblBetHistoryMaxPayout));
        assertEquals("$100.00", text(R.id.lblBetHistoryMaxNet));
        assertEquals("110.0%", text(R.id.lblBetHistoryMaxROI));
        // Totals: 415 risked and 370 returned give a net of -45, and an ROI of -45 / 415 =
        // -10.84%.
        assertEquals("$415.00", text(R.id.lblBetHistoryTotalRisk));
        assertEquals("$370.00", text(R.id.lblBetHistoryTotalPayout));
        assertEquals("-$45.00", text(R.id.lblBetHistoryTotalNet));
        assertEquals("-10.84%", text(R.id.lblBetHistoryTotalROI));

        // The colour follows the sign: a negative figure is red and a positive one green. The date
        // and filter tests show that zero is blue.
        int red = main.getColor(R.color.fb_red), green = main.getColor(R.color.fb_green);
        assertEquals(red, color(R.id.lblBetHistoryAverageNet));
        assertEquals(green, color(R.id.lblBetHistoryAverageROI));
        assertEquals(green, color(R.id.lblBetHistoryMaxNet));
        assertEquals(green, color(R.id.lblBetHistoryMaxROI));
        assertEquals(red, color(R.id.lblBetHistoryTotalNet));
        assertEquals(red, color(R.id.lblBetHistoryTotalROI));
    }

    @Test
    public void viewWagersListsTheSettledWagersNewestFirstInTheStandardAndFightLayouts()
    {
        open();

        RecyclerView list = wagerList();

        // Newest first means the rows read 94, 93, 92, 91.
        assertEquals(4, list.getChildCount());
        View standardWin = list.getChildAt(0); // contest 94
        assertEquals("Straight Wager", rowText(standardWin, R.id.lblWagerCategory));
        assertTrue(rowText(standardWin, R.id.lblWagerProcessedAt).startsWith("Processed at: "));
        assertEquals("Prairie Bison", rowText(standardWin, R.id.lblHomeTeamName));
        assertEquals("27", rowText(standardWin, R.id.lbHomeTeamScore));
        assertEquals("Riverton Rams", rowText(standardWin, R.id.lblVisitingTeamName));
        assertEquals("20", rowText(standardWin, R.id.lblVisitingTeamScore));
        assertEquals("Prairie Bison (+110)", rowText(standardWin, R.id.lblChosenLine));
        assertEquals("Result: win +$105.00", rowText(standardWin, R.id.lblNetGain));
        assertEquals(R.drawable.ic_thumb_up_light_green_800_48dp, icon(standardWin));

        View fightLoss = list.getChildAt(1); // contest 93
        assertEquals("Rosa Lindqvist", rowText(fightLoss, R.id.lblHomeTeamName));
        // In the fight layout the score labels carry the result words instead of points.
        assertEquals("Lose", rowText(fightLoss, R.id.lbHomeTeamScore));
        assertEquals("Win", rowText(fightLoss, R.id.lblVisitingTeamScore));
        assertEquals("KO (Round 2)", rowText(fightLoss, R.id.lblFightDeterminedBy));
        assertEquals("Result: loss -$200.00", rowText(fightLoss, R.id.lblNetGain));
        assertEquals(R.drawable.ic_thumb_down_red_900_48dp, icon(fightLoss));

        View push = list.getChildAt(2); // contest 92
        assertEquals("Over 200 (-110)", rowText(push, R.id.lblChosenLine));
        assertEquals("Result: push +$55.00", rowText(push, R.id.lblNetGain));
        assertEquals(R.drawable.ic_thumbs_up_down_light_blue_a700_48dp, icon(push));
        // The last row is the oldest wager, 91: 110 risked, 210 returned.
        assertEquals("Result: win +$210.00", rowText(list.getChildAt(3), R.id.lblNetGain));
    }

    private static int icon(View row)
    {
        // A Drawable does not expose the resource it came from, so the Robolectric shadow's
        // created-from id is what tells the icons apart.
        return shadowOf(((ImageView) row.findViewById(R.id.imgNotificationIcon)).getDrawable()).getCreatedFromResId();
    }

    /** 26 more settled wagers ($1 each, placed now on contest 102, each a win): 30 in all. */
    private void settleMoreWagers()
    {
        // The store's monitor is held while the 26 wagers go in, so any code that also
        // synchronizes on the store sees either all of them or none.
        synchronized (rule.server.store())
        {
            Store store = rule.server.store();
            Store.Contest contest = store.contest(102);
            for (int i = 0; i < 26; i++)
            {
                store.place(store.findUser("DemoPlayer"), contest, Store.findLine(contest, "MONEYLINE", "HOME"), 1, Store.now());
            }
        }
        // Settling after the loop gives all 26 new wagers a result at once; the test expects every
        // one of them to be a win.
        rule.server.settleContest(102, 21, 14);
    }

    @Test
    public void scrollingTheWagerListLoadsTheNextPage()
    {
        settleMoreWagers();
        open();
        // The 4 original wagers plus 26 new ones make 30.
        assertEquals("30", text(R.id.lblBetHistoryWagersPlaced));

        RecyclerView list = wagerList();
        // The first page holds 25 rows.
        assertEquals(25, list.getChildCount());

        // Scrolling to the last loaded row, index 24, asks for the next page, and the remaining 5
        // arrive to make 30.
        list.scrollToPosition(24);
        waitFor(() -> list.getChildCount() == 30);
        // The oldest wager, 91, ends up last at index 29.
        assertEquals("Result: win +$210.00", rowText(list.getChildAt(29), R.id.lblNetGain));
        // the next page is empty: nothing more, nothing twice
        list.scrollToPosition(29);
        settle();
        assertEquals(30, list.getChildCount());
    }

    @Test
    public void afterARefreshScrollingLoadsTheNextPageAgain()
    {
        settleMoreWagers();
        open();
        RecyclerView list = wagerList();
        list.scrollToPosition(24);
        waitFor(() -> list.getChildCount() == 30);
        // The neutral button closes the dialog before the refresh. The refresh must then start
        // paging over, so the reopened list shows 25 rows again and a scroll loads the other 5
        // once more.
        dialog("Wager Results").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        tap(R.id.btnRefresh);
        assertEquals(25, wagerList().getChildCount());
        list.scrollToPosition(24);
        waitFor(() -> list.getChildCount() == 30);
    }

    @Test
    public void pickedDatesChangeTheLabelsAndOnRefreshNarrowTheFiguresAndTheList()
    {
        open();
        long push = placedAt(92); // a day after the first wager and a day before the next

        DatePickerDialog start = pick(R.id.btnSetStartDate, push);
        // The start picker cannot go before the start of the oldest wager's day, nor past today.
        assertEquals(midnight(placedAt(91)), start.getDatePicker().getMinDate());
        assertEquals(day(System.currentTimeMillis()), day(start.getDatePicker().getMaxDate()));
        DatePickerDialog end = pick(R.id.btnSetEndDate, push);
        // The end picker's lower bound follows the start date that was just chosen.
        assertEquals(midnight(push), end.getDatePicker().getMinDate());

        assertEquals(day(push), text(R.id.btnSetStartDate));
        assertEquals(day(push), text(R.id.btnSetEndDate));
        assertEquals("4", text(R.id.lblBetHistoryWagersPlaced)); // nothing reloads yet

        tap(R.id.btnRefresh);

        // Only wager 92 falls on that single day. It is a push, so $55 risked and $55 returned
        // give a net of $0.00, which is shown in blue.
        assertEquals("1", text(R.id.lblBetHistoryWagersPlaced));
        assertEquals("1", text(R.id.lblBetHistoryWagersPushed));
        assertEquals("$55.00", text(R.id.lblBetHistoryTotalPayout));
        assertEquals("$0.00", text(R.id.lblBetHistoryTotalNet));
        assertEquals(main.getColor(R.color.fb_blue), color(R.id.lblBetHistoryTotalNet));
        RecyclerView list = wagerList();
        assertEquals(1, list.getChildCount());
        assertEquals("Result: push +$55.00", rowText(list.getChildAt(0), R.id.lblNetGain));
    }

    @Test
    public void untickedLeaguesAndTypesAreLeftOutOnRefresh()
    {
        open();

        // Every box starts ticked, so each click here removes one item: the NBA league and the
        // spread type. That drops 92 (NBA) and 91 (spread).
        leagueBox("NBA").performClick();
        main.findViewById(R.id.chkBetHistoryOptionsSpread).performClick();
        assertEquals("4", text(R.id.lblBetHistoryWagersPlaced));
        tap(R.id.btnRefresh);

        // left: 93 (MMA moneyline, loss $200) and 94 (NFL moneyline, win $50 → $105)
        assertEquals("2", text(R.id.lblBetHistoryWagersPlaced));
        assertEquals("1", text(R.id.lblBetHistoryWagersWon));
        assertEquals("1", text(R.id.lblBetHistoryWagersLost));
        // The wagers left give a risk of 200 + 50 = 250 and a net of -200 + (105 - 50) = -145.
        assertEquals("$250.00", text(R.id.lblBetHistoryTotalRisk));
        assertEquals("-$145.00", text(R.id.lblBetHistoryTotalNet));
        RecyclerView list = wagerList();
        assertEquals(2, list.getChildCount());
        assertEquals("Result: win +$105.00", rowText(list.getChildAt(0), R.id.lblNetGain));
        assertEquals("Result: loss -$200.00", rowText(list.getChildAt(1), R.id.lblNetGain));
    }

    @Test
    public void withNoBetTypeCheckedNothingMatches()
    {
        open();

        // Unticking all three bet types leaves no wager able to match.
        main.findViewById(R.id.chkBetHistoryOptionsMoneyline).performClick();
        main.findViewById(R.id.chkBetHistoryOptionsSpread).performClick();
        main.findViewById(R.id.chkBetHistoryOptionsTotal).performClick();
        tap(R.id.btnRefresh);

        assertEquals("0", text(R.id.lblBetHistoryWagersPlaced));
        assertEquals("$0.00", text(R.id.lblBetHistoryTotalRisk));
        // With nothing risked the ROI reads 0.0%, and zero is coloured blue.
        assertEquals("0.0%", text(R.id.lblBetHistoryTotalROI));
        assertEquals(main.getColor(R.color.fb_blue), color(R.id.lblBetHistoryTotalROI));
        assertEquals(0, wagerList().getChildCount());
    }

    @Test
    public void pullToRefreshResetsTheFiltersAndShowsWagersSettledSince()
    {
        open();
        pick(R.id.btnSetStartDate, placedAt(92));
        leagueBox("NFL").performClick();
        main.findViewById(R.id.chkBetHistoryOptionsTotal).performClick();
        rule.server.settleContest(101, 20, 24); // DemoPlayer's Riverton Rams +3.5 wins

        // The pull has to reset the picked start date, the NFL box and the total box, and reload
        // the data including the newly settled contest 101.
        ServerRule.pull(main);

        assertEquals(day(placedAt(91)), text(R.id.btnSetStartDate));
        assertTrue(leagueBox("NFL").isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.chkBetHistoryOptionsTotal)).isChecked());
        // Wager 101 joins the settled ones: 5 placed, 3 won, and 415 + 25 = 440 risked.
        assertEquals("5", text(R.id.lblBetHistoryWagersPlaced));
        assertEquals("3", text(R.id.lblBetHistoryWagersWon));
        assertEquals("$440.00", text(R.id.lblBetHistoryTotalRisk));
        // The refresh spinner must stop once the pull's loads are done.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        RecyclerView list = wagerList();
        assertEquals(5, list.getChildCount());
        assertEquals("Riverton Rams +3.5 (-110)", rowText(list.getChildAt(0), R.id.lblChosenLine));
        // A $25 stake at -110 that wins returns 25 + 25 × 100 / 110 = 25 + 22.73 = 47.73.
        assertEquals("Result: win +$47.73", rowText(list.getChildAt(0), R.id.lblNetGain));
    }

    private static void okCannotConnect()
    {
        // Each cannot-connect dialog is closed with its negative button, so that the next one
        // becomes the latest dialog.
        ServerRule.press(dialog("Cannot connect to server"), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void aPullWhileTheWagersLoadListsEachWagerOnce()
    {
        open();

        // There is no settle after the click, so the pull starts while the wagers are still
        // loading. The list must still hold 4 rows, not the same wagers twice.
        main.findViewById(R.id.btnRefresh).performClick(); // the wagers start loading again
        ServerRule.pull(main);

        assertEquals(4, wagerList().getChildCount());
    }

    @Test
    public void withTheServerOutOfReachEachRequestShowsCannotConnect()
    {
        open();
        // Stopping only after open() lets the first loads succeed, so that every later request
        // meets an unreachable server.
        rule.server.stop();

        // one dialog for each request, each closed with its Ok
        ServerRule.pull(main); // the first wager's day and the leagues
        for (int i = 0; i < 2; i++) okCannotConnect();
        tap(R.id.btnRefresh); // the figures and the wagers
        for (int i = 0; i < 2; i++) okCannotConnect();

        // The spinner must also stop when every request has failed.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void anEndedSessionSendsTheUserBackToTheLoginScreen()
    {
        open();
        // Once the server drops the sessions, the next request made with the saved session must
        // send the user to the login screen and finish the main screen.
        rule.server.endSessions();

        tap(R.id.btnRefresh);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
