/*
 * Shows a user's wager statistics and a paged list of wager results for a chosen date range.
 * onViewCreated looks up the views in the host activity, builds the results dialog, adapter,
 * layout manager and scroll listener, and ends with loadInitialData, which starts FirstWagerTask
 * and LeagueListTask. The public getters and setters expose the views, dates, counts and checkbox
 * lists to the task classes, each of which is handed this fragment. The date buttons open pickers
 * that store start-of-day and end-of-day dates. The refresh button reloads the stats and the first
 * page. Scrolling the dialog's list makes WagerPageScrollListener start a WagerHistoryTask for
 * each further page.
 */
package us.daltavo.daltavo.activity.main.fragment.bethistory;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import us.daltavo.daltavo.DaltaVoApplication;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.animation.FadeOutAnimation;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.main.fragment.task.FirstWagerTask;
import us.daltavo.daltavo.activity.main.fragment.task.LeagueListTask;
import us.daltavo.daltavo.activity.main.fragment.task.StatisticsTask;
import us.daltavo.daltavo.activity.main.fragment.task.WagerHistoryTask;
import us.daltavo.daltavo.activity.main.fragment.wagerhistory.LeagueCheckBox;
import us.daltavo.daltavo.activity.main.fragment.wagerhistory.WagerHistoryAdapter;
import us.daltavo.daltavo.activity.main.paging.EndlessScrollListener;
import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.util.SessionManager;
import us.daltavo.daltavo.util.Utils;

public class BetHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Pull-to-refresh on this layout calls onRefresh, which runs the full loadInitialData rather
     * than refreshData.
     */
    SwipeRefreshLayout swipeRefresh;

    private SessionManager session;
    private LinearLayoutManager layoutManager;
    /**
     * Shared by the dialog's list and the reload methods; it must be reset whenever the adapter's
     * list is cleared so paging starts again from the first page.
     */
    private WagerPageScrollListener scrollListener;

    /**
     * The last task started of each kind is kept here so that it can be cancelled before a
     * replacement starts or when the fragment is destroyed.
     */
    private AsyncTask statsLoadTask;
    private AsyncTask leagueListLoadTask;
    private AsyncTask wagerPageLoadTask;
    private AsyncTask firstWagerLoadTask;

    private RecyclerView wagerResultsList;
    /**
     * Built once in onViewCreated and shown again on every click of the view-wagers button.
     */
    private Dialog wagerResultsDialog;

    /**
     * Created empty in onViewCreated; nothing in this class adds to it, and callers reach it
     * through getLeagueCheckBoxes.
     */
    private ArrayList<LeagueCheckBox> leagueCheckBoxes;

    private CheckBox moneylineCheckBox, spreadCheckBox, totalCheckBox;

    /**
     * Holds the moneyline, spread and total checkboxes in that order once onViewCreated has run.
     */
    private ArrayList<CheckBox> optionCheckBoxes;

    /**
     * Number of items already in the list when the next page was requested. For example, after one
     * page of 25 rows onLoadMore stores 25. It is set back to 0 whenever the list is cleared.
     */
    private int totalItems = 0;
    /**
     * Fixed at 25; this class never changes it and only exposes it through getPageSize.
     */
    private int pageSize = 25;

    private TableLayout leagueTable;

    /**
     * endDate defaults to the current time in onViewCreated, while startDate and minStartDate are
     * only set through their setters or the start picker, and onClick needs both to be non-null
     * before the start or end picker opens.
     */
    private Date startDate, endDate, minStartDate;

    private Button startDateButton, endDateButton, refreshButton, viewWagersButton;
    private TextView wagersPlacedLabel, wagersWonLabel, wagersLostLabel, wagersPushedLabel;
    private TextView averageRiskLabel, averagePayoutLabel, averageNetLabel, averageRoiLabel;
    private TextView maxRiskLabel, maxPayoutLabel, maxNetLabel, maxRoiLabel;
    private TextView totalRiskLabel, totalPayoutLabel, totalNetLabel, totalRoiLabel;

    private ImageView backgroundImage;

    /**
     * Created lazily on the first click and reused afterwards, so later shows keep the date last
     * picked in the dialog instead of re-reading the fields.
     */
    private DatePickerDialog startDatePicker, endDatePicker;

    private CardView statsCard, optionsCard;

    private RelativeLayout mainLayout;

    /**
     * Starts with an empty list; the reload methods clear that same list in place rather than
     * replacing the adapter.
     */
    private WagerHistoryAdapter wagerAdapter;

    private com.google.android.gms.analytics.Tracker tracker;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setMinStartDate(Date minStartDate) {
        this.minStartDate = minStartDate;
    }

    public ArrayList<LeagueCheckBox> getLeagueCheckBoxes() {
        return leagueCheckBoxes;
    }

    public ArrayList<CheckBox> getOptionCheckBoxes() { return optionCheckBoxes; }

    public int getTotalItems() {
        return totalItems;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public TableLayout getLeagueTable() {
        return leagueTable;
    }

    public Button getStartDateButton() {
        return startDateButton;
    }

    public Button getEndDateButton() {
        return endDateButton;
    }

    public CardView getStatsCard() {
        return statsCard;
    }

    public CardView getOptionsCard() {
        return optionsCard;
    }

    public CheckBox getMoneylineCheckBox() {
        return moneylineCheckBox;
    }

    public CheckBox getSpreadCheckBox() {
        return spreadCheckBox;
    }

    public CheckBox getTotalCheckBox() {
        return totalCheckBox;
    }

    public WagerHistoryAdapter getWagerAdapter() {
        return wagerAdapter;
    }

    public TextView getWagersPlacedLabel() {
        return wagersPlacedLabel;
    }

    public TextView getWagersWonLabel() {
        return wagersWonLabel;
    }

    public TextView getWagersPushedLabel() {
        return wagersPushedLabel;
    }

    public TextView getWagersLostLabel() {
        return wagersLostLabel;
    }

    public TextView getAverageRiskLabel() {
        return averageRiskLabel;
    }

    public TextView getAveragePayoutLabel() {
        return averagePayoutLabel;
    }

    public TextView getAverageNetLabel() {
        return averageNetLabel;
    }

    public TextView getAverageRoiLabel() {
        return averageRoiLabel;
    }

    public TextView getMaxRiskLabel() {
        return maxRiskLabel;
    }

    public TextView getMaxPayoutLabel() {
        return maxPayoutLabel;
    }

    public TextView getMaxNetLabel() {
        return maxNetLabel;
    }

    public TextView getMaxRoiLabel() {
        return maxRoiLabel;
    }

    public TextView getTotalRiskLabel() {
        return totalRiskLabel;
    }

    public TextView getTotalPayoutLabel() {
        return totalPayoutLabel;
    }

    public TextView getTotalNetLabel() {
        return totalNetLabel;
    }

    public TextView getTotalRoiLabel() {
        return totalRoiLabel;
    }

    /**
     * Only a task whose status is RUNNING is cancelled before a new StatisticsTask starts and
     * replaces the stored one.
     */
    public void refreshStats() {
        if (statsLoadTask != null && statsLoadTask.getStatus() == AsyncTask.Status.RUNNING)
            statsLoadTask.cancel(true);
        statsLoadTask = new StatisticsTask(this).execute(new String[0]);
    }

    /**
     * Same pattern as refreshStats, for the wager page task; the new WagerHistoryTask sees
     * totalItems already reset by the caller.
     */
    public void refreshWagers() {
        if (wagerPageLoadTask != null && wagerPageLoadTask.getStatus() == AsyncTask.Status.RUNNING)
            wagerPageLoadTask.cancel(true);
        wagerPageLoadTask = new WagerHistoryTask(this).execute(new String[0]);
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    public SessionManager getSession() {
        return session;
    }

    /**
     * Formats as a three-letter month, two-digit day and four-digit year in the default locale;
     * startDate must be non-null or format throws.
     */
    public void updateStartDateLabel() {
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
        getStartDateButton().setText(format.format(getStartDate()));
    }

    public void updateEndDateLabel() {
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
        getEndDateButton().setText(format.format(getEndDate()));
    }


    /**
     * Clears the list and resets the count and the paging before the first-wager and league tasks
     * start, so their results land in an empty list. Earlier page, first-wager and league tasks are
     * cancelled first, so none of them adds to the cleared list.
     */
    private void loadInitialData() {
        // Each card fades out only if it is currently visible, so a card that is already hidden is
        // not animated again.
        if (optionsCard.getVisibility() == View.VISIBLE) optionsCard.startAnimation(new FadeOutAnimation(optionsCard));
        if (getStatsCard().getVisibility() == View.VISIBLE) getStatsCard().startAnimation(new FadeOutAnimation(getStatsCard()));
        if (wagerPageLoadTask != null) wagerPageLoadTask.cancel(true);
        if (firstWagerLoadTask != null) firstWagerLoadTask.cancel(true);
        if (leagueListLoadTask != null) leagueListLoadTask.cancel(true);
        setTotalItems(0);
        scrollListener.reset();
        getWagerAdapter().getWagers().clear();
        getWagerAdapter().notifyDataSetChanged();
        firstWagerLoadTask = new FirstWagerTask(this).execute(new String[0]);
        leagueListLoadTask = new LeagueListTask(this).execute(new String[0]);
    }

    /**
     * Unlike loadInitialData, this keeps the league list and first-wager data and reloads only the
     * stats and the first wager page with the current filters. The list and paging are reset first
     * so the new page fills an empty list.
     */
    private void refreshData() {
        setTotalItems(0);
        scrollListener.reset();
        getWagerAdapter().getWagers().clear();
        getWagerAdapter().notifyDataSetChanged();
        refreshStats();
        refreshWagers();
    }

    /**
     * The theme name is compared without case. "Pro" shows the activity's imgBg as the layout
     * defines it, "Dark" replaces its image with plain black, and any other theme leaves it
     * untouched.
     */
    private void applyThemeBackground() {
        ThemePreferences themePreferences = new ThemePreferences();
        if (themePreferences.getTheme().equalsIgnoreCase("Pro")) {
            ImageView backgroundImageView = ((ImageView)getActivity().findViewById(R.id.imgBg));
            backgroundImageView.setVisibility(View.VISIBLE);
        } else if (themePreferences.getTheme().equalsIgnoreCase("Dark")) {
            ImageView backgroundImageView = ((ImageView)getActivity().findViewById(R.id.imgBg));
            backgroundImageView.setImageResource(android.R.color.black);
            backgroundImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; every view is later looked up through the
        // activity, not through this returned view.
        return inflater.inflate(R.layout.fragment_bet_history, container, false);
    }

    @Override
    public void onRefresh() {
        loadInitialData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).restoreActionBarTitle(getArguments().getInt("section_number"));
    }

    /**
     * Lets the scroll listener store the page task it starts, so that refreshWagers and
     * loadInitialData can cancel it.
     */
    public void setWagerPageLoadTask(AsyncTask asyncTask) {
        wagerPageLoadTask = asyncTask;
    }

    /**
     * Holds the fragment through a WeakReference so that the listener attached to the dialog's
     * RecyclerView does not keep the fragment reachable by itself.
     */
    private static class WagerPageScrollListener extends EndlessScrollListener {

        WeakReference<BetHistoryFragment> fragmentRef;

        public WagerPageScrollListener(LinearLayoutManager layoutManager, BetHistoryFragment fragment) {
            super(layoutManager);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        // Loads the next page of wager results
        @Override
        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
            Log.e(getClass().getName(),"Page: " + page + " totalItemsCount: " + totalItemsCount);
            // The page number is only logged; the item count already in the list becomes
            // totalItems, which the started task can read through getTotalItems.
            fragmentRef.get().setTotalItems(totalItemsCount);
            fragmentRef.get().setWagerPageLoadTask(new WagerHistoryTask(fragmentRef.get()).execute(new String[0]));
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        session = new SessionManager(getActivity());

        // All views are resolved with getActivity().findViewById, so each id is searched across
        // the whole activity hierarchy rather than only this fragment's view.
        statsCard = (CardView) getActivity().findViewById(R.id.cvBetHistoryMainStats);
        optionsCard = (CardView) getActivity().findViewById(R.id.cvBetHistoryOptions);
        mainLayout = (RelativeLayout) getActivity().findViewById(R.id.betHistoryMainLayout);
        leagueTable = (TableLayout) getActivity().findViewById(R.id.tblBetHistoryOptionsLeagueList);

        endDateButton = (Button) getActivity().findViewById(R.id.btnSetEndDate);
        startDateButton = (Button) getActivity().findViewById(R.id.btnSetStartDate);
        refreshButton = (Button) getActivity().findViewById(R.id.btnRefresh);
        viewWagersButton = (Button) getActivity().findViewById(R.id.btnViewWagers);

        // Stored but not used by applyThemeBackground, which looks imgBg up again itself.
        backgroundImage = (ImageView) getActivity().findViewById(R.id.imgBg);

        wagersPlacedLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryWagersPlaced);
        wagersWonLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryWagersWon);
        wagersLostLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryWagersLost);
        wagersPushedLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryWagersPushed);

        averageRiskLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryAverageRisk);
        averagePayoutLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryAveragePayout);
        averageNetLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryAverageNet);
        averageRoiLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryAverageROI);

        maxRiskLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryMaxRisk);
        maxPayoutLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryMaxPayout);
        maxNetLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryMaxNet);
        maxRoiLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryMaxROI);

        totalRiskLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryTotalRisk);
        totalPayoutLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryTotalPayout);
        totalNetLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryTotalNet);
        totalRoiLabel = (TextView) getActivity().findViewById(R.id.lblBetHistoryTotalROI);

        applyThemeBackground();

        AlertDialog.Builder wagerResultsDialogBuilder = new AlertDialog.Builder(getContext());

        // The dialog's content comes from a layout resource, so its RecyclerView only exists after
        // the dialog is shown. That is why onClick shows the dialog before looking up
        // rvWagerResults.
        wagerResultsDialogBuilder.setView(R.layout.layout_bet_history_dialog_items);
        wagerResultsDialogBuilder.setTitle("Wager Results");

        wagerResultsDialogBuilder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        wagerResultsDialog = wagerResultsDialogBuilder.create();

        wagerAdapter = new WagerHistoryAdapter(new ArrayList<>());

        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // Must exist before loadInitialData runs, because that method calls reset on it.
        scrollListener = new WagerPageScrollListener(layoutManager, this);

        startDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        viewWagersButton.setOnClickListener(this);

        // Both lists are created before loadInitialData hands this fragment to the tasks, so the
        // tasks can read them through the getters.
        leagueCheckBoxes = new ArrayList<>();
        optionCheckBoxes = new ArrayList<>();

        Utils.applyCardTheme(statsCard);
        Utils.applyCardTheme(optionsCard);

        endDate = new Date();
        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colours while it is shown.
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        moneylineCheckBox = (CheckBox) getActivity().findViewById(R.id.chkBetHistoryOptionsMoneyline);
        spreadCheckBox = (CheckBox) getActivity().findViewById(R.id.chkBetHistoryOptionsSpread);
        totalCheckBox = (CheckBox) getActivity().findViewById(R.id.chkBetHistoryOptionsTotal);

        optionCheckBoxes.add(moneylineCheckBox);
        optionCheckBoxes.add(spreadCheckBox);
        optionCheckBoxes.add(totalCheckBox);

        // Obtain the shared Tracker instance.
        DaltaVoApplication application = (DaltaVoApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();

        // One screen-view hit is sent on each onViewCreated, so it is sent again every time the
        // view is recreated.
        Log.i("Analytics","Setting screen name: " + "Bet History");
        tracker.setScreenName("Bet History");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Kept last because it uses the cards, the adapter and the scroll listener set up above.
        loadInitialData();

    }

    /**
     * Normalises the picked day to 00:00:00.000 local time, so the range starts at the beginning
     * of that day. The month arrives zero-based from the DatePicker, which matches Calendar.MONTH.
     */
    private static class StartDateListener implements DatePickerDialog.OnDateSetListener {

        WeakReference<BetHistoryFragment> fragmentRef;

        private StartDateListener(BetHistoryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            fragmentRef.get().setStartDate(cal.getTime());
            fragmentRef.get().updateStartDateLabel();
        }
    }

    /**
     * Sets the picked day to 23:59:59.999 so that wagers placed at any time on the end day fall
     * inside the range.
     */
    private static class EndDateListener implements DatePickerDialog.OnDateSetListener {

        WeakReference<BetHistoryFragment> fragmentRef;

        private EndDateListener(BetHistoryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            fragmentRef.get().setEndDate(cal.getTime());
            fragmentRef.get().updateEndDateLabel();
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by id; a click on any other view falls through every branch and does
        // nothing.
        if (view.getId() == startDateButton.getId()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            if (startDatePicker == null) {
                startDatePicker = new DatePickerDialog(getActivity(), new StartDateListener(this),
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
            }

            // The allowed range runs from minStartDate up to now and is re-applied on each click,
            // because the picker object is reused.
            startDatePicker.getDatePicker().setMaxDate(new Date().getTime());
            startDatePicker.getDatePicker().setMinDate(minStartDate.getTime());

            startDatePicker.show();
        } else if (view.getId() == endDateButton.getId()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(endDate);
            if (endDatePicker == null) {
                endDatePicker = new DatePickerDialog(getActivity(), new EndDateListener(this),
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
            }

            endDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis() + 10000L);  // Small margin past the current time
            // The end picker cannot go before the current startDate, which is midnight of the
            // chosen start day.
            endDatePicker.getDatePicker().setMinDate(startDate.getTime());

            endDatePicker.show();
        } else if (view.getId() == refreshButton.getId()) {
            refreshData();
        } else if (view.getId() == viewWagersButton.getId()) {
            // Shown first so that findViewById on the dialog can find the RecyclerView its layout
            // creates.
            wagerResultsDialog.show();
            wagerResultsList = (RecyclerView)wagerResultsDialog.findViewById(R.id.rvWagerResults);
            wagerResultsList.setLayoutManager(layoutManager);
            wagerResultsList.setItemAnimator(new DefaultItemAnimator());
            wagerResultsList.setAdapter(wagerAdapter);

            wagerResultsList.addOnScrollListener(scrollListener);
            // Rebinds the rows so that wagers loaded while the dialog was closed appear at once.
            getWagerAdapter().notifyDataSetChanged();
            Log.e(getClass().getName(),"wager results size: " + getWagerAdapter().getWagers().size());
        }
    }

    /**
     * Stops the stats, league-list and first-wager tasks and closes the wager results dialog. A
     * running page load started by the scroll listener is not cancelled here.
     */
    @Override
    public void onDestroy() {
        if (statsLoadTask != null) statsLoadTask.cancel(true);
        if (leagueListLoadTask != null) leagueListLoadTask.cancel(true);
        if (firstWagerLoadTask != null) firstWagerLoadTask.cancel(true);
        if (wagerResultsDialog != null) wagerResultsDialog.dismiss();
        super.onDestroy();
    }
}
