// Stand-in for the Android support library's ContextCompat: colour lookup.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    /** The colour value of a colour resource. */
    public static int getColor(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}
