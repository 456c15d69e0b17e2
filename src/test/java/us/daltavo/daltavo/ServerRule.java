/*
 * Each test gets its own server: before puts the server's base URL in the daltavo.api.base
 * property, and after stops the server and clears the property. The helpers act on views and then
 * wait with waitFor, which alternates idling the main looper with real sleeps until a condition
 * holds or 15 seconds pass; settle is waitFor on elapsed time alone.
 */
package us.daltavo.daltavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;
import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.activity.main.MainActivity;

/**
 * Starts the stand-in server on 127.0.0.1 for one test and points the app at it, with the waits
 * the tests share: the app's requests run on their own threads and report on the main looper.
 */
public class ServerRule extends ExternalResource
{
    public StandInServer server;

    @Override
    protected void before() throws Throwable
    {
        server = new StandInServer(0).start();
        // The property is set before any activity is built in the test, and after clears it, so a
        // test never sees the previous test's server.
        System.setProperty("daltavo.api.base", server.baseUrl());
    }

    @Override
    protected void after()
    {
        server.stop();
        System.clearProperty("daltavo.api.base");
    }

    public static void waitFor(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 15000;
        // The condition is checked first, so one that is already true returns without running the
        // looper.
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // The main looper's clock moves with the real one, so timers and delayed work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try
            {
                // The real sleep gives request threads time, matched by the 10 ms the looper clock
                // moved above.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Pulls the shown section down to refresh it, as a person does, and lets the requests run. */
    public static void pull(Activity activity)
    {
        ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).performRefresh();
        settle();
    }

    /** A tap on a list's row: a touch down and up on it, as a finger gives. */
    public static void tapRow(ViewGroup list, int row)
    {
        // getChildAt counts laid-out children, not adapter positions; a row that is not laid out
        // gives null, and the next line throws.
        View item = list.getChildAt(row);
        // Row bounds are in the list's content coordinates, so scrollY is subtracted to get touch
        // coordinates, and the 5 puts the touch just inside the row. Example: top 300 and scrollY
        // 120 give y 185.
        float x = item.getLeft() + 5, y = item.getTop() + 5 - list.getScrollY();
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and then an up at the same point, with the up stamped 50 ms later, is the pair a
        // tap delivers.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A token for DemoPlayer (id 1) whose payload's base64url text holds a '_', as tokens with other claims may. */
    public static String urlSafeToken()
    {
        String payload = "{\"data\":{\"role\":\"user\",\"id\":1,\"username\":\"DemoPlayer\"},\"name\":\"Zo\u00eb\"}";
        // Only the middle segment carries the payload, base64url-encoded without padding from its
        // UTF-8 bytes; the other two segments are fixed text.
        return "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** Lets the requests started so far finish and show their results. */
    public static void settle()
    {
        long end = System.currentTimeMillis() + 600;
        // Waits 600 ms of real time; each round sleeps 10 ms and moves the looper 10 ms, so the
        // looper also advances about 600 ms.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Presses a dialog's button and lets what it starts run. */
    public static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        settle();
    }

    private static AlertDialog shown(String text)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // String.valueOf turns a missing title or message into "null" instead of throwing, and
            // the first matching shown AlertDialog wins.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && (text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                    || text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))))
            {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Waits for an alert dialog with this title, or with this message, to show. */
    public static AlertDialog dialog(String text)
    {
        waitFor(() -> shown(text) != null);
        return shown(text);
    }

    public static String message(AlertDialog dialog)
    {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Signs in and opens the main screen, past the first-run tutorial, with Home's requests done.
     */
    public static MainActivity openMain(String username, String password)
    {
        signIn(username, password);
        // commit writes synchronously, so the MainActivity built next already reads the flag as
        // false.
        RuntimeEnvironment.getApplication().getSharedPreferences("DaltaVoPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("needsNavigationTut", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Opens the drawer with the toolbar's button and taps a row (0 Home ... 5 Transactions). */
    public static void openSection(MainActivity main, int row)
    {
        shadowOf(main).clickMenuItem(android.R.id.home);
        settle();
        ListView rows = (ListView) main.findViewById(R.id.navigation_drawer);
        // Here too getChildAt counts laid-out rows; the position and the id are both the row
        // number.
        rows.performItemClick(rows.getChildAt(row), row, row);
        settle();
    }

    /** Signs in through the login screen, as a person does. */
    public static LoginActivity signIn(String username, String password)
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // The started activity is only peeked at, not consumed or launched, and the wait ends as
        // soon as login starts any activity.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }
}
