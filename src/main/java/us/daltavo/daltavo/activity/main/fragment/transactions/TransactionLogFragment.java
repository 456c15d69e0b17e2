/*
 * Shows the user's transaction log in a list with pull-to-refresh that asks for more entries as
 * the user scrolls. onViewCreated applies the theme background, wires the RecyclerView, adapter,
 * layout manager and scroll listener, reports a screen view to analytics and starts the first
 * load. The loading itself is done by LoadTransactionLogsTask, which is given this fragment.
 * totalItems and pageSize are shared with the nested scroll listener through getters and setters.
 * A pull-to-refresh empties the adapter and loads again.
 */
package us.daltavo.daltavo.activity.main.fragment.transactions;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import us.daltavo.daltavo.DaltaVoApplication;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.main.fragment.transactionlist.TransactionLogAdapter;
import us.daltavo.daltavo.activity.main.fragment.transactionfetch.LoadTransactionLogsTask;
import us.daltavo.daltavo.activity.main.paging.EndlessScrollListener;
import us.daltavo.daltavo.animation.FadeOutAnimation;
import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.util.SessionManager;

public class TransactionLogFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout swipeRefreshLayout;
    private com.google.android.gms.analytics.Tracker tracker;
    private SessionManager sessionManager;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Owns the rows on screen; a refresh clears its transaction list in place rather than
     * replacing the adapter.
     */
    private TransactionLogAdapter adapter;
    // Store a member variable for the listener
    private ScrollListener scrollListener;
    /**
     * At most one load is kept; loadTransactionLogs cancels a running one before starting
     * another.
     */
    private AsyncTask loadTask;

    // The items will be loaded in increments of page size
    private int totalItems = -1;
    /**
     * Paging threshold: onLoadMore asks for more only once at least this many items are shown.
     */
    private int pageSize = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are looked up afterwards, in onViewCreated, once this layout is attached.
        return inflater.inflate(R.layout.fragment_transaction_log, container, false);
    }

    @Override
    public void onRefresh() { // From swipe.refresh
        Log.e(getClass().getName(), "onRefresh");
        reloadTransactionLogs();
    }

    private void reloadTransactionLogs() {
        Log.e(getClass().getName(), "reloadTransactionLogs");
        // Hide the recyclerView
        if(recyclerView.getVisibility() == View.VISIBLE) {
            recyclerView.startAnimation(new FadeOutAnimation(recyclerView)); // Try and start the fadeout animation.
        }

        // Sets the count to 0, not the -1 used at creation, then empties the list in place and
        // tells the adapter, so stale rows vanish before the reload.
        setTotalItems(0);
        getAdapter().getTransactions().clear();
        getAdapter().notifyDataSetChanged();

        loadTransactionLogs();
    }

    /**
     * Restores the action bar title from the section_number argument; the cast needs the host to
     * be MainActivity, and the fragment must have been given that argument.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((MainActivity) context).restoreActionBarTitle(getArguments().getInt("section_number"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        applyThemeBackground();

        sessionManager = new SessionManager(getActivity());
        // Found through the activity rather than this fragment's view, so these ids must be unique
        // in the activity's view hierarchy.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.rvTransactions);
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Obtain the shared Tracker instance.
        DaltaVoApplication application = (DaltaVoApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();
        Log.i("Analytics", "Setting screen name: " + "Transaction Logs");
        tracker.setScreenName("Transaction Logs");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The adapter starts with an empty list and the session's username, read once here.
        adapter = new TransactionLogAdapter(new ArrayList<>(), sessionManager.getUserDetails().get("username"), getActivity().getApplicationContext());

        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // Holds this fragment weakly and calls loadTransactionLogs from onLoadMore.
        scrollListener = new ScrollListener(layoutManager, this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);

        adapter.notifyDataSetChanged(); // notify the adapter of dataset change
        // With the empty list just passed in, this sets totalItems back to -1, the value the field
        // starts with.
        if (adapter.getItemCount() == 0) { // if we just created a new empty adapter for some reason, it will return 0
            totalItems = -1; // initializing value
        }

        Log.e(getClass().getName(), "OnViewCreated");

        // First load; onRefresh and the scroll listener later call the same method.
        loadTransactionLogs();
    }

    /**
     * Only the Pro and Dark themes, matched without regard to case, show the background image;
     * Dark also paints it black, and any other theme leaves it as the layout defines it.
     */
    private void applyThemeBackground() {
        ThemePreferences themePreference = new ThemePreferences();

        if(themePreference.getTheme().equalsIgnoreCase("Pro")) {
            ImageView imgBg = (ImageView) getActivity().findViewById(R.id.imgBg);
            imgBg.setVisibility(View.VISIBLE);
        }else if(themePreference.getTheme().equalsIgnoreCase("Dark")) {
            ImageView imgBg = (ImageView) getActivity().findViewById(R.id.imgBg);
            imgBg.setImageResource(android.R.color.black);
            imgBg.setVisibility(View.VISIBLE);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public int getPageSize() {
        return pageSize;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void loadTransactionLogs() {
        // A finished or pending task is left alone; only a running one is cancelled, with
        // interruption allowed, before the new task replaces it in the field.
        if(loadTask != null) {
            if(loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
        }

        Log.e(getClass().getName(), "loadTransactionLogs()");
        loadTask = new LoadTransactionLogsTask(this).execute();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public TransactionLogAdapter getAdapter() {
        return adapter;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    // Define the listener of type EndlessScrollListener
    private static class ScrollListener extends EndlessScrollListener {
        private WeakReference<TransactionLogFragment> fragmentRef;

        public ScrollListener(LinearLayoutManager layoutManager, TransactionLogFragment fragment) {
            super(layoutManager);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
            Log.e(getClass().getName(), "Page: " + page + " totalItemsCount: " + totalItemsCount);

            // Asks for more only when a full page is already shown; with pageSize 100, a count of
            // 40 requests nothing, while 100 stores 100 in totalItems and starts a load.
            if (totalItemsCount >= fragmentRef.get().getPageSize()) {
                fragmentRef.get().setTotalItems(totalItemsCount); // Update our totalItems

                fragmentRef.get().loadTransactionLogs();
            }
        }
    }
}
