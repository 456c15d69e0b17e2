// Stand-in for the Android support library's ContextCompat under its real name (same class as the
// shrunk android.support.v4.b.a_2).
package android.support.v4.content;

import android.content.Context;
import android.support.v4.b.a_2;

public class ContextCompat extends a_2 {
    public static int getColor(Context context, int colorRes) {
        return c(context, colorRes);
    }
}
