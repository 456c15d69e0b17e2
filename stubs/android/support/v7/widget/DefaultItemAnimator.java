// Stand-in for the Android support library's DefaultItemAnimator, given to
// RecyclerView.setItemAnimator. Rows here appear without animation, so it holds nothing.
package android.support.v7.widget;

/**
 * Unlike the library class, it extends no ItemAnimator.
 */
public class DefaultItemAnimator {
}
