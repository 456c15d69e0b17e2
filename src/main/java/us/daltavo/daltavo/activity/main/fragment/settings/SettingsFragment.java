/*
 * Runs the account settings screen: notification switches, email, password, account deletion and
 * theme choice. Once the view exists, onViewCreated looks up the views in the activity, registers
 * this fragment as click and pull-to-refresh listener, and starts a settings load. Each server
 * action runs as its own AsyncTask kept in a field, and starting one cancels a still-running task
 * of the same kind. The tasks get this fragment and read or fill its views through the public
 * getters, which return null until onViewCreated has run. Password and delete actions pass input
 * checks and a confirmation dialog before their task starts. A theme radio stores the theme and
 * then rebuilds this screen.
 */
package us.daltavo.daltavo.activity.main.fragment.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.android.gms.analytics.HitBuilders;

import us.daltavo.daltavo.DaltaVoApplication;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.main.fragment.settings.task.DeleteAccountTask;
import us.daltavo.daltavo.activity.main.fragment.settings.task.LoadSettingsTask;
import us.daltavo.daltavo.activity.main.fragment.settings.task.NotificationSettingsTask;
import us.daltavo.daltavo.activity.main.fragment.settings.task.PasswordUpdateTask;
import us.daltavo.daltavo.activity.main.fragment.settings.task.UpdateEmailTask;
import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.util.SessionManager;
import us.daltavo.daltavo.util.Utils;

public class SettingsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Each field keeps the last task of its kind so that the next request can cancel it while it
     * is still running.
     */
    private AsyncTask loadSettingsTask;
    private AsyncTask saveNotificationsTask;
    private AsyncTask updateEmailTask;
    private AsyncTask changePasswordTask;
    private AsyncTask deleteAccountTask;

    private CheckBox generalNewsCheck;
    private CheckBox wagersCheck;
    private CheckBox promotionalCheck;
    private RadioButton themeDarkRadio;
    private RadioButton themeClassicRadio;
    private RadioButton themeProRadio;

    private Button logoutButton;
    private Button updateEmailButton;
    private Button updatePasswordButton;
    private Button deleteAccountButton;
    private Button saveNotificationsButton;

    private EditText emailEdit;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private EditText deletePasswordEdit;

    /**
     * Package-private, unlike the other views; LoadSettingsTask turns its spinner on and off
     * through getSwipeRefresh.
     */
    SwipeRefreshLayout swipeRefresh;
    private CardView accountCard;
    private CardView pushCard;
    private CardView themeCard;

    private SessionManager session;
    /**
     * Holds the chosen theme, which applyTheme reads and the theme radios write; LoadSettingsTask
     * uses its own ThemePreferences to tick the matching radio.
     */
    private ThemePreferences themePrefs;

    private com.google.android.gms.analytics.Tracker analyticsTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh runs the same load as the first display, and any load still running is
        // cancelled first.
        loadSettings();
    }

//    Mark: Theme

    private void applyTheme(){
        // Names match "Pro", "Classic" and "Dark" ignoring case, and any other name leaves the
        // background view as it is. getTheme must not return null here, or equalsIgnoreCase is
        // called on null and throws.
        if(themePrefs.getTheme().equalsIgnoreCase("Pro")) {
            ImageView imgBg = (ImageView) getActivity().findViewById(R.id.imgBg);
            imgBg.setVisibility(View.VISIBLE);
        }
        else if (themePrefs.getTheme().equalsIgnoreCase("Classic")) {
            ImageView imgBg = (ImageView) getActivity().findViewById(R.id.imgBg);
            // INVISIBLE hides the background image but keeps its space in the layout.
            imgBg.setVisibility(View.INVISIBLE);
        }
        else if (themePrefs.getTheme().equalsIgnoreCase("Dark")) {
            ImageView imgBg = (ImageView) getActivity().findViewById(R.id.imgBg);
            // Dark reuses the same background view but replaces its image with solid black before
            // showing it.
            imgBg.setImageResource(android.R.color.black);
            imgBg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context activity) {
        // The host must be a MainActivity and the fragment must have arguments, or the cast or
        // getArguments() fails; a missing "section_number" key gives 0.
        super.onAttach(activity);
        ((MainActivity) activity).restoreActionBarTitle(getArguments().getInt("section_number"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Logout uses this session here, and the tasks reach it through getSession.
        session = new SessionManager(getActivity());

        themePrefs = new ThemePreferences();

        // Views are found through the activity's hierarchy, not through the view parameter, so an
        // id that is not found gives null and the listener calls below throw.
        accountCard = (CardView) getActivity().findViewById(R.id.cvAccountOptions);
        pushCard = (CardView) getActivity().findViewById(R.id.cvPushNotificationOptions);
        themeCard = (CardView) getActivity().findViewById(R.id.cvThemeSettings);

        logoutButton = (Button) getActivity().findViewById(R.id.btnLogout);
        updateEmailButton = (Button) getActivity().findViewById(R.id.btnUpdateEmailAddress);
        updatePasswordButton = (Button) getActivity().findViewById(R.id.btnUpdatePassword);
        deleteAccountButton = (Button) getActivity().findViewById(R.id.btnDeleteAccount);
        saveNotificationsButton = (Button) getActivity().findViewById(R.id.btnSaveNotificationSettings);

        generalNewsCheck = (CheckBox) getActivity().findViewById(R.id.chkNotifyGeneralNews);
        wagersCheck = (CheckBox) getActivity().findViewById(R.id.chkNotifyWagersProcessed);
        promotionalCheck = (CheckBox) getActivity().findViewById(R.id.chkNotifyPromotional);
        themeClassicRadio = (RadioButton) getActivity().findViewById(R.id.rdbThemeClassic);
        themeProRadio = (RadioButton) getActivity().findViewById(R.id.rdbThemePro);
        themeDarkRadio = (RadioButton) getActivity().findViewById(R.id.rdbThemeDark);

        emailEdit = (EditText) getActivity().findViewById(R.id.txtEmailAddress);
        oldPasswordEdit = (EditText) getActivity().findViewById(R.id.txtOldPassword);
        newPasswordEdit = (EditText) getActivity().findViewById(R.id.txtNewPassword);
        confirmPasswordEdit = (EditText) getActivity().findViewById(R.id.txtConfirmNewPassword);
        deletePasswordEdit = (EditText) getActivity().findViewById(R.id.txtDeletePassword);

        // Must follow the themePrefs assignment above, because applyTheme reads it.
        applyTheme();

        logoutButton.setOnClickListener(this);
        updatePasswordButton.setOnClickListener(this);
        updateEmailButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
        saveNotificationsButton.setOnClickListener(this);
        themeClassicRadio.setOnClickListener(this);
        themeProRadio.setOnClickListener(this);
        themeDarkRadio.setOnClickListener(this);

        Utils.applyCardTheme(accountCard);
        Utils.applyCardTheme(pushCard);
        Utils.applyCardTheme(themeCard);

        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colours.
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The cast requires the app's Application class to be DaltaVoApplication, which supplies
        // the shared analytics tracker.
        DaltaVoApplication application = (DaltaVoApplication) getActivity().getApplication();

        analyticsTracker = application.getDefaultTracker();

        Log.i("Analytics", "Setting screen name: " + "Settings");
        // The screen name is set before the hit is built and sent, so this screen view is recorded
        // as "Settings".
        analyticsTracker.setScreenName("Settings");

        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The first load runs as soon as the views are bound; LoadSettingsTask fades the cards in
        // once the server answers OK.
        loadSettings();
    }

    public CardView getThemeCard() {
        return themeCard;
    }

//    Mark: Tasks

    public void saveNotificationSettings(){
        // Only a RUNNING task is cancelled; a finished or pending one is simply replaced. A
        // cancelled AsyncTask gets onCancelled instead of onPostExecute, so its handleResponse
        // does not run.
        if(saveNotificationsTask != null && saveNotificationsTask.getStatus() == AsyncTask.Status.RUNNING){
            saveNotificationsTask.cancel(true);
        }
        // execute() passes no arguments, so the task's doInBackground receives an empty params
        // array.
        saveNotificationsTask = new NotificationSettingsTask(this).execute();
    }

    public void updateEmail(){
        if(updateEmailTask != null && updateEmailTask.getStatus() == AsyncTask.Status.RUNNING){
            updateEmailTask.cancel(true);
        }

        updateEmailTask = new UpdateEmailTask(this).execute();
    }

    public void changePassword(){
        if(changePasswordTask != null && changePasswordTask.getStatus() == AsyncTask.Status.RUNNING){
            changePasswordTask.cancel(true);
        }

        changePasswordTask = new PasswordUpdateTask(this).execute();
    }

    public void deleteAccount(){
        if(deleteAccountTask != null && deleteAccountTask.getStatus() == AsyncTask.Status.RUNNING){
            deleteAccountTask.cancel(true);
        }

        deleteAccountTask = new DeleteAccountTask(this).execute();
    }

    public void loadSettings(){
        if(loadSettingsTask != null && loadSettingsTask.getStatus() == AsyncTask.Status.RUNNING){
            loadSettingsTask.cancel(true);
        }

        loadSettingsTask = new LoadSettingsTask(this).execute();
    }

//    Mark: Helper Methods

    public CheckBox getWagersCheck() {
        // These getters give the tasks access to this fragment's views and session; each returns
        // null until onViewCreated has assigned it.
        return wagersCheck;
    }

    public CheckBox getGeneralNewsCheck() {
        return generalNewsCheck;
    }

    public CheckBox getPromotionalCheck() {
        return promotionalCheck;
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    public CardView getAccountCard() {
        return accountCard;
    }

    public CardView getPushCard() {
        return pushCard;
    }

    public SessionManager getSession() {
        return session;
    }

    public EditText getEmailEdit() {
        return emailEdit;
    }

    public EditText getOldPasswordEdit() {
        return oldPasswordEdit;
    }

    public EditText getNewPasswordEdit() {
        return newPasswordEdit;
    }

    public EditText getDeletePasswordEdit() {
        return deletePasswordEdit;
    }

    public RadioButton getThemeProRadio() {
        return themeProRadio;
    }

    public RadioButton getThemeClassicRadio() {
        return themeClassicRadio;
    }

    public RadioButton getThemeDarkRadio() {
        return themeDarkRadio;
    }

    public void navigateToSettings(){
        // Replaces the container with a fresh section-5 fragment from MainActivity.
        // requireActivity throws IllegalStateException if the fragment is no longer attached.
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                ((MainActivity) getActivity()).getSection5Fragment(5)).commit();

        // Title and drawer updates are in a try so that a failure there is only logged and does
        // not undo the committed replacement.
        try {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.getSupportActionBar().setTitle("Settings");
            // Position 5 matches the section number 5 passed to getSection5Fragment above.
            mainActivity.getNavigationDrawerFragment().setSelectedPosition(5);
        } catch(Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by comparing ids with those of the stored buttons and radios; a
        // click from any other view falls through with no action.
        if(view.getId() == logoutButton.getId()){
            session.logout();
        }
        else if(view.getId() == saveNotificationsButton.getId()){
            saveNotificationSettings();
        }
        else if(view.getId() == updateEmailButton.getId()){
            updateEmail();
        }
        else if(view.getId() == updatePasswordButton.getId()){
            // The checks run in order: old password length, new password length, then confirmation
            // match. Only the first failure shows a dialog. For example, a 3-character old
            // password shows the first message even if the new fields also differ.
            if(oldPasswordEdit.getText().toString().length() < 8){
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage("Your old password was not valid, please check it and try again.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })

                        .create();
                dialog.show();
            }
            else if(newPasswordEdit.getText().toString().length() < 8){
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage("Your new password needs to be at least 8 characters.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })

                        .create();
                dialog.show();
            }
            else if(!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())){
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage("Your new password and confirm password fields did not match.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })

                        .create();
                dialog.show();
            }
            else{
                // All checks have passed, but the task starts only after the user taps Yes; Cancel
                // leaves the fields as they are.
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage("When you change your password, you will need to log back in. Would you still like to continue?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                changePassword();
                            }
                        })
                        .create();
                dialog.show();
            }
        }
        else if(view.getId() == deleteAccountButton.getId()){
            // The length is counted before trimming, while DeleteAccountTask trims what it sends.
            // For example, "abc" followed by five spaces passes this check, and "abc" is sent.
            if(deletePasswordEdit.getText().toString().length() < 8){
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage("Your password was not valid, please check it and try again.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })

                        .create();
                dialog.show();
            }
            else{
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Are you sure?")
                        .setMessage("When you delete your account, we will not be able to recover it. When it's gone, it's gone. Your username will become available again and can be claimed by other another player.")
                        .setIcon(R.drawable.ic_delete_forever_red_900_24dp)
                        .setCancelable(true)
                        .setPositiveButton("Yes, Delete My Account", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteAccount();
                            }
                        })
                        .setNegativeButton("No, Keep My Account", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create();

                dialog.show();
            }
        }
        else if(view.getId() == themeClassicRadio.getId()){
            // The theme is stored before navigating, because the replacement fragment's
            // onViewCreated calls applyTheme. The same three steps are repeated for each theme
            // radio.
            themePrefs.setTheme("Classic");
            ((MainActivity) getActivity()).clearFragments();
            navigateToSettings();
        }
        else if (view.getId() == themeProRadio.getId()){
            themePrefs.setTheme("Pro");
            ((MainActivity) getActivity()).clearFragments();
            navigateToSettings();
        }
        else if(view.getId() == themeDarkRadio.getId()){
            themePrefs.setTheme("Dark");
            ((MainActivity) getActivity()).clearFragments();
            navigateToSettings();
        }
    }
}
