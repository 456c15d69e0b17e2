/*
 * Static helpers for rounding, dp-to-pixel conversion, US currency text, stack-trace text, sign
 * prefixes, date formats, card colours by theme and HTML parsing; the class has no fields, so no
 * call leaves state behind for the next.
 */
package us.daltavo.daltavo.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;
import android.util.DisplayMetrics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import us.daltavo.daltavo.model.ThemePreferences;

public class Utils
{
    public static double roundTo(double valueToRound, int precision)
    {
        if (precision < 0)
        {
            throw new IllegalArgumentException();
        }

        // new BigDecimal(double) uses the exact binary value, so roundTo(2.675, 2) gives 2.67,
        // because 2.675 is stored slightly below that; NaN or infinity makes the constructor
        // throw.
        return new BigDecimal(valueToRound)
                .setScale(precision, RoundingMode.HALF_UP)
                .doubleValue();
    }

    public static int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input: 10dp at
        // density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26. The density is the system
        // display's, not that of a particular activity.
        return (int) ((dp * displayMetrics.density) + 0.5F);
    }

    public static String formatCurrency(double value)
    {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.US);
        String sign = formatter.getCurrency().getSymbol();
        // A fixed negative pattern makes -5 format as -$5.00 instead of whatever negative form the
        // locale defaults to.
        formatter.setNegativePrefix("-" + sign);
        formatter.setNegativeSuffix("");
        return formatter.format(value);
    }

    public static String stackTraceToString(Exception ex)
    {
        StringBuffer stackTrace = new StringBuffer();
        try
        {
            // A null ex also ends up in the catch, because this call then throws.
            if (ex.getMessage() != null)
            {
                stackTrace.append(ex.getMessage() + "\n");
            }
            // Lists only this exception's own frames; causes are not followed.
            for (int i = 0; i < ex.getStackTrace().length; i++)
            {
                stackTrace.append(ex.getStackTrace()[i].toString()).append("\n");
            }
        }
        catch (Exception exr)
        {
            stackTrace.append("Unable to get stack trace from exception");
        }
        return stackTrace.toString();
    }

    public static String ensurePlusPrefix(String value)
    {
        // A '-' anywhere counts as negative: "3" gives "+3" and "0" gives "+0", while "-3" and
        // "1-2" are returned unchanged.
        if (!value.contains("-"))
        {
            return "+" + value;
        }
        return value;
    }

    public static SimpleDateFormat createDisplayDateFormat()
    {
        // Uses the device's default time zone and locale, and z prints the zone name. A new
        // instance is made on each call because SimpleDateFormat keeps parse state.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    }

    public static void applyCardTheme(CardView card)
    {
        ThemePreferences settings = new ThemePreferences();

        // The comparison ignores case, and any other theme leaves the card's colour as it was.
        // Alpha 228 of 255 is about 89% opaque.
        if (settings.getTheme().equalsIgnoreCase("Pro"))
        {
            card.setCardBackgroundColor(Color.argb(228, 255, 255, 255));
        }
        else if (settings.getTheme().equalsIgnoreCase("Classic"))
        {
            card.setCardBackgroundColor(Color.argb(255, 249, 249, 249));
        }
        else if (settings.getTheme().equalsIgnoreCase("Dark"))
        {
            card.setCardBackgroundColor(Color.argb(228, 220, 220, 220));
        }
    }

    public static Spanned fromHtml(String source)
    {
        // The two-argument form exists from API 24 (N); FROM_HTML_MODE_LEGACY matches what the
        // one-argument form does on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            return Html.fromHtml(source);
        }
    }

    public static SimpleDateFormat createUtcDateFormat()
    {
        SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The pattern has no zone field, so text is both parsed and formatted as GMT.
        result.setTimeZone(TimeZone.getTimeZone("GMT"));
        return result;
    }

    /**
     * Fonts keep the sizes their layouts give them; callers run this before the card has children.
     */
    public static void resizeAllFonts(ViewGroup group)
    {
    }
}
