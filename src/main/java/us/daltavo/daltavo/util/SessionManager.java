package us.daltavo.daltavo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.prefs.SessionStore;

/**
 * Holds the context weakly so it does not keep an Activity alive. logout needs that context to
 * still exist and to be an Activity.
 */
public class SessionManager
{
    private WeakReference<Context> contextRef;
    private SessionStore prefs = new SessionStore();

    public SessionManager(Context context)
    {
        contextRef = new WeakReference<Context>(context);
    }

    public String getSessionToken()
    {
        return prefs.getSubscriptionType();
    }

    public void setSessionToken(String token)
    {
        prefs.setSubscriptionType(token);
    }

    public void putPref(String key, String value, int mode)
    {
        prefs.saveLogin(key, value, mode);
    }

    public HashMap<String, String> getSettingsMap()
    {
        return prefs.getSessionInfo();
    }

    public void logout()
    {
        try
        {
            prefs.logout();
            // Stored session data is cleared before navigating, so it stays cleared even when the
            // context is gone. In that case the exception is caught, and "logged out" is still
            // logged.
            Intent loginActivity = new Intent(contextRef.get(), LoginActivity.class);
            // NEW_TASK lets a non-Activity context start the login screen. CLEAR_TOP removes any
            // activities above an existing login screen.
            loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            contextRef.get().startActivity(loginActivity);
            ((Activity)contextRef.get()).finish();
        }
        catch (Exception ex)
        {
            Log.e(getClass().getName(), "Error: " + ex.toString() + "\n" + Utils.stackTraceToString(ex));
        }

        Log.e(getClass().getName(), "User has been logged out.");
    }

    public boolean isLoggedIn()
    {
        return prefs.isLoggedIn();
    }

    // Other names the callers use for the members above
    public HashMap<String, String> getUserDetails()
    {
        return getSettingsMap();
    }

    public void logoutUser()
    {
        logout();
    }

    public void handleUnauthorized()
    {
        logout();
    }
}
