/*
 * Checks push registration end to end against the server the rule starts. A signed-in user's token
 * reaches the server and the sentTokenToServer flag is set; with no session neither happens; and a
 * session restored only from stored cookies still works.
 */
package us.daltavo.daltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.PushTokenService;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest
{
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * A missing key reads as false, so false covers both a failed send and no attempt at all.
     */
    private boolean sentTokenToServer()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("sentTokenToServer", false);
    }

    private void registerForPush()
    {
        // onHandleIntent is called directly on the test thread, so the token send and
        // handleResponse have finished by the time it returns.
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
    }

    @Test
    public void thePushTokenIsSentForTheSignedInUser()
    {
        ServerRule.signIn("DemoPlayer", "demopass123");

        registerForPush();

        assertEquals(PushTokenService.getToken(RuntimeEnvironment.getApplication()), rule.server.user("DemoPlayer").pushToken);
        assertTrue(sentTokenToServer());
    }

    @Test
    public void withoutASessionTheTokenIsNotSent()
    {
        registerForPush();

        assertNull(rule.server.user("DemoPlayer").pushToken);
        assertFalse(sentTokenToServer());
    }

    @Test
    public void aRestartedProcessKeepsTheSession()
    {
        ServerRule.signIn("DemoPlayer", "demopass123");
        // The process ends: the cookies in memory are gone; a new one starts the application again.
        DaltaVoApplication.getCookieManager().getCookieStore().removeAll();
        // onCreate builds a new cookie manager and refills it from CookieStorage, so the send
        // below can succeed only on the stored cookies.
        RuntimeEnvironment.getApplication().onCreate();

        registerForPush();

        assertTrue(sentTokenToServer());
        assertEquals(PushTokenService.getToken(RuntimeEnvironment.getApplication()), rule.server.user("DemoPlayer").pushToken);
    }
}
