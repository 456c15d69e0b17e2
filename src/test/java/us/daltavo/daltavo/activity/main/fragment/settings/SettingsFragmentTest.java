/*
 * Exercises the Settings section against the test server: notification boxes, email, password
 * change, account deletion, logout, ended sessions, error dialogs and the theme choice.
 * openSettings signs in, opens drawer row 4 and drains the queued activity starts, so
 * assertLoggedOut's getNextStartedActivity sees only a start caused by the action under test.
 * Dialog buttons are pressed through the local press, which idles the main looper so the listener
 * and the dismissal run before the next step. Server state goes through rule.server, while the
 * device's session and theme go through SessionStore and ThemePreferences.
 */
package us.daltavo.daltavo.activity.main.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.daltavo.daltavo.ServerRule.dialog;
import static us.daltavo.daltavo.ServerRule.message;
import static us.daltavo.daltavo.ServerRule.openMain;
import static us.daltavo.daltavo.ServerRule.openSection;
import static us.daltavo.daltavo.ServerRule.settle;
import static us.daltavo.daltavo.ServerRule.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.Store.User;
import us.daltavo.daltavo.DaltaVoApplication;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.prefs.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    private MainActivity main;

    private void openSettings(String user, String password)
    {
        main = openMain(user, password);
        openSection(main, 4);
        // Forget the screens started on the way in.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    private boolean checked(int id)
    {
        return ((CheckBox) main.findViewById(id)).isChecked();
    }

    private String text(int id)
    {
        return ((EditText) main.findViewById(id)).getText().toString();
    }

    private void type(int id, String text)
    {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private void click(int id)
    {
        main.findViewById(id).performClick();
    }

    /** Asks to change the password from this old one to freshpass456, and confirms the warning. */
    private void changePassword(String oldPassword)
    {
        type(R.id.txtOldPassword, oldPassword);
        type(R.id.txtNewPassword, "freshpass456");
        type(R.id.txtConfirmNewPassword, "freshpass456");
        click(R.id.btnUpdatePassword);
        // The warning's full text is its dialog title, and that is how dialog finds it.
        press(dialog("When you change your password, you will need to log back in. Would you still like to continue?"),
                DialogInterface.BUTTON_POSITIVE);
    }

    /** Asks to delete the account with this password, and confirms the warning. */
    private void deleteAccount(String password)
    {
        type(R.id.txtDeletePassword, password);
        click(R.id.btnDeleteAccount);
        press(dialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Clicks the dialog's real button view, so the listener set on the dialog runs.
     */
    private static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        // The dialog hands the click to its listener and closes through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login screen was started, the main screen finished and the session cleared. */
    private void assertLoggedOut()
    {
        // Reading the next start also removes it from the queue.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(new SessionStore().isLoggedIn());
    }

    @Test
    public void openingAndPullingShowTheServersSettingsAndTheDevicesTheme()
    {
        User demo = rule.server.user("DemoPlayer");
        // Server values are set before sign-in, so the first load must show them; the theme is set
        // only on the device, and the radio buttons follow that device value.
        demo.generalNews = 0;
        demo.promotional = 1;
        new ThemePreferences().setTheme("Classic");

        openSettings("DemoPlayer", "demopass123");

        assertEquals("Settings", String.valueOf(main.getActionBar().getTitle()));
        assertFalse(checked(R.id.chkNotifyGeneralNews));
        assertTrue(checked(R.id.chkNotifyWagersProcessed));
        assertTrue(checked(R.id.chkNotifyPromotional));
        assertEquals("demo@daltavo.example", text(R.id.txtEmailAddress));
        assertTrue(((RadioButton) main.findViewById(R.id.rdbThemeClassic)).isChecked());
        assertTrue(main.findViewById(R.id.cvAccountOptions).isShown());

        // Changed while holding the store's monitor; a pull must then bring the new values into
        // the box and the email field.
        synchronized (rule.server.store())
        {
            demo.wagerResults = 0;
            demo.email = "demo2@daltavo.example";
        }
        ServerRule.pull(main);

        assertFalse(checked(R.id.chkNotifyWagersProcessed));
        assertEquals("demo2@daltavo.example", text(R.id.txtEmailAddress));
        assertTrue(main.findViewById(R.id.cvPushNotificationOptions).isShown());
        // The refresh indicator stops once the reload has finished.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void savingNotificationSettingsStoresTheBoxes()
    {
        openSettings("DemoPlayer", "demopass123");

        // Each click toggles a box: general news goes from checked to unchecked and promotional
        // from unchecked to checked, while wager results stays at 1.
        click(R.id.chkNotifyGeneralNews);
        click(R.id.chkNotifyPromotional);
        click(R.id.btnSaveNotificationSettings);

        assertEquals("Your notification settings have been saved.", message(dialog("Settings Saved")));
        User demo = rule.server.user("DemoPlayer");
        assertEquals(1, demo.wagerResults);
        assertEquals(0, demo.generalNews);
        assertEquals(1, demo.promotional);
    }

    @Test
    public void updatingTheEmailAddressStoresIt()
    {
        openSettings("DemoPlayer", "demopass123");

        // The spaces around the address are trimmed before it is sent, as both the message and the
        // stored value show.
        type(R.id.txtEmailAddress, " new@daltavo.example ");
        click(R.id.btnUpdateEmailAddress);

        assertEquals("Your email address has been updated to new@daltavo.example.", message(dialog("Email Address Updated")));
        assertEquals("new@daltavo.example", rule.server.user("DemoPlayer").email);
    }

    @Test
    public void aTakenOrInvalidEmailAddressIsRefusedWithTheServersMessage()
    {
        openSettings("DemoPlayer", "demopass123");

        // An address already used by another account is refused with the server's own message; the
        // malformed one after it is refused too, and the stored address never changes.
        type(R.id.txtEmailAddress, "rival@daltavo.example");
        click(R.id.btnUpdateEmailAddress);
        AlertDialog taken = dialog("Email Address Not Updated");
        assertEquals("This email address is already in use.", message(taken));
        press(taken, DialogInterface.BUTTON_NEGATIVE);

        type(R.id.txtEmailAddress, "not-an-address");
        click(R.id.btnUpdateEmailAddress);
        assertEquals("Please enter a valid email address.", message(dialog("Email Address Not Updated")));
        assertEquals("demo@daltavo.example", rule.server.user("DemoPlayer").email);
    }

    @Test
    public void updatingThePasswordLogsOutAndOnlyTheNewOneLogsIn()
    {
        openSettings("DemoPlayer", "demopass123");

        // The old password is right and the new one is typed twice; the button on the success
        // dialog logs out.
        changePassword("demopass123");
        AlertDialog updated = dialog("Password Updated");
        assertEquals("Your password has been updated. Please log in again.", message(updated));
        press(updated, DialogInterface.BUTTON_NEGATIVE);

        assertLoggedOut();
        // On the server the old password no longer works, and signing in with the new one creates
        // a session.
        assertFalse(rule.server.checkPassword("DemoPlayer", "demopass123"));
        ServerRule.signIn("DemoPlayer", "freshpass456");
        assertTrue(new SessionStore().isLoggedIn());
    }

    @Test
    public void aShortOrUnmatchedPasswordIsStoppedBeforeTheServer()
    {
        openSettings("DemoPlayer", "demopass123");

        // The checks run in order: old password, new password length, then matching. Each failure
        // stops before the server, and "short" has 5 characters, fewer than the 8 required.
        type(R.id.txtOldPassword, "short");
        click(R.id.btnUpdatePassword);
        press(dialog("Your old password was not valid, please check it and try again."), DialogInterface.BUTTON_NEGATIVE);

        type(R.id.txtOldPassword, "demopass123");
        type(R.id.txtNewPassword, "short");
        click(R.id.btnUpdatePassword);
        press(dialog("Your new password needs to be at least 8 characters."), DialogInterface.BUTTON_NEGATIVE);

        type(R.id.txtNewPassword, "freshpass456");
        type(R.id.txtConfirmNewPassword, "freshpass457");
        click(R.id.btnUpdatePassword);
        press(dialog("Your new password and confirm password fields did not match."), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(rule.server.checkPassword("DemoPlayer", "demopass123"));
    }

    @Test
    public void aWrongOldPasswordKeepsThePasswordAndTheSession()
    {
        openSettings("DemoPlayer", "demopass123");

        // A wrong old password of valid length reaches the server and is refused; the activity
        // keeps running and the session stays.
        changePassword("wrongpass123");
        AlertDialog refused = dialog("Password Not Updated");
        assertEquals("Your current password is not correct.", message(refused));
        press(refused, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(main.isFinishing());
        assertTrue(new SessionStore().isLoggedIn());
        assertTrue(rule.server.checkPassword("DemoPlayer", "demopass123"));
    }

    @Test
    public void deletingTheAccountLogsOutAndTheAccountCannotLogIn()
    {
        // Uses a second account, so deleting it does not affect DemoPlayer.
        openSettings("LongShot7", "longshot123");

        deleteAccount("longshot123");
        AlertDialog deleted = dialog("Account Deleted");
        assertEquals("Your account has been deleted.", message(deleted));
        // Back does not close it, so the user cannot stay signed in to the deleted account.
        deleted.onBackPressed();
        assertTrue(deleted.isShowing());
        press(deleted, DialogInterface.BUTTON_NEGATIVE);

        assertLoggedOut();
        // The user is gone from the server, and a new login screen given the old credentials shows
        // the incorrect-login dialog and creates no session.
        assertNull(rule.server.user("LongShot7"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("LongShot7");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("longshot123");
        login.findViewById(R.id.btnLogin).performClick();
        dialog("The username or password is incorrect.");
        assertFalse(new SessionStore().isLoggedIn());
    }

    @Test
    public void aShortOrWrongPasswordKeepsTheAccount()
    {
        openSettings("LongShot7", "longshot123");

        // A 5-character password is rejected on the device; a wrong password of full length then
        // reaches the server and is refused.
        type(R.id.txtDeletePassword, "short");
        click(R.id.btnDeleteAccount);
        press(dialog("Your password was not valid, please check it and try again."), DialogInterface.BUTTON_NEGATIVE);

        deleteAccount("wrongpass123");
        AlertDialog refused = dialog("Account Not Deleted");
        assertEquals("That password is not correct.", message(refused));
        press(refused, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(main.isFinishing());
        assertTrue(rule.server.checkPassword("LongShot7", "longshot123"));
    }

    @Test
    public void theLogoutButtonOpensTheLoginScreen()
    {
        openSettings("DemoPlayer", "demopass123");

        click(R.id.btnLogout);

        assertLoggedOut();
        // Logout also empties the app's cookie store.
        assertTrue(DaltaVoApplication.getCookieManager().getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void anEndedSessionSendsARefreshToTheLoginScreen()
    {
        openSettings("DemoPlayer", "demopass123");
        // Ends every session on the server, so the next pull is answered as signed out and the
        // screen moves to login.
        rule.server.endSessions();

        ServerRule.pull(main);

        assertLoggedOut();
    }

    @Test
    public void aServerAnsweringAnotherStatusShowsTheErrorDialogs()
    {
        openSettings("DemoPlayer", "demopass123");
        // Every request now reaches a path the server does not know: 404.
        System.setProperty("daltavo.api.base", rule.server.baseUrl() + "gone/");

        // A failed pull shows the connection dialog, while a failed save or delete shows the
        // unexpected-response dialog; none of them log out or change the password.
        ServerRule.pull(main);
        press(dialog("Cannot connect to server"), DialogInterface.BUTTON_NEGATIVE);
        click(R.id.btnSaveNotificationSettings);
        press(dialog("Unexpected Response From Server"), DialogInterface.BUTTON_NEGATIVE);
        deleteAccount("demopass123");
        press(dialog("Unexpected Response From Server"), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(main.isFinishing());
        assertTrue(rule.server.checkPassword("DemoPlayer", "demopass123"));
    }

    @Test
    public void anUnreachableServerShowsTheErrorDialogs()
    {
        openSettings("DemoPlayer", "demopass123");
        // With the server stopped, a pull shows the connection dialog, and the email, password and
        // delete requests each show the unexpected-response dialog; the session survives all of
        // them.
        rule.server.stop();

        ServerRule.pull(main);
        press(dialog("Cannot connect to server"), DialogInterface.BUTTON_NEGATIVE);
        type(R.id.txtEmailAddress, "new@daltavo.example");
        click(R.id.btnUpdateEmailAddress);
        press(dialog("Unexpected Response From Server"), DialogInterface.BUTTON_NEGATIVE);
        changePassword("demopass123");
        press(dialog("Unexpected Response From Server"), DialogInterface.BUTTON_NEGATIVE);
        deleteAccount("demopass123");
        press(dialog("Unexpected Response From Server"), DialogInterface.BUTTON_NEGATIVE);

        assertFalse(main.isFinishing());
        assertTrue(new SessionStore().isLoggedIn());
    }

    @Test
    public void aThemeRadioSavesAndSendsTheThemeAndReopensTheSection()
    {
        openSettings("DemoPlayer", "demopass123");
        // The fragment from before the change, kept to show that switching the theme replaces it.
        Object before = main.getSupportFragmentManager().findFragmentById(R.id.container);

        click(R.id.rdbThemeDark);
        settle();

        assertEquals("Dark", new ThemePreferences().getTheme());
        waitFor(() -> "Dark".equals(rule.server.user("DemoPlayer").theme));
        // Saving the theme leaves the layout type at Contest.
        assertEquals("Contest", rule.server.user("DemoPlayer").layoutType);
        assertNotSame(before, main.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals("Settings", String.valueOf(main.getActionBar().getTitle()));
        // The replacement keeps Settings open, with its title and with drawer row 4 checked.
        assertEquals(4, ((ListView) main.findViewById(R.id.navigation_drawer)).getCheckedItemPosition());
        assertTrue(((RadioButton) main.findViewById(R.id.rdbThemeDark)).isChecked());
        ImageView background = (ImageView) main.findViewById(R.id.imgBg);
        assertEquals(View.VISIBLE, background.getVisibility());
        // The dark theme shows the background view in black and gives the cards in Settings, and
        // in Home after reopening, the same translucent tint.
        assertEquals(Color.BLACK, ((ColorDrawable) background.getDrawable()).getColor());
        assertEquals(Color.argb(228, 220, 220, 220), ((CardView) main.findViewById(R.id.cvThemeSettings)).getCardBackgroundColor());
        openSection(main, 0);
        assertEquals(Color.argb(228, 220, 220, 220), ((CardView) main.findViewById(R.id.cvAccountInfo)).getCardBackgroundColor());
        openSection(main, 4);

        click(R.id.rdbThemeClassic);
        settle();

        waitFor(() -> "Classic".equals(rule.server.user("DemoPlayer").theme));
        // Going back to Classic hides the background and makes the cards opaque.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgBg).getVisibility());
        assertEquals(Color.argb(255, 249, 249, 249), ((CardView) main.findViewById(R.id.cvThemeSettings)).getCardBackgroundColor());
    }
}
