// Stand-in for the Android support library's ContextCompat (shrunk name a_2): colour lookup.
package android.support.v4.b;

import android.content.Context;

public class a_2 {
    /** getColor: the colour value of a colour resource. */
    public static int c(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}
