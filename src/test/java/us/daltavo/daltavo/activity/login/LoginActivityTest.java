/*
 * Checks the login screen as the app's entry point. launch resolves the package's launch intent
 * and builds LoginActivity from it, and logIn fills both fields and presses Log In. The tests
 * cover the bare form, the forward to the main screen when SessionStore already holds a session, a
 * real sign-in that must finish the activity and save the username and user id, a token handed
 * straight to LoginTask, a wrong password, a too-short username, and the two buttons that open
 * other screens. Started activities are read through the Robolectric shadow's queue.
 */
package us.daltavo.daltavo.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.daltavo.daltavo.ServerRule.dialog;
import static us.daltavo.daltavo.ServerRule.settle;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.forgotpasssword.ForgotPasswordActivity;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.register.RegisterActivity;
import us.daltavo.daltavo.prefs.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * The assertion makes every test that launches also prove that the launcher intent names
     * LoginActivity; the same intent is then passed to the activity it was checked against.
     */
    private Activity launch()
    {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Only types and clicks; the caller decides whether to wait for the answer, settle, or look at
     * the field error.
     */
    private void logIn(Activity activity, String username, String password)
    {
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void openingTheAppShowsTheLoginForm()
    {
        Activity activity = launch();

        assertTrue(activity.findViewById(R.id.txtUsername) instanceof EditText);
        assertTrue(activity.findViewById(R.id.txtPassword) instanceof EditText);
        assertTrue(activity.findViewById(R.id.cvLoginPane).isShown());
        assertEquals("Log In", ((Button) activity.findViewById(R.id.btnLogin)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnForgotPassword) instanceof Button);
        assertTrue(activity.findViewById(R.id.btnGoToRegister) instanceof Button);
        // Play services are there: no error dialog, and the screen stays
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSavedSessionGoesOnToTheMainScreen()
    {
        // Saving a session before launch is what makes the login screen forward at once instead of
        // showing the form.
        new SessionStore().saveLogin("h.p.s", "DemoPlayer", 1);

        Activity activity = launch();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The login screen leaves the stack, so nothing forwards to the main screen again
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggingInOpensTheMainScreenAndSavesTheSession()
    {
        Activity activity = launch();

        logIn(activity, "DemoPlayer", "demopass123");

        // The activity finishes once the sign-in answer has been handled, so polling isFinishing
        // makes sure the started intent and the session exist before they are read.
        ServerRule.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SessionStore session = new SessionStore();
        assertTrue(session.isLoggedIn());
        assertEquals("DemoPlayer", session.getSessionInfo().get("username"));
        // The user id that the session info map returns is compared as the text "1".
        assertEquals("1", session.getSessionInfo().get("user_id"));
    }

    @Test
    public void aTokenInTheUrlSafeAlphabetIsReadAndSaved()
    {
        LoginActivity activity = (LoginActivity) launch();
        String jwt = ServerRule.urlSafeToken();
        // LoginTask is an inner class, so it is created through the activity. onPreExecute
        // followed by setResponse("OK") puts it in the state of a successful request, and
        // handleResponse then gets the body directly, with no network in between.
        LoginActivity.LoginTask task = activity.new LoginTask();
        task.onPreExecute();
        task.setResponse("OK");

        task.handleResponse("{\"data\":{\"jwt\":\"" + jwt + "\"}}");

        assertTrue(activity.isFinishing());
        assertEquals(jwt, new SessionStore().getSessionInfo().get("jwt"));
        // No form was filled in this test, so the saved username DemoPlayer has to come from
        // reading the token itself.
        assertEquals("DemoPlayer", new SessionStore().getSessionInfo().get("username"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage()
    {
        Activity activity = launch();

        logIn(activity, "demo@daltavo.example", "wrongpass");

        // Only the dialog's presence matters here; dialog() finds it by the title that carries the
        // server's message, and the return value is not used.
        dialog("The username or password is incorrect.");
        assertFalse(new SessionStore().isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aTooShortUsernameShowsTheFieldErrorAndSendsNothing()
    {
        Activity activity = launch();

        // "Demo" has four characters and is refused on the device, so the test expects a field
        // error and no dialog.
        logIn(activity, "Demo", "demopass123");
        settle();

        assertEquals("Please enter a valid username or email address.",
                ((EditText) activity.findViewById(R.id.txtUsername)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theButtonsOpenForgotPasswordAndRegister()
    {
        Activity activity = launch();

        activity.findViewById(R.id.btnForgotPassword).performClick();
        // Each getNextStartedActivity call takes one intent off the queue, so after the second
        // click the read sees only the register intent.
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnGoToRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
