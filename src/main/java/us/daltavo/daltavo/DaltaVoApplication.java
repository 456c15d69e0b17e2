/*
 * Sets up process-wide state on every process start: onCreate stores the application context and a
 * fresh cookie manager in static fields, then, when SessionStore reports a signed-in user, feeds
 * each cookie saved by CookieStorage back into that manager. The static getters hand these out, so
 * they hold values only after onCreate has run, and a later onCreate replaces the manager.
 */
package us.daltavo.daltavo;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;

import us.daltavo.daltavo.prefs.CookieStorage;
import us.daltavo.daltavo.prefs.SessionStore;

/**
 * Holds the application context, the one cookie manager every request shares, and the analytics
 * tracker. A signed-in session gets its stored cookies back when the process starts again.
 */
public class DaltaVoApplication extends Application
{
    private static Context context;
    private static CookieManager cookieManager;
    private Tracker tracker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
        // A null store gives the manager its default in-memory store, and ACCEPT_ALL keeps cookies
        // from any host.
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

        if (new SessionStore().isLoggedIn())
        {
            for (String cookie : new CookieStorage().getCookies().split(";"))
            {
                // A blank piece, as a trailing or doubled ';' leaves, is skipped rather than
                // parsed.
                if (!cookie.trim().isEmpty())
                {
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }
        }
    }

    public static Context getContext()
    {
        return context;
    }

    public static CookieManager getCookieManager()
    {
        return cookieManager;
    }

    public synchronized Tracker getDefaultTracker()
    {
        if (tracker == null)
        {
            tracker = new Tracker();
        }
        return tracker;
    }
}
