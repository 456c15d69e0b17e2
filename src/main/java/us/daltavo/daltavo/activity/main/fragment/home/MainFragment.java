/*
 * Builds the home screen: onViewCreated binds the views and session, applies the theme, card
 * styling and analytics, wires every button, and then either shows the first-run tutorial or calls
 * refreshAll. refreshAll queues background tasks that each get this fragment and reach its views
 * through the public getters, which is how their data comes back to the screen. Pull-to-refresh,
 * closing the shop and dismissing the tutorial overlay all lead back to refreshAll. Task handles
 * are kept in fields so onDestroy can cancel them, and one countdown timer is shared statically
 * across instances.
 */
package us.daltavo.daltavo.activity.main.fragment.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import us.daltavo.daltavo.DaltaVoApplication;
import android.support.v7.widget.LinearLayoutManager;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.main.RecyclerItemClickListener;
import us.daltavo.daltavo.activity.main.StoreItem;
import us.daltavo.daltavo.activity.main.StoreItemAdapter;
import us.daltavo.daltavo.activity.main.fragment.polls.task.ActivePollsTask;
import us.daltavo.daltavo.activity.main.fragment.polls.task.BankrollAddonCheckTask;
import us.daltavo.daltavo.activity.main.fragment.polls.task.BankrollAddonCollectTask;
import us.daltavo.daltavo.activity.main.fragment.polls.task.BankrollProfileTask;
import us.daltavo.daltavo.activity.main.fragment.polls.task.LoadNewsTask;
import us.daltavo.daltavo.activity.main.fragment.polls.task.LoadWagersTask;
import us.daltavo.daltavo.activity.main.fragment.polls.task.SubmitSuggestionTask;
import us.daltavo.daltavo.activity.main.fragment.polls.task.UnseenNotificationsTask;
import us.daltavo.daltavo.activity.main.fragment.polls.task.VersionCheckTask;
import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.util.SessionManager;
import us.daltavo.daltavo.util.Utils;

/**
 * Registered as its own SwipeRefreshLayout listener in onViewCreated, so a pull gesture calls
 * onRefresh.
 */
public class MainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Argument key for the drawer section number; onAttach reads it from getArguments, so the
     * fragment must be created with an arguments bundle, and a bundle without the key yields
     * section 0.
     */
    private static final String KEY_SECTION_NUMBER = "section_number";
    /**
     * Static, so the timer is shared by every instance of this fragment and survives view
     * recreation; each timer still writes to the button of the fragment it was constructed with.
     */
    private static BankrollAddonCountdownTimer bonusTimer;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Handles of the background tasks this fragment starts; each field keeps only the most recent
     * task of its kind, and onDestroy cancels whatever they hold at that point.
     */
    private AsyncTask addonCheckTask;
    private AsyncTask profileTask;
    private AsyncTask wagersTask;
    private AsyncTask notificationsTask;
    private AsyncTask newsTask;
    /**
     * Filled only through setPendingTask, by code outside this class.
     */
    private AsyncTask pendingTask;
    private AsyncTask dailyBonusTask;
    private AsyncTask pollsTask;
    private AsyncTask versionCheckTask;
    private AsyncTask suggestionTask;
    private LinearLayout recentNewsLayout;
    private SessionManager session;
    private TextView bankrollLabel;
    private Button collectBonusButton;
    private Button highscoresButton;
    private Button settingsButton;
    private Button shopButton;
    private Button submitSuggestionButton;
    private Button betHistoryButton;
    private Button placeBetButton;
    private Button transactionLogButton;
    private Button gotItButton;
    private Button discordButton;
    private RelativeLayout homeMainLayout;
    private Dialog suggestionDialog;
    private Dialog shopDialog;
    private RelativeLayout instructionOverlay;
    private LinearLayout notificationsLayout;
    private CardView accountInfoCard;
    private CardView buttonsCard;
    private CardView extraCard;
    private CardView pollsCard;
    private ImageView bankrollIcon;
    private View newsHeader;
    private View newsFooter;
    private int cardHeight = 225;
    private LinearLayout pendingBetsLayout;
    private TextView suggestionLabel;
    private LinearLayout pollsLayout;
    private com.google.android.gms.analytics.Tracker analyticsTracker;
    private List<Object> homeItems;
    private List<StoreItem> shopItems;

    /**
     * Overwrites the shared reference without cancelling the previous timer, so an older timer
     * keeps ticking unless its owner cancels it first.
     */
    public static void setBonusTimer(BankrollAddonCountdownTimer bankrollAddonCountdownTimer) {
        bonusTimer = bankrollAddonCountdownTimer;
    }

    public static BankrollAddonCountdownTimer getBonusTimer() {
        return bonusTimer;
    }

    /**
     * Fills the view and session fields. Every setup step after it in onViewCreated dereferences
     * them.
     */
    private void bindViews() {
        this.bankrollLabel = (TextView) getView().findViewById(R.id.lblHomeBankroll);
        this.session = new SessionManager(getActivity().getApplicationContext());
        this.homeMainLayout = (RelativeLayout) getView().findViewById(R.id.home_main_layout);
        this.gotItButton = (Button) getView().findViewById(R.id.btnGOTIT1);
        this.highscoresButton = (Button) getView().findViewById(R.id.btnHighscores);
        this.shopButton = (Button) getView().findViewById(R.id.btnShop);
        this.settingsButton = (Button) getView().findViewById(R.id.btnSettings);
        this.submitSuggestionButton = (Button) getView().findViewById(R.id.btnSubmitSuggestion);
        // Looked up in the activity's hierarchy rather than the fragment's view, so this button,
        // like the notifications layout below, must be in the activity layout; otherwise the field
        // is null and setting its click listener in setupClickListeners fails.
        this.betHistoryButton = (Button) getActivity().findViewById(R.id.btnGoToBetHistory);
        this.placeBetButton = (Button) getView().findViewById(R.id.btnGoToPlaceBet);
        this.transactionLogButton = (Button) getView().findViewById(R.id.btnTransactionLog);
        this.discordButton = (Button) getView().findViewById(R.id.btnJoinDiscord);
        this.collectBonusButton = (Button) getView().findViewById(R.id.btnCollectWeeklyBonus);
        this.suggestionLabel = (TextView) getView().findViewById(R.id.lblHaveASuggestion);
        this.pendingBetsLayout = (LinearLayout) getView().findViewById(R.id.linlayPendingBets);
        this.notificationsLayout = (LinearLayout) getActivity().findViewById(R.id.linlayNotifications);
        this.recentNewsLayout = (LinearLayout) getView().findViewById(R.id.linlayRecentNews);
        this.instructionOverlay = (RelativeLayout) getView().findViewById(R.id.layoutInstructionOverlay);
        this.pollsLayout = (LinearLayout) getView().findViewById(R.id.linlayPolls);
        this.accountInfoCard = (CardView) getView().findViewById(R.id.cvAccountInfo);
        this.buttonsCard = (CardView) getView().findViewById(R.id.cvButtons);
        this.pollsCard = (CardView) getView().findViewById(R.id.cvPolls);
        this.bankrollIcon = (ImageView) getView().findViewById(R.id.imgBankrollIcon);
        this.newsHeader = getView().findViewById(R.id.lblNewsHeader);
        this.newsFooter = getView().findViewById(R.id.lblNewsFooter);
        this.homeItems = new ArrayList<>();
        this.swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_refresh_layout);
    }

    private int section = 0;

    private void setupCards() {
        Utils.applyCardTheme(this.accountInfoCard);
        Utils.applyCardTheme(this.buttonsCard);
        Utils.applyCardTheme(this.pollsCard);
    }

    private void applyTheme() {
        // Read on each view creation; getTheme must return a non-null name, since equalsIgnoreCase
        // is called on it.
        ThemePreferences themePreferences = new ThemePreferences();
        // Theme names compare case-insensitively. Any theme other than Pro or Dark leaves the
        // background image as the layout set it.
        if (themePreferences.getTheme().equalsIgnoreCase("Pro")) {
            ((ImageView) getActivity().findViewById(R.id.imgBg)).setVisibility(View.VISIBLE);
        } else if (themePreferences.getTheme().equalsIgnoreCase("Dark")) {
            // The background image lives in the activity layout; Dark swaps its drawable for solid
            // black before showing it, while Pro shows whatever drawable the layout already set.
            ImageView imgBg = (ImageView) getActivity().findViewById(R.id.imgBg);
            imgBg.setImageResource(android.R.color.black);
            imgBg.setVisibility(View.VISIBLE);
        }
    }

    private void setupAnalytics() {
        // The application must be a DaltaVoApplication for this cast. The tracker stored here is
        // also used by the collect, join and shop click handlers, so it has to be set before any
        // of those buttons can be tapped.
        this.analyticsTracker = ((DaltaVoApplication) getActivity().getApplication()).getDefaultTracker();
        Log.i("Analytics", "Setting screen name: Home");
        this.analyticsTracker.setScreenName("Home");
        // One screen-view hit is sent each time the view is created.
        this.analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setupClickListeners() {
        // The five navigation handlers share one pattern: the container is replaced with the
        // activity's section fragment, then the title and drawer selection are set. The section
        // number passed to the getter matches the drawer position, e.g. Leaderboards uses 4 for
        // both, and the two must stay in step.
        this.highscoresButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit() only schedules the transaction, so the title and drawer update below
                // run before the new fragment is actually shown.
                MainFragment.this.requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ((MainActivity) MainFragment.this.getActivity()).getSection4Fragment(4)).commit();
                // The title and drawer update sit in a try, so a failure there is logged and the
                // fragment switch already committed still stands.
                try {
                    MainActivity mainActivity = (MainActivity) MainFragment.this.getActivity();
                    mainActivity.getSupportActionBar().setTitle("Leaderboards");
                    mainActivity.getNavigationDrawerFragment().setSelectedPosition(4);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }
            }
        });
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainFragment.this.requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ((MainActivity) MainFragment.this.getActivity()).getSection5Fragment(5)).commit();
                try {
                    MainActivity mainActivity = (MainActivity) MainFragment.this.getActivity();
                    mainActivity.getSupportActionBar().setTitle("Settings");
                    mainActivity.getNavigationDrawerFragment().setSelectedPosition(5);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }
            }
        });
        this.transactionLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainFragment.this.requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ((MainActivity) MainFragment.this.getActivity()).getSection6Fragment(6)).commit();
                try {
                    MainActivity mainActivity = (MainActivity) MainFragment.this.getActivity();
                    mainActivity.getSupportActionBar().setTitle("Transactions");
                    mainActivity.getNavigationDrawerFragment().setSelectedPosition(6);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }
            }
        });
        this.placeBetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainFragment.this.requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ((MainActivity) MainFragment.this.getActivity()).getSection2Fragment(2)).commit();
                try {
                    MainActivity mainActivity = (MainActivity) MainFragment.this.getActivity();
                    mainActivity.getSupportActionBar().setTitle("Place Bet");
                    mainActivity.getNavigationDrawerFragment().setSelectedPosition(2);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }
            }
        });
        this.betHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainFragment.this.requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ((MainActivity) MainFragment.this.getActivity()).getSection3Fragment(3)).commit();
                try {
                    MainActivity mainActivity = (MainActivity) MainFragment.this.getActivity();
                    mainActivity.getSupportActionBar().setTitle("Bet History");
                    mainActivity.getNavigationDrawerFragment().setSelectedPosition(3);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }
            }
        });
        this.submitSuggestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every tap and stored in the field; the inner listeners
                // read the field when clicked, so they act on the dialog currently shown.
                MainFragment.this.suggestionDialog = new Dialog(MainFragment.this.getActivity());
                // The no-title feature must be requested before
                // setContentView, or the window throws.
                MainFragment.this.suggestionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                MainFragment.this.suggestionDialog.setContentView(R.layout.dialogue_enter_suggestion);
                Button submitLink = (Button) MainFragment.this.suggestionDialog.findViewById(R.id.btnConfirmSuggestion);
                Button cancelLink = (Button) MainFragment.this.suggestionDialog.findViewById(R.id.btnCancelSuggestion);
                final EditText suggestionInput = (EditText) MainFragment.this.suggestionDialog.findViewById(R.id.txtSuggestionInput);
                submitLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is trimmed but not checked, so an empty or blank entry is
                        // submitted as an empty string.
                        MainFragment.this.submitSuggestion(suggestionInput.getText().toString().trim());
                        MainFragment.this.suggestionDialog.dismiss();
                    }
                });
                cancelLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainFragment.this.suggestionDialog.dismiss();
                    }
                });
                MainFragment.this.suggestionDialog.show();
            }
        });
        this.collectBonusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is sent before the task starts, so it counts taps, not
                // successful collections.
                MainFragment.this.analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("Daily Bonus").build());
                // Every tap starts another collect task. The field keeps only the latest one, and
                // that is the one onDestroy cancels.
                MainFragment.this.dailyBonusTask = new BankrollAddonCollectTask(MainFragment.this).execute(new String[0]);
            }
        });
        this.discordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainFragment.this.analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("Joined Discord").build());
                Uri invite = Uri.parse("https://discord.example/invite");
                // ACTION_VIEW lets the system choose an app that can open the invite URI.
                Intent i = new Intent(Intent.ACTION_VIEW, invite);
                MainFragment.this.startActivity(i);
            }
        });
        this.shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shop dialog is rebuilt, with a new item list and adapter, on every tap.
                MainFragment.this.shopDialog = new Dialog(MainFragment.this.getActivity());
                MainFragment.this.shopDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                MainFragment.this.shopDialog.setContentView(R.layout.dialogue_shop);
                MainFragment.this.analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("Shop").build());
                Button cancelButton = (Button) MainFragment.this.shopDialog.findViewById(R.id.btnCancelPlaceBet);
                // Relabelled Done; closing the dialog through it also calls refreshAll, which
                // reloads the home data after any purchase made in the shop.
                cancelButton.setText("Done");
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainFragment.this.shopDialog.dismiss();
                        MainFragment.this.refreshAll();
                    }
                });
                RecyclerView recyclerView = (RecyclerView) MainFragment.this.shopDialog.findViewById(R.id.rvShop);
                // setHasFixedSize tells the RecyclerView that item changes do not change its own
                // size, letting it skip relayout; the item list here is fixed once built.
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(MainFragment.this.getContext()));
                MainFragment.this.shopItems = new ArrayList<>();
                // Item order matters: the click switch below maps positions 0 to 3 onto the four
                // purchase methods, so adding or reordering items means changing the cases too.
                MainFragment.this.shopItems.add(new StoreItem("$10,000 Bankroll Add-On", "Price: <font color='#ff0000'>$0.99</font><br>Our <em>get back in the game</em> package. $10,000 added to your bankroll, just like that.", R.drawable.ic_attach_money_green_500_48dp));
                MainFragment.this.shopItems.add(new StoreItem("$50,000 Bankroll Add-On", "Price: <font color='#ff0000'>$3.99</font><br>Need a little boost for this week's lineup? You just found it!", R.drawable.bankroll5k));
                MainFragment.this.shopItems.add(new StoreItem("$100,000 Bankroll Add-On", "Price: <font color='#ff0000'>$4.99</font><br>For those who are serious about becoming a <em>High Roller</em>.", R.drawable.bankroll10k));
                MainFragment.this.shopItems.add(new StoreItem("$1,000,000 Bankroll Add-On", "Price: <font color='#ff0000'>$19.99</font><br>For those who still aren't satisfied with the life of a <em>High Roller</em>.", R.drawable.bankroll1m));
                recyclerView.setAdapter(new StoreItemAdapter(MainFragment.this.shopItems));
                // The touch listener reports the tapped adapter position; for example, tapping the
                // third row gives position 2 and calls buyBankroll10k on the activity.
                recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(MainFragment.this.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        switch (position) {
                            case 0: {
                                ((MainActivity) MainFragment.this.getActivity()).buyBankroll1k();
                                break;
                            }
                            case 1: {
                                ((MainActivity) MainFragment.this.getActivity()).buyBankroll5k();
                                break;
                            }
                            case 2: {
                                ((MainActivity) MainFragment.this.getActivity()).buyBankroll10k();
                                break;
                            }
                            case 3: {
                                ((MainActivity) MainFragment.this.getActivity()).buyBankroll1m();
                                break;
                            }
                            // Any other position, which the four-item list cannot produce, does
                            // nothing.
                            default:
                                break;
                        }
                    }
                }));
                MainFragment.this.shopDialog.show();
            }
        });
        this.gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is set INVISIBLE before fading. A parent still draws a child
                // while an animation is attached, so the fade plays. Once the fade ends, the
                // overlay does not snap back to full opacity before GONE is applied.
                MainFragment.this.instructionOverlay.setVisibility(View.INVISIBLE);
                // Fade out over 350 ms; refreshAll runs only when it ends, so data loading waits
                // for the overlay to leave.
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(350);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        MainFragment.this.instructionOverlay.setVisibility(View.GONE);
                        // On first launch this is where the home data is first loaded, because
                        // onViewCreated skips refreshAll while the tutorial is pending.
                        MainFragment.this.refreshAll();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                MainFragment.this.instructionOverlay.startAnimation(fadeOut);
            }
        });
    }

    private void submitSuggestion(String suggestion) {
        // Cancel a submission that is still running before starting a new one
        if (this.suggestionTask != null && this.suggestionTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.suggestionTask.cancel(true);
        }
        // The suggestion text goes through the task's constructor, so execute gets an empty
        // parameter array.
        this.suggestionTask = new SubmitSuggestionTask(this, suggestion).execute(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads everything through refreshAll; the spinner is not stopped here,
        // and getSwipeRefresh exposes the layout to code outside this class.
        refreshAll();
    }

    @Override
    public void onAttach(Context context) {
        // The host must be a MainActivity or the cast below throws ClassCastException. The section
        // number restores the action bar title as soon as the fragment attaches, before its view
        // exists.
        super.onAttach(context);
        ((MainActivity) context).restoreActionBarTitle(getArguments().getInt(KEY_SECTION_NUMBER));
    }

    /**
     * Lets a task started elsewhere be cancelled together with this fragment's own tasks in onDestroy.
     */
    public void setPendingTask(AsyncTask pendingTask) {
        // One slot only: a second call replaces the first task, which onDestroy will then not
        // cancel.
        this.pendingTask = pendingTask;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first; every later step, and the tutorial's greeting, dereference the
        // fields it fills.
        bindViews();
        applyTheme();
        setupCards();
        setupAnalytics();
        setupClickListeners();
        this.swipeRefresh.setOnRefreshListener(this);
        // The four colours are cycled by the refresh spinner.
        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        this.homeMainLayout.setVisibility(View.VISIBLE);
        // The tutorial flag defaults to true, so a fresh install with nothing stored shows the
        // tutorial and skips refreshAll; showTutorial then stores false, so every later view
        // creation goes straight to refreshAll.
        if (getActivity().getApplicationContext().getSharedPreferences("DaltaVoPrefs", Context.MODE_PRIVATE).getBoolean("needsNavigationTut", true)) {
            showTutorial();
        } else {
            refreshAll();
        }
    }

    public void refreshAll() {
        // refreshAll is public and may run before bindViews has set the session, so it builds the
        // session itself in that case.
        if (this.session == null) {
            this.session = new SessionManager(getActivity().getApplicationContext());
        }
        // execute() uses AsyncTask's serial executor, so these seven tasks run one after another
        // in this order, behind any task already queued. Earlier references are overwritten, not
        // cancelled.
        this.versionCheckTask = new VersionCheckTask(this).execute(new String[0]);
        ((MainActivity) getActivity()).consumePendingPurchase();
        this.addonCheckTask = new BankrollAddonCheckTask(this).execute(new String[0]);
        this.profileTask = new BankrollProfileTask(this).execute(new String[0]);
        this.notificationsTask = new UnseenNotificationsTask(this).execute(new String[0]);
        this.wagersTask = new LoadWagersTask(this).execute(new String[0]);
        this.newsTask = new LoadNewsTask(this).execute(new String[0]);
        this.pollsTask = new ActivePollsTask(this).execute(new String[0]);
    }


    public void showTutorial() {
        // The greeting reads username from the session's user details map, so the session must be
        // bound first; setCancelable(false) leaves Continue as the only way to close the dialog.
        new android.support.v7.app.AlertDialog.Builder(getActivity()).setTitle("Welcome to Fun Bet!").setMessage("Hello " + this.session.getUserDetails().get("username") + ", welcome to Fun Bet! Since this is your first time here, we'll help you get around.").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The overlay starts INVISIBLE so only the animated drawing shows during the fade.
                // VISIBLE is set when the fade ends so the overlay stays up.
                MainFragment.this.instructionOverlay.setVisibility(View.INVISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                // An 850 ms fade in, slower than the 350 ms fade out used by the Got it button.
                fadeIn.setDuration(850);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        MainFragment.this.instructionOverlay.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                MainFragment.this.instructionOverlay.startAnimation(fadeIn);
            }
        }).create().show();
        // The flag is stored as soon as the dialog is shown, not when Continue is pressed, so
        // leaving the app at that point still skips the tutorial next time. apply() writes to disk
        // in the background.
        getActivity().getApplicationContext().getSharedPreferences("DaltaVoPrefs", Context.MODE_PRIVATE).edit().putBoolean("needsNavigationTut", false).apply();

    }

    /**
     * These getters hand the session and bound views to code that receives this fragment, such as
     * the countdown timer; each returns null until bindViews has run.
     */
    public SessionManager getSession() {
        return this.session;
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return this.swipeRefresh;
    }

    public TextView getBankrollLabel() {
        return this.bankrollLabel;
    }

    public Button getCollectBonusButton() {
        return this.collectBonusButton;
    }

    public LinearLayout getNotificationsLayout() {
        return this.notificationsLayout;
    }

    public LinearLayout getRecentNewsLayout() {
        return this.recentNewsLayout;
    }

    public CardView getAccountInfoCard() {
        return this.accountInfoCard;
    }

    public CardView getButtonsCard() {
        return this.buttonsCard;
    }

    public CardView getExtraCard() {
        return this.extraCard;
    }

    public CardView getPollsCard() {
        return this.pollsCard;
    }

    public LinearLayout getPendingBetsLayout() {
        return this.pendingBetsLayout;
    }

    public LinearLayout getPollsLayout() {
        return this.pollsLayout;
    }

    public ImageView getBankrollIconView() {
        return this.bankrollIcon;
    }

    public View getNewsHeader() {
        return this.newsHeader;
    }

    public View getNewsFooter() {
        return this.newsFooter;
    }

    /**
     * onDetach, onResume and onPause only call super and add no behaviour.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts a running task and has no effect on a finished one. versionCheckTask is
        // not in this list.
        if (this.addonCheckTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so none of these
            // tasks delivers a result to this fragment's views after destruction, and any still
            // queued never start.
            this.addonCheckTask.cancel(true);
        }
        if (this.dailyBonusTask != null) {
            this.dailyBonusTask.cancel(true);
        }
        if (this.profileTask != null) {
            this.profileTask.cancel(true);
        }
        if (this.notificationsTask != null) {
            this.notificationsTask.cancel(true);
        }
        if (this.wagersTask != null) {
            this.wagersTask.cancel(true);
        }
        if (this.newsTask != null) {
            this.newsTask.cancel(true);
        }
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
        }
        if (this.suggestionTask != null) {
            this.suggestionTask.cancel(true);
        }
        if (this.pollsTask != null) {
            this.pollsTask.cancel(true);
        }
        super.onDestroy();
    }



}
