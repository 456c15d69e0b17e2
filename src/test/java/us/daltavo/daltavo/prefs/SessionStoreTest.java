/*
 * Checks that a login saved by one SessionStore is read back by a new instance, so the state lives
 * outside the object. The user id comes back as text, and the subscription defaults to Free.
 * logout() clears the login, leaves user_id at -1 and empties the application's cookie store.
 */
package us.daltavo.daltavo.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpCookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.daltavo.daltavo.DaltaVoApplication;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest
{
    @Test
    public void savedLoginIsReadBackAndLogoutClearsItWithTheCookies()
    {
        new SessionStore().saveLogin("h.p.s", "demo", 7);
        // The cookie is added with a null URI, and the store must be empty afterwards, so logout
        // clears the whole cookie store.
        DaltaVoApplication.getCookieManager().getCookieStore().add(null, new HttpCookie("sid", "abc"));

        SessionStore store = new SessionStore();
        assertTrue(store.isLoggedIn());
        assertEquals("demo", store.getSessionInfo().get("username"));
        assertEquals("7", store.getSessionInfo().get("user_id"));
        assertEquals("Free", store.getSubscriptionType());

        store.logout();

        assertFalse(new SessionStore().isLoggedIn());
        assertEquals("-1", new SessionStore().getSessionInfo().get("user_id"));
        assertTrue(DaltaVoApplication.getCookieManager().getCookieStore().getCookies().isEmpty());
    }
}
