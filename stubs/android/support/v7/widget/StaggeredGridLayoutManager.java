// Stand-in for the Android support library's StaggeredGridLayoutManager: here one span laid out
// as a vertical list; the app only tests for it with instanceof.
package android.support.v7.widget;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

    /** One entry per span (one span here). */
    public int[] findLastVisibleItemPositions(int[] into) {
        int last = recyclerView == null ? -1 : recyclerView.lastVisiblePosition();
        if (into == null || into.length < 1) {
            into = new int[1];
        }
        into[0] = last;
        return into;
    }
}
