/*
 * Passes login state, user details and subscription type through to SessionStore. On logout it
 * clears that state and sends the user back to the login screen. The context is held weakly, so a
 * manager that outlives its activity does not keep that activity in memory.
 */
package us.daltavo.daltavo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.prefs.SessionStore;

public class SessionManager
{
    private WeakReference<Context> contextRef;
    private SessionStore prefs = new SessionStore();

    public SessionManager(Context context)
    {
        contextRef = new WeakReference<Context>(context);
    }

    public String getSubscriptionType()
    {
        return prefs.getSubscriptionType();
    }

    public void setSubscriptionType(String type)
    {
        prefs.setSubscriptionType(type);
    }

    public void saveLogin(String jwt, String username, int userId)
    {
        prefs.saveLogin(jwt, username, userId);
    }

    public HashMap<String, String> getUserDetails()
    {
        return prefs.getSessionInfo();
    }

    public void logout()
    {
        try
        {
            // Session data is cleared first, so the user stays logged out even if showing the
            // login screen fails below.
            prefs.logout();
            Intent loginActivity = new Intent(contextRef.get(), LoginActivity.class);
            // NEW_TASK allows starting from a non-activity context; CLEAR_TOP removes activities
            // above an existing login screen.
            loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The context must be an Activity for the finish call; otherwise the cast throws after
            // the login screen has already started, and the catch logs it.
            contextRef.get().startActivity(loginActivity);
            ((Activity)contextRef.get()).finish();
        }
        catch (Exception ex)
        {
            Log.e(getClass().getName(), "Error: " + ex.toString() + "\n" + Utils.stackTraceToString(ex));
        }

        // Logged whether or not the screen change succeeded.
        Log.e(getClass().getName(), "User has been logged out.");
    }

    public boolean isLoggedIn()
    {
        return prefs.isLoggedIn();
    }
}
