/*
 * Drives RegisterActivity through Robolectric against the rule's server. fill() builds a set-up
 * activity and types a username, an email, the fixed password twice and the terms tick. Each test
 * then clicks, moves focus or feeds the task by hand. It checks the next started activity, the
 * saved session, the server's users or the dialog shown. Outcomes that need a server reply are
 * awaited with waitFor rather than read at once.
 */
package us.daltavo.daltavo.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.daltavo.daltavo.ServerRule.dialog;
import static us.daltavo.daltavo.ServerRule.message;
import static us.daltavo.daltavo.ServerRule.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.prefs.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Password and confirmation are always equal, so only the username, the email and the terms
     * box vary between tests.
     */
    private Activity fill(String username, String email, boolean agreed)
    {
        Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        field(activity, R.id.txtUsername).setText(username);
        field(activity, R.id.txtEmail).setText(email);
        field(activity, R.id.txtPassword).setText("newpass123");
        field(activity, R.id.txtConfirmPassword).setText("newpass123");
        ((CheckBox) activity.findViewById(R.id.chkTOS)).setChecked(agreed);
        return activity;
    }

    private static EditText field(Activity activity, int id)
    {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void aNewAccountReachesTheMainScreenAndCanLogIn()
    {
        Activity activity = fill("NewPlayer1", "new1@daltavo.example", true);

        activity.findViewById(R.id.btnRegister).performClick();

        waitFor(activity::isFinishing);
        // A successful registration also logs in: the next screen is MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("NewPlayer1", new SessionStore().getSessionInfo().get("username"));
        // The session holds the server's id for the new user as a string.
        assertEquals(Integer.toString(rule.server.user("NewPlayer1").id), new SessionStore().getSessionInfo().get("user_id"));
        assertTrue(rule.server.checkPassword("NewPlayer1", "newpass123"));
    }

    @Test
    public void aTakenUsernameIsFlaggedWhenTheFieldIsLeftAndRefusedOnSubmit()
    {
        // DemoPlayer already exists on the server, so this username is taken.
        Activity activity = fill("DemoPlayer", "other@daltavo.example", true);
        EditText username = field(activity, R.id.txtUsername);
        username.requestFocus();

        // Moving focus away from the username field is what starts the availability check.
        field(activity, R.id.txtEmail).requestFocus();

        // The error is set when the check's answer arrives, so the test waits for it rather than
        // reading it at once.
        waitFor(() -> username.getError() != null);
        assertEquals("This username is already taken.", username.getError().toString());
        // Submitting anyway is refused by the server, which gives the same message in a dialog.
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals("This username is already taken.", message(dialog("Account not created")));
    }

    @Test
    public void aTokenInTheUrlSafeAlphabetIsReadAndSaved()
    {
        // An empty form is enough because the task is fed by hand and sends nothing itself.
        RegisterActivity activity = (RegisterActivity) fill("", "", false);
        // The steps run in the order the task meets them: onPreExecute, then the status, then the
        // JSON body with data.jwt.
        RegisterActivity.RegisterTask task = activity.new RegisterTask();
        task.onPreExecute();
        task.setResponseStatus("OK");

        task.handleResponse("{\"data\":{\"jwt\":\"" + ServerRule.urlSafeToken() + "\"}}");

        assertTrue(activity.isFinishing());
        // No username was typed, so DemoPlayer can only have come from the token.
        assertEquals("DemoPlayer", new SessionStore().getSessionInfo().get("username"));
    }

    @Test
    public void untickedTermsShowAgreementRequired()
    {
        Activity activity = fill("NewPlayer2", "new2@daltavo.example", false);

        activity.findViewById(R.id.btnRegister).performClick();

        dialog("Agreement Required");
        // Lets pending work run, so a request, had one been sent, would have reached the server
        // before the check below.
        ServerRule.settle();
        assertNull(rule.server.user("NewPlayer2"));
    }

    @Test
    public void theTermsLinksOpenInTheBrowser()
    {
        Activity activity = fill("", "", false);
        TextView terms = (TextView) activity.findViewById(R.id.txtTOSDetails);
        // The links are URLSpans inside the styled terms text. The first opens the terms and the
        // second the privacy page.
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);

        // Clicking a span starts an ACTION_VIEW intent for its URL, which the shadow records.
        links[0].onClick(terms);

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://wagerhub.example/tos.html", browser.getDataString());
        assertEquals("http://wagerhub.example/privacy/", links[1].getURL());
    }

    @Test
    public void backToSignInOpensTheLoginScreen()
    {
        Activity activity = fill("", "", false);

        activity.findViewById(R.id.btnBackToSignIn).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
