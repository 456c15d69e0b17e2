/*
 * Each step acts on the dialog that is showing if there is one, and otherwise on the current
 * screen. Then it settles and either opens the activity the step started, making it current, or
 * prints the texts. The server is stopped whatever happens.
 */
package us.daltavo.daltavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * Starts the app for a person, with Robolectric as its host: the stand-in server on 127.0.0.1, then
 * the manifest's launcher activity. After each step it prints the texts on the screen. Options
 * (system properties):
 *   -Dsteps="type:txtUsername=demo;click:btnLogin;dialog:positive;drawer:2;menu:action_example2"
 *   (also pull, spinner:<id>=<position>, row:<list id>=<row>, scroll:<list id>=<position>,
 *   tap:<text>[#n], typeinto:<hint>=<text>, image:<n>, link:<id>#<n>, date:<yyyy-mm-dd>, expire)
 *   -Dpng=screen.png   writes a picture of the last screen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    public static void main(String[] args)
    {
        // Going through JUnit lets RobolectricTestRunner build the Android environment; each
        // failure prints its stack trace.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon main thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The screen the steps act on; open replaces it whenever a step starts an activity with a
     * component.
     */
    private Activity activity;
    private StandInServer server;

    @Test
    public void run() throws Exception
    {
        server = new StandInServer(0);
        server.start();
        // Set before the launcher activity is built, so the app sees this server's address from
        // its first screen on.
        System.setProperty("daltavo.api.base", server.baseUrl());
        try
        {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            open(launch);
            String steps = System.getProperty("steps", "");
            // Blank pieces are skipped, so "pull;;click:btnLogin;" runs two steps.
            for (String step : steps.split(";"))
            {
                if (!step.trim().isEmpty())
                {
                    perform(step.trim());
                }
            }
            String png = System.getProperty("png");
            if (png != null)
            {
                View root = activity.getWindow().getDecorView();
                // The bitmap takes the decor view's laid-out size, and the class's native graphics
                // mode makes drawing produce real pixels.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png))
                {
                    // PNG is lossless, so the quality of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture written to " + png);
            }
        }
        finally
        {
            server.stop();
        }
    }

    private void open(Intent intent) throws Exception
    {
        // asSubclass throws ClassCastException if the component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The intent goes to the controller, so the new activity's getIntent returns it along with
        // its extras.
        activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        print("Screen " + type.getSimpleName());
    }

    private void perform(String step) throws Exception
    {
        // Without a ':', indexOf gives -1, so both verb and arg become the whole step;
        // "type:txtUsername=demo" gives verb "type" and arg "txtUsername=demo".
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(step.indexOf(':') + 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is the root only while it shows, so once a dialog closes, steps go
        // back to the screen.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        switch (verb)
        {
            case "type":
                // The id runs to the first '=', so the text may hold more: "txtPassword=a=b" types
                // "a=b".
                EditText field = (EditText) find(root, arg.substring(0, arg.indexOf('=')));
                // As a person does: a tap into the field takes the focus from the field before it;
                // then typing hides the field's earlier error, as a device's keyboard does.
                field.requestFocus();
                settle();
                field.setError(null);
                field.setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "click":
                find(root, arg).performClick();
                break;
            case "date":
                java.time.LocalDate date = java.time.LocalDate.parse(arg);
                ((android.app.DatePickerDialog) dialog).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
                break;
            case "link":
                TextView links = (TextView) find(root, arg.substring(0, arg.indexOf('#')));
                ((android.text.Spanned) links.getText()).getSpans(0, links.length(), android.text.style.ClickableSpan.class)
                        [Integer.parseInt(arg.substring(arg.indexOf('#') + 1))].onClick(links);
                break;
            case "dialog":
                ((android.app.AlertDialog) dialog).getButton("positive".equals(arg) ? -1 : "negative".equals(arg) ? -2 : -3).performClick();
                break;
            case "drawer":
                // As a person does: open the drawer with the toolbar's button, then tap the row.
                shadowOf(activity).clickMenuItem(android.R.id.home);
                settle();
                // Looked up in the activity's window rather than root, because root was taken
                // before the drawer opened.
                AdapterView<?> rows = (AdapterView<?>) find(activity.getWindow().getDecorView(), "navigation_drawer");
                // No row view is passed; the position and the id are both the given number.
                rows.performItemClick(null, Integer.parseInt(arg), Integer.parseInt(arg));
                break;
            case "pull":
                ((android.support.v4.widget.SwipeRefreshLayout) find(root, "swipe_refresh_layout")).performRefresh();
                break;
            case "spinner":
                ((AdapterView<?>) find(root, arg.substring(0, arg.indexOf('=')))).setSelection(Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                break;
            case "row":
                tapRow((ViewGroup) find(root, arg.substring(0, arg.indexOf('='))), Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                break;
            case "scroll":
                ((android.support.v7.widget.RecyclerView) find(root, arg.substring(0, arg.indexOf('='))))
                        .scrollToPosition(Integer.parseInt(arg.substring(arg.indexOf('=') + 1)));
                break;
            case "tap":
                shown(root, TextView.class, arg.contains("#") ? arg.substring(0, arg.lastIndexOf('#')) : arg, null)
                        .get(arg.contains("#") ? Integer.parseInt(arg.substring(arg.lastIndexOf('#') + 1)) : 0).performClick();
                break;
            case "typeinto":
                ((EditText) shown(root, EditText.class, null, arg.substring(0, arg.indexOf('='))).get(0))
                        .setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "image":
                // n counts the shown ImageButtons in screen order, starting from 0.
                shown(root, android.widget.ImageButton.class, null, null).get(Integer.parseInt(arg)).performClick();
                break;
            case "expire":
                server.endSessions();
                break;
            case "menu":
                // android.R.id.home is a framework id that id() cannot look up by name in the
                // app's package, so it is mapped here.
                shadowOf(activity).clickMenuItem("home".equals(arg) ? android.R.id.home : id(arg));
                break;
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
        settle();
        // getNextStartedActivity consumes the intent, so an activity is opened once and not again
        // after the next step.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null && started.getComponent() != null)
        {
            open(started);
        }
        else
        {
            print("After " + step);
            if (started != null)
            {
                // An implicit intent, one without a component, is only reported by its action and
                // data.
                System.out.println("-- started: " + started.getAction() + " " + started.getDataString());
            }
        }
    }

    /** A tap on a list's row: an item click, or a touch down and up on the row for other lists. */
    private void tapRow(ViewGroup list, int row)
    {
        // AdapterViews such as ListView take an item click; other lists get real touch events
        // through ServerRule.tapRow.
        if (list instanceof AdapterView)
        {
            ((AdapterView<?>) list).performItemClick(list.getChildAt(row), row, row);
            return;
        }
        ServerRule.tapRow(list, row);
    }

    /** The shown views of a type, in screen order, with the given text or hint when one is given. */
    private List<View> shown(View view, Class<?> type, String text, String hint)
    {
        List<View> found = new ArrayList<>();
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown())
        {
            return found;
        }
        // The TextView cast runs only when a text or hint is given, so ImageButtons can be
        // searched with both null.
        if (type.isInstance(view) && (text == null || text.equals(printed((TextView) view)))
                && (hint == null || hint.equals(String.valueOf(((TextView) view).getHint()))))
        {
            found.add(view);
        }
        if (view instanceof ViewGroup)
        {
            // Each parent comes before its children, and children come in index order; this is the
            // screen order that the tap, image and typeinto indexes count in.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                found.addAll(shown(((ViewGroup) view).getChildAt(i), type, text, hint));
            }
        }
        return found;
    }

    private int id(String name)
    {
        // getIdentifier returns 0 for an unknown name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private View find(View root, String name)
    {
        View view = root.findViewById(id(name));
        // An unknown id, or one that is not on this screen, fails the step with its name.
        if (view == null)
        {
            throw new IllegalArgumentException("No view " + name + " on this screen");
        }
        return view;
    }

    /** Lets the background requests finish and their results reach the screen. */
    private void settle() throws InterruptedException
    {
        // A fixed 150 rounds give 1.5 s of looper time and at least 1.5 s of real time, longer
        // than ServerRule.settle's 600 ms.
        for (int i = 0; i < 150; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private void print(String heading)
    {
        System.out.println("== " + heading + " ==");
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("-- dialog --");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /** A view's text as it is printed: line breaks as spaces, trimmed. */
    private static String printed(TextView view)
    {
        return view.getText().toString().trim().replace('\n', ' ');
    }

    private void printTexts(View view)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            String shown = printed(text);
            if (shown.isEmpty() && text instanceof EditText && text.getHint() != null)
            {
                // An empty field shows its hint in brackets, for example "[Username]".
                shown = "[" + text.getHint() + "]";
            }
            if (!shown.isEmpty())
            {
                // App resource ids have 0x7f in their top byte, so only views with the app's own
                // ids get a name prefix: 0x7f0a0012 >>> 24 is 0x7f, while View.NO_ID (-1) gives
                // 0xff.
                String name = (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
                System.out.println("  " + name + shown + (text.getError() != null ? "  (error: " + text.getError() + ")" : ""));
            }
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
