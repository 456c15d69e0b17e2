// Stand-in for the Android support library's GridLayoutManager: here a LinearLayoutManager (one
// column); the app only tests for it with instanceof.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    /**
     * The library constructor also takes a span count.
     */
    public GridLayoutManager(Context context) {
        super(context);
    }
}
