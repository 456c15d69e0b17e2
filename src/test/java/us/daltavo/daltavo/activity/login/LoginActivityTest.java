package us.daltavo.daltavo.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.prefs.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    private Activity launch()
    {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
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
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSavedSessionGoesOnToTheMainScreen()
    {
        new SessionStore().saveLogin("h.p.s", "demo", 1);

        Activity activity = launch();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
