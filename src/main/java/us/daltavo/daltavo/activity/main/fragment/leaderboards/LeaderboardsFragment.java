/*
 * Shows leaderboard filter spinners (board, range, league, bet type) in an options card and
 * fetches the league list and leaderboard entries through LeagueTask and LeaderboardTask, each of
 * which is handed this fragment. The adapters, spinners, lookup maps, offset and page size are
 * exposed through getters. Any spinner change or swipe refresh resets the offset to 0, clears the
 * shared results adapter and starts a fresh leaderboard load, cancelling one that is still
 * running. The view button opens a reusable dialog whose RecyclerView shows that adapter. Its
 * scroll listener sets the offset to the number of entries already loaded and loads the next page.
 * onViewCreated must finish before any load or reset, because it creates the views, adapters, maps
 * and results adapter that those methods use.
 */
package us.daltavo.daltavo.activity.main.fragment.leaderboards;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import us.daltavo.daltavo.DaltaVoApplication;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.animation.FadeInFromTransparentAnimation;
import us.daltavo.daltavo.animation.FadeOutToGoneAnimation;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.main.fragment.leaderboard.adapter.LeaderboardAdapter;
import us.daltavo.daltavo.activity.main.fragment.leaderboard.task.LeaderboardTask;
import us.daltavo.daltavo.activity.main.fragment.leaderboard.task.LeagueTask;
import us.daltavo.daltavo.activity.main.paging.EndlessScrollListener;
import us.daltavo.daltavo.model.League;
import us.daltavo.daltavo.model.Pair;
import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.util.SessionManager;
import us.daltavo.daltavo.util.Utils;

/**
 * Both refresh gestures and button clicks are routed to this fragment, so onRefresh and onClick
 * are the entry points for user actions besides the spinner listeners.
 */
public class LeaderboardsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    SwipeRefreshLayout swipeRefresh;

    /**
     * Each load keeps a handle on its running task so that a newer request can cancel it.
     */
    private AsyncTask leaderboardLoadTask;
    private AsyncTask leagueLoadTask;

    private RelativeLayout mainLayout;
    private CardView optionsCard;
    private Button viewButton;
    private Spinner boardSpinner;
    private Spinner rangeSpinner;
    private Spinner betTypeSpinner;
    private Spinner leagueSpinner;

    private ArrayAdapter<String> leagueAdapter;
    private ArrayAdapter<String> betTypeAdapter;
    private ArrayAdapter<String> boardAdapter;
    private ArrayAdapter<String> rangeAdapter;
    private LeaderboardAdapter resultsAdapter;

    private TextView leagueLabel;
    private TextView betTypeLabel;

    private RecyclerView resultsView;
    private LinearLayoutManager layoutManager;
    private LeaderboardScrollListener scrollListener;

    /**
     * Maps the short name shown in leagueSpinner back to its League. Each loadLeagues call
     * rebuilds it, starting with only the "All" league.
     */
    private HashMap<String, League> leaguesByName;
    /**
     * Maps each board label shown in boardSpinner to its Pair with a numeric id from 1 to 5. It is
     * filled once by populateOptions.
     */
    private HashMap<String, Pair> boardOptions;

    private SessionManager session;
    private com.google.android.gms.analytics.Tracker tracker;
    /**
     * Built once in onViewCreated and shown again on every click of the view button.
     */
    private Dialog resultsDialog;

    /**
     * Count of entries already loaded. It is 0 for a fresh query and is raised to the item count
     * by the scroll listener.
     */
    private int offset = 0;
    /**
     * Never changed in this class. It is exposed through getPageSize.
     */
    private int pageSize = 100;

    /**
     * Only the "Pro" and "Dark" themes touch the activity's imgBg view; any other theme leaves it
     * as the layout defines it.
     */
    private void applyTheme() {
        ThemePreferences preferences = new ThemePreferences();

        if (preferences.getTheme().equalsIgnoreCase("Pro")) {
            ImageView backgroundImage = (ImageView) getActivity().findViewById(R.id.imgBg);
            backgroundImage.setVisibility(View.VISIBLE);
        } else if (preferences.getTheme().equalsIgnoreCase("Dark")) {
            ImageView backgroundImage = (ImageView) getActivity().findViewById(R.id.imgBg);
            // Dark replaces the background image with plain black before showing it.
            backgroundImage.setImageResource(android.R.color.black);
            backgroundImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * loadLeagues first empties the league map and spinner back to the single "All" entry, then
     * both lists are fetched again.
     */
    private void reloadData() {
        loadLeagues();
        loadLeaderboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_leaderboards, container, false);
    }

    @Override
    public void onRefresh() {
        // The results are cleared before reloading so the new first page isn't appended to the old
        // rows.
        resetResults();
        reloadData();
    }

    @Override
    public void onAttach(Context context) {
        // Requires the host to be a MainActivity and the arguments to be set with
        // "section_number"; otherwise the cast or getInt call throws.
        super.onAttach(context);
        ((MainActivity) context).restoreActionBarTitle(getArguments().getInt("section_number"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        session = new SessionManager(getActivity());
        mainLayout = (RelativeLayout) getActivity().findViewById(R.id.highscores_main_layout);

        optionsCard = (CardView) getActivity().findViewById(R.id.cvLeaderboardOptions);
        viewButton = (Button) getActivity().findViewById(R.id.btnViewLeaderboard);

        boardSpinner = (Spinner) getActivity().findViewById(R.id.spnBoard);
        leagueSpinner = (Spinner) getActivity().findViewById(R.id.spnLeague);
        betTypeSpinner = (Spinner) getActivity().findViewById(R.id.spnBetType);
        rangeSpinner = (Spinner) getActivity().findViewById(R.id.spnRange);

        betTypeLabel = (TextView) getActivity().findViewById(R.id.lblBetTypeLabel);
        leagueLabel = (TextView) getActivity().findViewById(R.id.lblLeagueLabel);

        applyTheme();

        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Styling is applied to the card after applyTheme has set the background.
        Utils.applyCardTheme(optionsCard);

        leaguesByName = new HashMap<>();
        boardOptions = new HashMap<>();

        viewButton.setOnClickListener(this);

        // The adapters must exist before populateOptions, which fills them through the getters.
        setLeagueAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_layout));
        setBetTypeAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_layout));
        setBoardAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_layout));
        setRangeAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_layout));

        // The first board entry, "Current Networth", becomes the default selection, so the league
        // and bet-type controls start hidden once the spinner reports that selection.
        populateOptions();

        boardSpinner.setAdapter(getBoardAdapter());
        boardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The comparison uses the label added in populateOptions. The "Current Networth"
                // board has no league or bet-type filter, so those controls are hidden for it.
                if (boardSpinner.getSelectedItem().toString().equalsIgnoreCase("Current Networth")) {
                    hideLeagueOptions();
                } else {
                    showLeagueOptions();
                }

                // Every filter change restarts paging from offset 0 with an empty list.
                resetResults();
                loadLeaderboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        leagueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetResults();
                loadLeaderboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        betTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetResults();
                loadLeaderboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetResults();
                loadLeaderboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The adapters are attached after the listeners are set. The listeners call resetResults,
        // which needs resultsAdapter, created below before the spinners are laid out and report a
        // selection.
        betTypeSpinner.setAdapter(getBetTypeAdapter());
        leagueSpinner.setAdapter(getLeagueAdapter());
        rangeSpinner.setAdapter(getRangeAdapter());

        // Starts the league fetch; the leaderboard fetch is started at the end of this method.
        loadLeagues();

        // The cast requires the application class to be DaltaVoApplication.
        tracker = ((DaltaVoApplication) getActivity().getApplication()).getDefaultTracker();

        Log.i("Analytics", "Setting screen name: " + "Leaderboards");
        tracker.setScreenName("Leaderboards");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog inflates its own copy of this layout, so rvLeaderboards can only be found
        // through resultsDialog.
        builder.setView(R.layout.layout_leaderboard_dialog_items);
        builder.setTitle("Leaderboards");
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        resultsDialog = builder.create();

        // The username comes from the session details map.
        resultsAdapter = new LeaderboardAdapter(new ArrayList<>(), session.getUserDetails().get("username"), getActivity().getApplicationContext());
        // The layout manager and scroll listener are created once and reattached each time the
        // results dialog is shown.
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // The listener holds the fragment only weakly.
        scrollListener = new LeaderboardScrollListener(layoutManager, this);

        // Requests the first page, with the offset still at 0.
        loadLeaderboard();
    }

    public void setLeagueAdapter(ArrayAdapter<String> leagueAdapter) {
        this.leagueAdapter = leagueAdapter;
    }

    /**
     * Offset 0 plus an empty list is the start state for a new query. This clears the adapter's own
     * entry list in place.
     */
    public void resetResults() {
        setOffset(0);
        resultsAdapter.getEntries().clear();
        // Tells the list to drop the rows that were just removed from the entry list.
        resultsAdapter.notifyDataSetChanged();
    }

    public void showLeagueOptions() {
        // The fade-in only plays while the league label isn't already visible, so repeated
        // selections of league boards don't replay it.
        if (leagueLabel.getVisibility() != View.VISIBLE) {
            leagueLabel.startAnimation(new FadeInFromTransparentAnimation(leagueLabel));
            betTypeLabel.startAnimation(new FadeInFromTransparentAnimation(betTypeLabel));
            leagueSpinner.startAnimation(new FadeInFromTransparentAnimation(leagueSpinner));
            betTypeSpinner.startAnimation(new FadeInFromTransparentAnimation(betTypeSpinner));
        }

        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) viewButton.getLayoutParams();
        // addRule replaces the earlier BELOW anchor, which moves the button under the bet-type
        // spinner once those controls are shown.
        buttonParams.addRule(RelativeLayout.BELOW, betTypeSpinner.getId());
        viewButton.setLayoutParams(buttonParams);
    }

    public void hideLeagueOptions() {
        if (leagueLabel.getVisibility() != View.INVISIBLE) {
            leagueLabel.startAnimation(new FadeOutToGoneAnimation(leagueLabel));
            betTypeLabel.startAnimation(new FadeOutToGoneAnimation(betTypeLabel));
            betTypeSpinner.startAnimation(new FadeOutToGoneAnimation(betTypeSpinner));
            leagueSpinner.startAnimation(new FadeOutToGoneAnimation(leagueSpinner));
        }

        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) viewButton.getLayoutParams();
        // With league and bet type hidden, the button is anchored under the range spinner instead.
        buttonParams.addRule(RelativeLayout.BELOW, rangeSpinner.getId());
        viewButton.setLayoutParams(buttonParams);
    }

    public void loadLeagues() {
        //clear the leagues and the adapter
        getLeaguesByName().clear();
        getLeagueAdapter().clear();

        //add a default All league
        League all = new League(0, "All", "All Leagues");
        getLeagueAdapter().add(all.getShortName());
        getLeaguesByName().put(all.getShortName(), all);

        // Only a task in the RUNNING state is cancelled. cancel(true) also interrupts its
        // background thread.
        if (leagueLoadTask != null && leagueLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            leagueLoadTask.cancel(true);
        }

        // The task receives no string parameters. The new task handle replaces the old one, so a
        // later call can cancel this one.
        leagueLoadTask = new LeagueTask(this).execute(new String[0]);
    }

    public void loadLeaderboard() {
        if (leaderboardLoadTask != null && leaderboardLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            leaderboardLoadTask.cancel(true);
        }

        // Uses the same cancel-then-replace pattern as loadLeagues, so at most one leaderboard
        // task started here is left running.
        leaderboardLoadTask = new LeaderboardTask(this).execute(new String[0]);
    }

    public void populateOptions() {
        // Each board has a numeric id and a display label. The spinner shows the label, and
        // boardOptions maps it back to the id.
        Pair currentNetworth = new Pair(1, "Current Networth");
        Pair winRate = new Pair(2, "Win Rate");
        Pair profits = new Pair(3, "Profit");
        Pair wagersPlaced = new Pair(4, "Wagers Placed");
        Pair highestPayout = new Pair(5, "Highest Single Payout");

        boardOptions.put(currentNetworth.getLabel(), currentNetworth);
        boardOptions.put(winRate.getLabel(), winRate);
        boardOptions.put(profits.getLabel(), profits);
        boardOptions.put(wagersPlaced.getLabel(), wagersPlaced);
        boardOptions.put(highestPayout.getLabel(), highestPayout);

        // The order of these adds fixes the spinner order, which puts "Current Networth" first as
        // the default.
        getBoardAdapter().add(currentNetworth.getLabel());
        getBoardAdapter().add(winRate.getLabel());
        getBoardAdapter().add(profits.getLabel());
        getBoardAdapter().add(wagersPlaced.getLabel());
        getBoardAdapter().add(highestPayout.getLabel());
        getBoardAdapter().notifyDataSetChanged();

        // Bet types and ranges are plain strings with no id mapping kept here.
        getBetTypeAdapter().add("All");
        getBetTypeAdapter().add("Moneyline");
        getBetTypeAdapter().add("Spread");
        getBetTypeAdapter().add("Total");

        getRangeAdapter().add("1 Month");
        getRangeAdapter().add("3 Months");
        getRangeAdapter().add("6 Months");
        getRangeAdapter().add("YTD");
        getRangeAdapter().add("Year 2016");
        getRangeAdapter().add("Year 2017");
        getRangeAdapter().add("All Time");
    }

    public HashMap<String, League> getLeaguesByName() {
        return leaguesByName;
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    public SessionManager getSession() {
        return session;
    }

    public ArrayAdapter<String> getLeagueAdapter() {
        return leagueAdapter;
    }

    public ArrayAdapter<String> getBetTypeAdapter() {
        return betTypeAdapter;
    }

    public ArrayAdapter<String> getBoardAdapter() {
        return boardAdapter;
    }

    public Spinner getLeagueSpinner() {
        return leagueSpinner;
    }

    public Spinner getBoardSpinner() {
        return boardSpinner;
    }

    public Spinner getBetTypeSpinner() {
        return betTypeSpinner;
    }

    public CardView getOptionsCard() {
        return optionsCard;
    }

    /**
     * The first page uses 0; after a scroll-triggered page this holds the item count at that
     * moment.
     */
    public int getOffset() {
        return offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public HashMap<String, Pair> getBoardOptions() {
        return boardOptions;
    }

    public LeaderboardAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    public ArrayAdapter<String> getRangeAdapter() {
        return rangeAdapter;
    }

    public Spinner getRangeSpinner() {
        return rangeSpinner;
    }

    public void setBetTypeAdapter(ArrayAdapter<String> betTypeAdapter) {
        this.betTypeAdapter = betTypeAdapter;
    }

    public void setBoardAdapter(ArrayAdapter<String> boardAdapter) {
        this.boardAdapter = boardAdapter;
    }

    public void setRangeAdapter(ArrayAdapter<String> rangeAdapter) {
        this.rangeAdapter = rangeAdapter;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void onClick(View v) {
        // Only viewButton registers this listener, and the id check keeps other views from opening
        // the dialog.
        if (v.getId() == viewButton.getId()) {
            // The title is built as board, range, then league and bet type when they apply. For
            // example, "Win Rate -> 1 Month -> All -> Spread".
            StringBuilder dialogTitle = new StringBuilder(boardSpinner.getSelectedItem().toString());
            dialogTitle.append(" -> ").append(rangeSpinner.getSelectedItem().toString());

            // The empty branch leaves the league out when nothing is selected or the board is
            // "Current Networth".
            if (leagueSpinner.getSelectedItem() == null || boardSpinner.getSelectedItem().toString().equalsIgnoreCase("Current Networth")) {

            } else {
                dialogTitle.append(" -> ").append(leagueSpinner.getSelectedItem().toString());
            }

            // The bet type is left out under the same two conditions as the league.
            if (betTypeSpinner.getSelectedItem() == null || boardSpinner.getSelectedItem().toString().equalsIgnoreCase("Current Networth")) {

            } else {
                dialogTitle.append(" -> ").append(betTypeSpinner.getSelectedItem().toString());
            }

            resultsDialog.setTitle(dialogTitle.toString());
            resultsDialog.show();

            // The RecyclerView is looked up after show(), once the dialog has installed its
            // layout.
            resultsView = (RecyclerView) resultsDialog.findViewById(R.id.rvLeaderboards);
            resultsView.setLayoutManager(layoutManager);
            resultsView.setItemAnimator(new DefaultItemAnimator());
            resultsView.setAdapter(resultsAdapter);
            // The scroll listener is what triggers loading further pages while the dialog is
            // scrolled.
            resultsView.addOnScrollListener(scrollListener);

            // Refreshes the list so the dialog shows whatever entries are already loaded.
            resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A static nested class with a WeakReference, so the listener attached to the dialog's list
     * doesn't keep the fragment alive by itself.
     */
    private static class LeaderboardScrollListener extends EndlessScrollListener {
        private WeakReference<LeaderboardsFragment> fragmentRef;

        public LeaderboardScrollListener(LinearLayoutManager layoutManager, LeaderboardsFragment fragment) {
            super(layoutManager);

            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
            // Triggered only when new data needs to be appended to the list
            Log.e(getClass().getName(), "Page: " + page + " totalItemsCount: " + totalItemsCount);

            // Stores the number of items already loaded, not the page number passed in. After the
            // first 100 entries, offset becomes 100.
            fragmentRef.get().setOffset(totalItemsCount);
            // loadLeaderboard cancels any running load and then fetches again with the raised
            // offset. The entries are not cleared, so the new page follows the existing rows.
            fragmentRef.get().loadLeaderboard();
        }
    }
}
