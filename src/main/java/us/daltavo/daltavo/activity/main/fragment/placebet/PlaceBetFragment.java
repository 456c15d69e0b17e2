/*
 * Shows the user's account details and the upcoming contests of one league, chosen from a spinner,
 * all loaded by background tasks. onViewCreated binds the views first, then starts the account
 * task and the league-list task. updateLeagues fills the spinner and calls reloadBets, which
 * starts LeagueContestsTask for the selected league. showContests reads that league from
 * contestsByLeague and queues one delayed add task per upcoming contest in betCardTasks. Every
 * task is given this fragment, so the public methods and getters are what it can reach. refresh,
 * reloadBets and onDestroy cancel the queued tasks before anything new is drawn or the fragment
 * goes away.
 */
package us.daltavo.daltavo.activity.main.fragment.placebet;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.main.fragment.placebet.task.CountdownAddTask;
import us.daltavo.daltavo.activity.main.fragment.placebet.task.DelayedAddTask;
import us.daltavo.daltavo.activity.main.fragment.placebet.task.LeagueContestsTask;
import us.daltavo.daltavo.activity.main.fragment.placebet.task.LeaguesTask;
import us.daltavo.daltavo.activity.main.fragment.placebet.task.UserInfoTask;
import us.daltavo.daltavo.model.Contest;
import us.daltavo.daltavo.model.League;
import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.util.Layouts;
import us.daltavo.daltavo.util.SessionManager;
import us.daltavo.daltavo.util.Utils;

public class PlaceBetFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private String lastLeague = "";
    private int defaultLimit = 225;
    private boolean isLoading = false, hasLoaded = false;

    private TableLayout linesTable;
    private SessionManager sessionManager;
    /**
     * Keyed by the league name exactly as the spinner shows it, since showContests looks leagues
     * up by the selected item's text; bindViews creates a new empty map on each view creation.
     */
    private HashMap<String, League> contestsByLeague;
    private CheckBox defaultLeagueCheck;
    private Spinner leagueSpinner;

    private LinearLayout contestCardsLayout;
    private RelativeLayout mainLayout;
    private CardView accountInfoCard, leagueSelectionCard;
    private RadioButton contestViewRadio, classicViewRadio;
    private SwipeRefreshLayout refreshLayout;
    private TextView bankrollLabel;
    private ArrayAdapter<String> leagueAdapter;
    private ScrollView scrollView;
    private ImageButton helpLayoutButton, helpBetTypeButton;
    /**
     * Boolean wrapper that onItemSelected unboxes, so bindViews must set it before the spinner can
     * fire its first selection event.
     */
    private Boolean selectionPending;
    private RelativeLayout tutorialLayout;
    private Button gotItButton;

    /**
     * Per-contest add tasks queued by showContests, kept so cancelBetCards can stop cards for a
     * league that is no longer shown; betRowTasks is only ever cancelled and cleared here.
     */
    private ArrayList<AsyncTask> betCardTasks = new ArrayList<>(), betRowTasks = new ArrayList<>();

    /**
     * Only the newest task of each kind is kept; starting another overwrites the handle without
     * cancelling the old one, and onDestroy cancels whatever each field holds.
     */
    private AsyncTask contestsTask, pendingTask, leagueTask, accountTask;

    private ThemePreferences userSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_place_bet, container, false);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        ((MainActivity) c).restoreActionBarTitle(getArguments().getInt("section_number"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userSettings = new ThemePreferences();

        // Must run first: every later step uses the fields it sets, setupLeagueSpinner needs the
        // adapter it creates, and it arms selectionPending before the spinner gets an adapter.
        bindViews();
        applyBackground();
        setupViewRadios();
        setupCardViews();
        startAccountTask();
        setupLeagueSpinner();
        // The same league-list task that refresh() starts; the handle is kept so onDestroy can
        // cancel it.
        contestsTask = new LeaguesTask(this).execute();

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes sure the tutorial is shown, so the fade-out is visible, before the
                // animation starts.
                tutorialLayout.setVisibility(View.VISIBLE);

                // Create the fade out animation
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(350);

                // Add the listener to toggle visibility after fade out animation
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // An AlphaAnimation does not keep its end state by default, so without
                        // GONE here the layout would snap back to full opacity and keep taking
                        // space and touches.
                        tutorialLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                tutorialLayout.startAnimation(fadeOutAnimation);
            }
        });

        defaultLeagueCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only checking the box saves a default; unchecking it leaves the stored league as
                // it was. The case-insensitive compare skips the write when the names differ only
                // in case, which also happens when the spinner listener checks the box itself.
                if(isChecked) {
                    if(getLeagueSpinner().getSelectedItem() != null &&
                            !userSettings.getLeague().equalsIgnoreCase(getLeagueSpinner().getSelectedItem().toString())) {
                        userSettings.setLeague(getLeagueSpinner().getSelectedItem().toString());
                    }
                }
            }
        });
    }

    private void setupViewRadios() {
        classicViewRadio.setOnClickListener(this);
        contestViewRadio.setOnClickListener(this);

        // Only the classic radio is checked from code; otherwise both radios keep whatever state
        // the inflated layout gave them.
        if(userSettings.getLayoutType().equalsIgnoreCase(classicViewRadio.getText().toString())) {
            classicViewRadio.setChecked(true);
        }
    }

    private void setupCardViews() {
        Utils.applyCardTheme(accountInfoCard);
        Utils.applyCardTheme(leagueSelectionCard);
    }

    private void setupLeagueSpinner() {
        leagueSpinner.setAdapter(getLeagueAdapter());
        leagueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Read on every selection so a default saved through the checkbox since the last
                // event is used.
                final String defaultLeague = userSettings.getLeague();

                if(position > -1) {

                    if(!selectionPending) {

                        // Keeps the checkbox in step with whether the newly chosen league is the
                        // stored default, then loads that league's contests.
                        if(leagueSpinner.getSelectedItem().toString().equalsIgnoreCase(defaultLeague)) {
                            defaultLeagueCheck.setChecked(true);
                        } else {
                            defaultLeagueCheck.setChecked(false);
                        }

                        reloadBets();
                    } else {

                        // First selection after the views are bound: select the default league instead
                        selectionPending = false;

                        // Selecting the position that is already selected fires no new selection
                        // event. So when the default is already at position, the reload must happen here;
                        // otherwise the event this call triggers does the reload. If the default
                        // is not in the list, getPosition gives -1, which never equals position.
                        getLeagueSpinner().setSelection(getLeagueAdapter().getPosition(defaultLeague));

                        // Example: the default sits at position 2 and the first event reports
                        // position 0, so setSelection(2) fires a second event that takes the
                        // branch above. If the default is already at 0, no event follows and the
                        // reload happens here.
                        if(getLeagueAdapter().getPosition(defaultLeague) == position) {
                            defaultLeagueCheck.setChecked(true);
                            reloadBets();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void applyBackground() {

        // Uses the activity's background image: "Pro" shows it as it is, "Dark" swaps in plain
        // black, and any other theme leaves it untouched.
        if(userSettings.getTheme().equalsIgnoreCase("Pro")) {
            ((ImageView) getActivity().findViewById(R.id.imgBg)).setVisibility(View.VISIBLE);
        } else if(userSettings.getTheme().equalsIgnoreCase("Dark")) {
            final ImageView bg = ((ImageView) getActivity().findViewById(R.id.imgBg));
            bg.setImageResource(android.R.color.black);
            bg.setVisibility(View.VISIBLE);
        }
    }

    private void loadLeague(String leagueName) {
        // Overwrites leagueTask, so only the newest league load can be cancelled in onDestroy.
        leagueTask = new LeagueContestsTask(this, leagueName).execute();
    }

    public void setLeagueAdapter(ArrayAdapter<String> leagueAdapter) {
        this.leagueAdapter = leagueAdapter;
    }

    /**
     * Replaces the spinner entries with the given names in order, then reloads. With an empty list
     * nothing is selected, so reloadBets only clears the cards.
     */
    public void updateLeagues(ArrayList<String> leagueNames) {
        getLeagueAdapter().clear();

        for(int i = 0; i < leagueNames.size(); i++) {
            getLeagueAdapter().add(leagueNames.get(i));
        }

        getLeagueAdapter().notifyDataSetChanged();

        reloadBets();
    }

    /**
     * Cancels pending card tasks and empties the card list before loading, so cards from the
     * previous league never mix with the new ones; with no selection it only clears.
     */
    public void reloadBets() {
        cancelBetCards();
        contestCardsLayout.removeAllViews();

        if(leagueSpinner.getSelectedItem() != null) {
            loadLeague(leagueSpinner.getSelectedItem().toString());
        }
    }

    public void bindViews() {
        linesTable = (TableLayout) getView().findViewById(R.id.tblLines);
        contestsByLeague = new HashMap<>();
        sessionManager = new SessionManager(getActivity());

        mainLayout = (RelativeLayout) getView().findViewById(R.id.place_bet_main_layout);
        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
        gotItButton = (Button) getView().findViewById(R.id.btnGOTIT1);
        bankrollLabel = (TextView) getView().findViewById(R.id.lblBankrollPlaceBet);
        tutorialLayout = (RelativeLayout) getView().findViewById(R.id.layoutPlaceBetTut);
        defaultLeagueCheck = (CheckBox) getView().findViewById(R.id.chkDefaultLeague);
        leagueSpinner = (Spinner) getView().findViewById(R.id.spinner);
        accountInfoCard = (CardView) getView().findViewById(R.id.cvPlaceBetAccountInfo);
        leagueSelectionCard = (CardView) getView().findViewById(R.id.cvPlaceBetLeagueSelection);
        helpBetTypeButton = (ImageButton)getView().findViewById(R.id.btnHelpBetType);
        helpLayoutButton = (ImageButton)getView().findViewById(R.id.btnHelpLayoutType);
        contestViewRadio = (RadioButton)getView().findViewById(R.id.rdbViewByContest);
        classicViewRadio = (RadioButton)getView().findViewById(R.id.rdbClassicView);
        contestCardsLayout = (LinearLayout)getView().findViewById(R.id.linlayContestCards);
        scrollView = (ScrollView)getView().findViewById(R.id.svScroll);


        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mainLayout.setVisibility(View.VISIBLE);
        leagueSpinner.setVisibility(View.VISIBLE);
        defaultLeagueCheck.setVisibility(View.VISIBLE);
        bankrollLabel.setVisibility(View.VISIBLE);

        // Built on the application context and stored here so setupLeagueSpinner can attach it; it
        // starts empty until updateLeagues fills it.
        setLeagueAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_layout));

        // Arms the first-selection path in the spinner listener, which swaps the first selection
        // for the stored default league.
        selectionPending = true;
    }

    public void startAccountTask() {
        accountTask = new UserInfoTask(this).execute();
    }

    /**
     * Unlike reloadBets, reloads the account info and the whole league list rather than one
     * league's contests, then scrolls back to the top. It runs on a swipe and when either layout
     * radio is clicked.
     */
    public void refresh() {
        cancelBetCards();
        contestCardsLayout.removeAllViews();

        startAccountTask();
        contestsTask = new LeaguesTask(this).execute();
        getScrollView().smoothScrollTo(0, 0);
    }

    /**
     * cancel(true) also interrupts running tasks; null entries are skipped, and the list is
     * emptied so the same tasks are not cancelled again.
     */
    public void cancelBetCards() {

        if(betCardTasks != null) {
            for(int i = 0; i < betCardTasks.size(); i++) {
                if(betCardTasks.get(i) != null) {
                    betCardTasks.get(i).cancel(true);
                }
            }

            betCardTasks.clear();
        }
    }

    public void cancelBetRows() {

        if(betRowTasks != null) {

            for(int i = 0; i < betRowTasks.size(); i++) {
                if(betRowTasks.get(i) != null) {
                    betRowTasks.get(i).cancel(true);
                }
            }

            betRowTasks.clear();
        }

    }

    /**
     * Expects the spinner to have a selection whose league is already stored in contestsByLeague;
     * contests that have already started are skipped.
     */
    public void showContests() {

        final League league = getContestsByLeague().get(leagueSpinner.getSelectedItem().toString());
        final ArrayList<Contest> contests = league.getContests();
        int upcomingCount = 0;
        long delay;

        for(int i = 0; i < contests.size(); i++) {

            if(!contests.get(i).hasStarted()) {

                upcomingCount++;

                // The first five upcoming contests get a delay of 250 and later ones 125. With
                // seven upcoming contests the delays are 250 five times, then 125 twice.
                if(upcomingCount > 5) {
                    delay = 125;
                } else {
                    delay = 250;
                }

                // If neither layout radio is checked, no task is queued, but the contest still
                // counts toward upcomingCount.
                if(contestViewRadio.isChecked()) {
                    betCardTasks.add(new CountdownAddTask(this, contests.get(i), delay).execute());
                } else if(classicViewRadio.isChecked()) {
                    betCardTasks.add(new DelayedAddTask(this, contests.get(i), delay).execute());
                }
            }
        }

        // When no contest is upcoming, a placeholder card naming the league is built instead of
        // any contest cards.
        if(upcomingCount == 0) {
            final CardView noContestsCard = new CardView(getContext());
            noContestsCard.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(65)));

            final RelativeLayout noContestsLayout = new RelativeLayout(getContext());
            noContestsLayout.setLayoutParams(Layouts.matchWidthFrame);

            final TextView noContestsLabel = new TextView(getContext());

            noContestsLabel.setText("There are currently no " + league.getShortName() + " contests available");

            final RelativeLayout.LayoutParams layoutParams = Layouts.wrapRelative;

            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.setMargins(Utils.dpToPx(5), Utils.dpToPx(10), Utils.dpToPx(5), Utils.dpToPx(10));

            noContestsLabel.setLayoutParams(layoutParams);
            noContestsLabel.setGravity(Gravity.CENTER);
            noContestsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            noContestsLabel.setTextColor(Color.BLACK);

            noContestsLayout.addView(noContestsLabel);
            noContestsCard.addView(noContestsLayout);
            Utils.applyCardTheme(noContestsCard);
            // Added while invisible and then handed to FadeInAnimation, so the card does not
            // appear before its animation starts.
            noContestsCard.setVisibility(View.INVISIBLE);

            contestCardsLayout.addView(noContestsCard);

            // Apply animation
            noContestsCard.startAnimation(new FadeInAnimation(noContestsCard));
        } else {
            // The swipe indicator is switched off here only when contests were queued.
            getRefreshLayout().setRefreshing(false);
        }
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public HashMap<String, League> getContestsByLeague() {
        return contestsByLeague;
    }

    public ArrayAdapter<String> getLeagueAdapter() {
        return leagueAdapter;
    }

    public CardView getAccountInfoCard() {
        return accountInfoCard;
    }

    public CardView getLeagueSelectionCard() {
        return leagueSelectionCard;
    }

    public TextView getBankrollLabel() {
        return bankrollLabel;
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    public Spinner getLeagueSpinner() {
        return leagueSpinner;
    }

    public LinearLayout getContestCardsLayout() {
        return contestCardsLayout;
    }

    @Override
    public void onClick(View view) {

        // Both radios route here. The radio's label is stored as the layout type, which
        // setupViewRadios compares against on the next view creation, and refresh rebuilds the
        // cards so showContests picks the matching task type.
        if(view.getId() == contestViewRadio.getId()) {
            userSettings.setLayoutType(contestViewRadio.getText().toString());
            refresh();
        }

        if(view.getId() == classicViewRadio.getId()) {
            userSettings.setLayoutType(classicViewRadio.getText().toString());
            refresh();
        }

    }

    @Override
    public void onDestroy() {

        // Cancels every task this fragment started, with interruption, before super.onDestroy().
        if(leagueTask != null) {
            leagueTask.cancel(true);
        }

        if(contestsTask != null) {
            contestsTask.cancel(true);
        }

        if(accountTask != null) {
            accountTask.cancel(true);
        }

        if(pendingTask != null) {
            pendingTask.cancel(true);
        }

        // Also cancels the queued card and row tasks and clears both lists.
        cancelBetCards();
        cancelBetRows();

        System.gc();

        super.onDestroy();
    }
}
