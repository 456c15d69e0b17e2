// Stand-in for the Android support library's LinearLayoutManager: the vertical list layout of a
// RecyclerView; m() is the last visible adapter position.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.h {
    public LinearLayoutManager(Context context) {
    }

    /** findLastVisibleItemPosition: -1 when nothing is visible. */
    public int m() {
        return recyclerView == null ? -1 : recyclerView.lastVisiblePosition();
    }
}
