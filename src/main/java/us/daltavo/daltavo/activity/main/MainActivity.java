/*
 * Hosts a navigation drawer with six content sections and runs in-app bankroll purchases. A drawer
 * selection arrives in onNavigationDrawerItemSelected, which puts a lazily created, cached
 * fragment into the container; restoreActionBarTitle stores a section title and restoreActionBar
 * shows it. Billing is set up in onCreate only on builds whose fingerprint lacks "generic". A
 * buyBankroll method starts a purchase, onActivityResult routes the result to the billing helper,
 * and purchaseListener then either hands the purchase to PurchaseTask or, for an already-owned
 * item, queries the inventory so queryInventoryListener consumes it. consumePendingPurchase
 * replays a purchase saved in shared preferences through the same startPurchaseTask path.
 */
package us.daltavo.daltavo.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.RegistrationIntentService;
import us.daltavo.daltavo.activity.main.fragment.bethistory.BetHistoryFragment;
import us.daltavo.daltavo.activity.main.fragment.transactions.TransactionLogFragment;
import us.daltavo.daltavo.activity.main.fragment.leaderboards.LeaderboardsFragment;
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.activity.main.fragment.navigationdrawer.NavigationDrawerFragment;
import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.activity.main.fragment.settings.SettingsFragment;
import us.daltavo.daltavo.activity.main.purchase.PurchaseTask;
import us.daltavo.daltavo.billing.util.BillingHelper;
import us.daltavo.daltavo.billing.util.BillingResult;
import us.daltavo.daltavo.billing.util.Inventory;
import us.daltavo.daltavo.billing.util.PurchaseData;
import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.util.Utils;

/**
 * Implements NavigationDrawerCallbacks so the drawer fragment can report which item was picked.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Cached section fragments, one per drawer entry; each is built on first request by its
     * getSectionN method and reused until clearFragments drops it.
     */
    private MainFragment section1Fragment;
    private PlaceBetFragment section2Fragment;
    private BetHistoryFragment section3Fragment;
    private LeaderboardsFragment section4Fragment;
    private SettingsFragment section5Fragment;
    private TransactionLogFragment section6Fragment;
    private DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Title applied when the drawer closes; while it is open, onDrawerOpened shows a fixed string
     * instead.
     */
    private String drawerTitle;
    /**
     * Last PurchaseTask started, kept so startPurchaseTask can cancel it if it is still running.
     */
    private AsyncTask purchaseTask;
    private BillingHelper billingHelper;
    /**
     * Billing callbacks are assigned in onCreate only when billingHelper is created there;
     * otherwise they stay null.
     */
    private BillingHelper.QueryInventoryFinishedListener queryInventoryListener;
    private BillingHelper.OnConsumeFinishedListener consumeListener;
    private BillingHelper.OnPurchaseFinishedListener purchaseListener;
    private ThemePreferences themePreferences;
    private Toolbar toolbar;
    /**
     * Section title: set from getTitle() in onCreate and by restoreActionBarTitle, shown by
     * restoreActionBar, and saved in onSaveInstanceState while the drawer is closed.
     */
    private CharSequence title;
    public void startPurchaseTask(PurchaseData responseData) {
        // Only a task in the RUNNING state is cancelled, with interruption allowed; a PENDING or
        // FINISHED task is just replaced, so one task at most is tracked. Callers are
        // consumePendingPurchase and purchaseListener on success.
        if( purchaseTask != null && purchaseTask.getStatus() == AsyncTask.Status.RUNNING )
            purchaseTask.cancel(true);

        // The task gets no string parameters; all of its input comes through the constructor.
        purchaseTask = new PurchaseTask(this, responseData).execute(new String[0]);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fm = getSupportFragmentManager();
        // Hides the soft keyboard using the content view's window token, so an open keyboard from
        // the old section does not stay over the new one.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.findViewById(android.R.id.content);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Drawer positions are zero-based and sections one-based: position 2 calls
        // getSection3Fragment(3), which stores section_number 3. A position outside 0 to 5 matches
        // no case, so the container keeps its current fragment.
        switch (position) {
            case 0:
                // replace removes whatever fragment is in R.id.container, and commit schedules the
                // change instead of running it at once.
                fm.beginTransaction().replace(R.id.container, getSection1Fragment(position + 1)).commit();
                break;
            case 1:
                fm.beginTransaction().replace(R.id.container, getSection2Fragment(position + 1)).commit();
                break;
            case 2:
                fm.beginTransaction().replace(R.id.container, getSection3Fragment(position + 1)).commit();
                break;
            case 3:
                fm.beginTransaction().replace(R.id.container, getSection4Fragment(position + 1)).commit();
                break;
            case 4:
                fm.beginTransaction().replace(R.id.container, getSection5Fragment(position + 1)).commit();
                break;
            case 5:
                fm.beginTransaction().replace(R.id.container, getSection6Fragment(position + 1)).commit();
                break;
        }
        // This only requests a garbage collection; the runtime may ignore it.
        System.gc();
    }

    /**
     * Takes the one-based section number, so 4 selects title_section4, and any other value leaves
     * title unchanged. It only stores the title; restoreActionBar must run afterwards to display
     * it.
     */
    public void restoreActionBarTitle(int section) {
        switch (section) {
            case 1:
                title = getString(R.string.title_section1);
                break;
            case 2:
                title = getString(R.string.title_section2);
                break;
            case 3:
                title = getString(R.string.title_section3);
                break;
            case 4:
                title = getString(R.string.title_section4);
                break;
            case 5:
                title = getString(R.string.title_section5);
                break;
            case 6:
                title = getString(R.string.title_section6);
                break;
        }
    }

    public MainFragment getSection1Fragment(int section) {
        // The section argument is used only when the fragment is first built; later calls return
        // the cached instance with its original arguments. The other five getters follow the same
        // pattern.
        if (section1Fragment == null) {
            section1Fragment = new MainFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", section);
            section1Fragment.setArguments(args);
        }
        return section1Fragment;
    }

    public PlaceBetFragment getSection2Fragment(int section) {
        if (section2Fragment == null) {
            section2Fragment = new PlaceBetFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", section);
            section2Fragment.setArguments(args);
        }
        return section2Fragment;
    }

    public BetHistoryFragment getSection3Fragment(int section) {
        if (section3Fragment == null) {
            section3Fragment = new BetHistoryFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", section);
            section3Fragment.setArguments(args);
        }
        return section3Fragment;
    }

    public LeaderboardsFragment getSection4Fragment(int section) {
        if (section4Fragment == null) {
            section4Fragment = new LeaderboardsFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", section);
            section4Fragment.setArguments(args);
        }
        return section4Fragment;
    }

    public SettingsFragment getSection5Fragment(int section) {
        if (section5Fragment == null) {
            section5Fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", section);
            section5Fragment.setArguments(args);
        }
        return section5Fragment;
    }

    /**
     * Drawer position 5 leads here with section 6, the last of the six cached fragments.
     */
    public TransactionLogFragment getSection6Fragment(int section) {
        if (section6Fragment == null) {
            section6Fragment = new TransactionLogFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", section);
            section6Fragment.setArguments(args);
        }
        return section6Fragment;
    }

    /**
     * Null until onCreate finds the drawer fragment after setContentView.
     */
    public NavigationDrawerFragment getNavigationDrawerFragment() {
        return navigationDrawerFragment;
    }

    /**
     * Resumes a purchase saved in "DaltaVoV2Prefs". An empty item type means nothing is pending,
     * and the JSON and signature are not checked here. This method does not clear the stored
     * values, so repeated calls pass the same data again.
     */
    public void consumePendingPurchase() {
        // Each of the three values is read from the same preferences file in private mode (0), and
        // a missing key yields an empty string.
        String itemType = getApplicationContext().getSharedPreferences("FunBetV2Prefs", 0).getString("pending_purchase_item_type", "");
        String jsonData = getApplicationContext().getSharedPreferences("FunBetV2Prefs", 0).getString("pending_purchase_raw_json", "");
        String signature = getApplicationContext().getSharedPreferences("FunBetV2Prefs", 0).getString("pending_purchase_signature", "");
        if (!itemType.equalsIgnoreCase("")) {
            try {
                startPurchaseTask(new PurchaseData(itemType, jsonData, signature));
            } catch (Exception ex) {
                Log.e(this.getClass().getName(), Utils.stackTraceToString(ex));
            }

        }
    }

    public void queryInventory() {
        // Needs billingHelper, which is null when onCreate skipped billing setup and after
        // onDestroy. The results go to queryInventoryListener.
        billingHelper.queryInventoryAsync(queryInventoryListener);
    }

    /**
     * Does nothing when no support action bar is set. onCreateOptionsMenu calls it while the
     * drawer is closed.
     */
    public void restoreActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /**
     * Each buyBankroll method starts a purchase of one product under its own request code, 10001
     * to 10004, which onActivityResult later passes to billingHelper; the outcome reaches
     * purchaseListener. All four need billingHelper to be non-null.
     */
    public void buyBankroll1k() {
        billingHelper.launchPurchaseFlow(this, "us.daltavo.daltavo.addtobankroll1k", 10001, purchaseListener, "purchasetokenbankroll1k");
    }
    public void buyBankroll5k() {
        billingHelper.launchPurchaseFlow(this, "us.daltavo.daltavo.addtobankroll5k", 10002, purchaseListener, "purchasetokenbankroll5k");
    }
    public void buyBankroll10k() {
        billingHelper.launchPurchaseFlow(this, "us.daltavo.daltavo.addtobankroll10k", 10003, purchaseListener, "purchasetokenbankroll10k");
    }
    public void buyBankroll1m() {
        billingHelper.launchPurchaseFlow(this, "us.daltavo.daltavo.addtobankroll1m", 10004, purchaseListener, "purchasetokenbankroll1m");
    }
    /**
     * A null billingHelper, on emulator builds or after onDestroy, goes straight to the default
     * handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Relies on drawerToggle, which onCreate creates.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar has to come before getSupportActionBar, or ab would be null and the
        // next line would throw.
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // Looked up after setContentView; setUp then attaches it to the DrawerLayout.
        navigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // title starts as the activity title until a section stores its own.
        title = getTitle();

        // Set up the drawer.
        navigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // The toggle is a listener on the same DrawerLayout that the drawer fragment received; it
        // drives the toolbar indicator and swaps the title on open and close.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {

                super.onDrawerOpened(view);
                MainActivity.this.getSupportActionBar().setTitle("Navigation!");
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                MainActivity.this.getSupportActionBar().setTitle(drawerTitle);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        // Without this registration the open and close callbacks above never fire.
        drawerLayout.addDrawerListener(drawerToggle);

        // In-app billing is only set up on real devices, not on emulators
        if (!Build.FINGERPRINT.contains("generic")) {
            Log.e("Build", "Build: " + Build.FINGERPRINT);

            // initialize billing
            billingHelper = new BillingHelper(MainActivity.this, "YOUR_BASE64_PUBLIC_KEY");
            // Setup finishes asynchronously; its result is only logged, and no flag records
            // whether it succeeded.
            billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {

                @Override
                public void onSetupFinished(BillingResult result) {
                    if (!result.isSuccess()) {
                        Log.e(this.getClass().getName(), "In-app Billing setup failed: " + result);
                    } else {
                        Log.d(this.getClass().getName(), "In-app Billing is set up OK");
                    }
                }

            });

            if (savedInstanceState != null) {
                // Reads back the title that onSaveInstanceState stored under KEY_STATE_TITLE.
                setTitle(savedInstanceState.getCharSequence("KEY_STATE_TITLE"));
            }

            // Runs after consumeAsync finishes. On success it only logs which product was
            // consumed, matched by SKU, and any other SKU is ignored. On failure it logs the
            // message and response code.
            consumeListener = new BillingHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(PurchaseData purchase, BillingResult result) {
                    if (result.isSuccess()) {
                        if (purchase.getSku().equals("us.daltavo.daltavo.addtobankroll1k")) {
                            Log.e("Purchase", "10k purchased and consumed.");
                        } else if (purchase.getSku().equals("us.daltavo.daltavo.addtobankroll5k")) {
                            Log.e("Purchase", "50k purchased and consumed.");
                        } else if (purchase.getSku().equals("us.daltavo.daltavo.addtobankroll10k")) {
                            Log.e("Purchase", "100k purchased and consumed.");
                        }  else if (purchase.getSku().equals("us.daltavo.daltavo.addtobankroll1m")) {
                            Log.e("Purchase", "1m purchased and consumed.");
                        }
                    } else {
                        Log.e("IAP ERROR", result.getMessage() + "\n" + result.getResponse());
                    }
                }
            };

            // Products are checked in the order 1k, 5k, 10k, 1m, and one item at most is consumed
            // per query, so any other owned items stay owned until another query runs.
            queryInventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                    if (result.isFailure()) {
                        Log.e("IAP ERROR", result.getMessage() + "\n" + result.getResponse());
                    } else {

                        // consume the first owned bankroll item
                        if (inv.hasPurchase("us.daltavo.daltavo.addtobankroll1k"))
                            billingHelper.consumeAsync(inv.getPurchase("us.daltavo.daltavo.addtobankroll1k"), consumeListener);
                        else if (inv.hasPurchase("us.daltavo.daltavo.addtobankroll5k"))
                            billingHelper.consumeAsync(inv.getPurchase("us.daltavo.daltavo.addtobankroll5k"), consumeListener);
                        else if (inv.hasPurchase("us.daltavo.daltavo.addtobankroll10k"))
                            billingHelper.consumeAsync(inv.getPurchase("us.daltavo.daltavo.addtobankroll10k"), consumeListener);
                        else if (inv.hasPurchase("us.daltavo.daltavo.addtobankroll1m"))
                            billingHelper.consumeAsync(inv.getPurchase("us.daltavo.daltavo.addtobankroll1m"), consumeListener);

                    }
                }
            };

            // Receives the outcome of each buyBankroll flow: a success goes through
            // startPurchaseTask, and a failure is logged.
            purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, PurchaseData info) {
                    if (result.isFailure()) {
                        Log.e("IAP ERROR", result.getMessage() + "\n" + result.getResponse());
                        // 7: item already owned, so look it up and consume it
                        if( result.getResponse() == 7 )
                            queryInventory();
                    } else {
                        startPurchaseTask(info);
                    }
                }
            };
        }

        try {
            // Runs each time onCreate runs. If the first start throws, the trace is printed and
            // one more start is tried, and an exception from that second call is not caught.
            startService(new Intent(this, RegistrationIntentService.class));
        } catch (Exception e) {
            e.printStackTrace();
            startService(new Intent(this, RegistrationIntentService.class));
        }
        themePreferences = new ThemePreferences();

    }
    /**
     * With the drawer closed, this inflates R.menu.main and re-applies the stored title. With it
     * open, default handling takes over, so the items of R.menu.main do not appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!navigationDrawerFragment.isDrawerOpen()) {
            // only show items in the action bar relevant to this screen
            // if the drawer is not showing.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDestroy() {
        // Nulling the helper after dispose makes onActivityResult fall back to the default
        // handling afterwards.
        if (billingHelper != null) billingHelper.dispose();
        billingHelper = null;

        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_settings is consumed with no further action; any other item goes to drawerToggle,
        // which returns true when it handled the home button by toggling the drawer.
        if (id == R.id.action_settings || drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore so that the drawer indicator matches whether the drawer is
        // open.
        drawerToggle.syncState();
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // While the drawer is open, the activity title is saved instead of the section title.
            // Any exception is printed and swallowed so that saving state continues.
            outState.putCharSequence("KEY_STATE_TITLE", navigationDrawerFragment.isDrawerOpen() ? getTitle() : title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops all six cached section fragments, so the next drawer selection builds fresh instances
     * with new arguments. The fragment now shown in the container is not removed.
     */
    public void clearFragments() {

        if (section6Fragment != null)
            section6Fragment = null;
        if (section5Fragment != null)
            section5Fragment = null;
        if (section2Fragment != null)
            section2Fragment = null;
        if (section1Fragment != null)
            section1Fragment = null;
        if (section4Fragment != null)
            section4Fragment = null;
        if (section3Fragment != null)
            section3Fragment = null;
    }
}
