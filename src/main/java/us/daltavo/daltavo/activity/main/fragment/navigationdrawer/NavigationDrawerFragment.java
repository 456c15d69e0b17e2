/*
 * Builds and runs the app's navigation drawer: a ListView of six section titles inside a
 * DrawerLayout, tied to the action bar home button through an ActionBarDrawerToggle. Row clicks
 * and onCreate both go through selectItem, which records the zero-based position, checks the row,
 * closes the drawer and tells the host activity through NavigationDrawerCallbacks. The host must
 * implement that interface and must call setUp after the fragment is attached, because the toggle,
 * the DrawerLayout and the drawer container view are all wired there, and options handling relies
 * on the toggle. The selected position survives recreation through the saved-instance Bundle, and
 * whether the user has ever opened the drawer is kept in default shared preferences.
 */
package us.daltavo.daltavo.activity.main.fragment.navigationdrawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.MainActivity;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment
{

    /**
     * Bundle key under which onSaveInstanceState stores currentPosition and onCreate reads it
     * back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Default shared-preferences key for the flag set the first time the user opens the drawer; it
     * is read in onCreate.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    public NavigationDrawerFragment() {}

    private NavigationDrawerCallbacks callbacks;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    /**
     * Zero-based row of the selected section; it stays 0 until a click, a restored Bundle or
     * setSelectedPosition changes it.
     */
    private int currentPosition = 0;
    /**
     * True only when onCreate received a saved Bundle, meaning the position came from a previous
     * instance.
     */
    private boolean fromSavedState;
    private boolean userLearnedDrawer;


    /**
     * Shows the app name as the action bar title; onCreateOptionsMenu calls it only while the
     * drawer is open.
     */
    private void showGlobalContextActionBar()
    {
        android.support.v7.app.ActionBar actionBar = getActionBarInstance();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Casts the host to AppCompatActivity, so the fragment works only inside one; the returned bar
     * is used by callers without a null check.
     */
    private android.support.v7.app.ActionBar getActionBarInstance()
    {
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Central selection path for clicks and onCreate. Each step is null-guarded because onCreate
     * calls it before onCreateView has built the list and before setUp has supplied the
     * DrawerLayout; callbacks is already set by then, since onAttach runs first, so the host still
     * hears the initial or restored position.
     */
    private void selectItem(int position)
    {
        currentPosition = position;
        if (drawerListView != null)
        {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null)
        {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null)
        {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated layout's root is the ListView itself, which is returned as the fragment's
        // view.
        drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectItem(position);
            }
        });
        // Six rows in this fixed order, so position 0 is the first title; the activated row layout
        // lets the checked row show as highlighted.
        drawerListView.setAdapter(new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                new String[]
                        {
                                getString(R.string.title_section1),
                                getString(R.string.title_section2),
                                getString(R.string.title_section3),
                                getString(R.string.title_section4),
                                getString(R.string.title_section5),
                                getString(R.string.title_section6)
                        }));
        // Reapplies the position chosen in onCreate, which could not check a row then because the
        // list did not exist yet.
        drawerListView.setItemChecked(currentPosition, true);
        return drawerListView;
    }

    /**
     * Wires the drawer to the activity's views. fragmentId must be the id of the drawer's
     * container view in the activity layout, since closeDrawer and isDrawerOpen act on that view.
     * It must run after attachment, as it uses getActivity, and before any options item or
     * configuration change reaches this fragment, because drawerToggle is created only here.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout)
    {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        android.support.v7.app.ActionBar actionBar = getActionBarInstance();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                getActivity(), /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,    /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close    /* "close drawer" description for accessibility */
        )
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                // Drawer events can arrive after the fragment has been removed; returning early
                // avoids reaching for an activity it no longer has.
                if (!NavigationDrawerFragment.this.isAdded())
                {
                    return;
                }

                if (!userLearnedDrawer)
                {
                    // The user manually opened the drawer; remember this in the preferences.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    // apply writes the flag asynchronously; the field is set first so later opens
                    // in this session skip the write.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                // Rebuilding the menu lets onCreateOptionsMenu switch the action bar to the
                // app-name title while the drawer is open.
                NavigationDrawerFragment.this.requireActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                if (!NavigationDrawerFragment.this.isAdded())
                {
                    return;
                }
                NavigationDrawerFragment.this.requireActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // The drawer is not opened automatically for users who haven't learned about it yet.
        if (!userLearnedDrawer && !fromSavedState)
        {
        }

        // Sync the drawer toggle once the layout is ready.
        this.drawerLayout.post(new Runnable()
        {
            @Override
            public void run() {
                // syncState makes the toggle's indicator match whether the drawer is currently
                // open.
                drawerToggle.syncState();
            }
        });

        // Without this registration the toggle would not receive open and close events, so the
        // overrides above would never run.
        this.drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Runs before onCreate, so callbacks is set by the time onCreate calls selectItem. A host that
     * does not implement NavigationDrawerCallbacks fails here with a ClassCastException carrying a
     * clearer message.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);  
        try
        {
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }  

    @Override  
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        //Read from shared preferences here.
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A saved Bundle replaces the default of 0 with the previous instance's row.
        if (savedInstanceState != null)
        {
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(currentPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // If the drawer is open, show the global app context in the action bar.
        if (drawerLayout != null && isDrawerOpen())
        {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }   

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle consumes the home button press that opens or closes the drawer; every other
        // item falls through.
        if (drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        //Hide the virtual keyboard immediately upon selecting an option
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the activity's content view, so any soft keyboard open on the
        // current screen is hidden before the section switches.
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);

        //Check if it's one of the section menu items and switch the section accordingly.
        if (item.getItemId() == R.id.action_example)
        {
            // Each section item swaps the fragment in R.id.container, sets the title and calls
            // setSelectedPosition with a one-based number, which it converts to the drawer row;
            // failures in the title or selection step are only logged and the item still counts as
            // handled.
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ((MainActivity)getActivity()).getSection1Fragment(1)).commit();
            try
            {
                android.support.v7.app.ActionBar ab = ((MainActivity)getActivity()).getSupportActionBar();
                ab.setTitle("Home");
                this.setSelectedPosition(1);
            }catch(Exception e){Log.e("Error", e.getMessage());}
            return true;
        }else if (item.getItemId() == R.id.action_example2)
        {
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ((MainActivity)getActivity()).getSection2Fragment(2)).commit();
            try
            {
                MainActivity activity = ((MainActivity)getActivity());
                this.setSelectedPosition(2);
                activity.getSupportActionBar().setTitle("Place Bet");
            }catch(Exception e){Log.e("Error", e.getMessage());}
            return true;
        }else if (item.getItemId() == R.id.action_example3)
        {
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ((MainActivity)getActivity()).getSection3Fragment(3)).commit();
            try
            {
                android.support.v7.app.ActionBar ab = ((MainActivity)getActivity()).getSupportActionBar();
                ab.setTitle("Bet History");
                this.setSelectedPosition(3);
            }catch(Exception e){Log.e("Error", e.getMessage());}
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * False until setUp supplies the DrawerLayout; after that it reflects only the drawer
     * container given to setUp.
     */
    public boolean isDrawerOpen()
    {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    @Override  
    public void onDetach()
    {
        // Cleared so selectItem stops notifying an activity the fragment has left; selectItem
        // already skips a null callbacks.
        super.onDetach();
        //Disconnect from the parent activity.
        callbacks = null;
    }

    /**
     * Takes a one-based section number and checks the matching zero-based row: 1 gives row 0, 3
     * gives row 2, and 0 or any negative value clamps to row 0. Unlike selectItem it neither
     * closes the drawer nor notifies the callbacks, and it needs onCreateView to have run, as it
     * uses drawerListView directly.
     */
    public void setSelectedPosition(int position)
    {
        position--;
        if(position < 0){position = 0;}
        currentPosition = position;
        drawerListView.setItemChecked(position, true);
    }

    @Override  
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Enable the options menu for this fragment.
        setHasOptionsMenu(true);
    }  

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored zero-based, matching what onCreate reads back into currentPosition.
        outState.putInt(STATE_SELECTED_POSITION, currentPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    /**
     * Implemented by the host activity, which onAttach enforces; it receives the zero-based row
     * from selectItem, whether from a click or from onCreate.
     */
    public interface NavigationDrawerCallbacks
    {
        void onNavigationDrawerItemSelected(int position);
    }
}
