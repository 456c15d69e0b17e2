/*
 * Drives the forgot-password screen under Robolectric against the server that ServerRule provides
 * for each test. resetFor builds the activity, types an address and presses the reset button. The
 * tests then read one of three outcomes: the dialog that the server's answer produces, the error
 * that a malformed address puts on the field, or the activity that the back button starts.
 */
package us.daltavo.daltavo.activity.forgotpasssword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static us.daltavo.daltavo.ServerRule.dialog;
import static us.daltavo.daltavo.ServerRule.message;
import static us.daltavo.daltavo.ServerRule.settle;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.ServerRule;
import us.daltavo.daltavo.activity.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Returns right after the click without waiting for any answer, so that a caller can still
     * inspect the email field; waiting is left to dialog() or settle().
     */
    private Activity resetFor(String email)
    {
        Activity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtEmail)).setText(email);
        activity.findViewById(R.id.btnResetPassword).performClick();
        return activity;
    }

    @Test
    public void aKnownEmailGetsTheResetLink()
    {
        resetFor("demo@daltavo.example");

        assertEquals("A password reset link has been sent to demo@daltavo.example.", message(dialog("Password Reset Link Sent")));
    }

    @Test
    public void anUnknownEmailShowsLinkNotSent()
    {
        resetFor("nobody@daltavo.example");

        assertEquals("No account uses that email address.", message(dialog("Link Not Sent")));
    }

    @Test
    public void anInvalidEmailShowsTheFieldErrorAndSendsNothing()
    {
        Activity activity = resetFor("not-an-email");
        // settle() runs before the checks so that a dialog from an answer would already exist if a
        // request had gone out; the null latest dialog is then what shows that nothing was sent.
        settle();

        assertEquals("Please enter a valid email.", ((EditText) activity.findViewById(R.id.txtEmail)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backToSignInOpensTheLoginScreen()
    {
        Activity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        activity.findViewById(R.id.btnBackToSignIn).performClick();

        // The click only records the started intent; the activity shadow's next started activity
        // is where its target class is read.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
