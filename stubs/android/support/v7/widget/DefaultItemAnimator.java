// Stand-in for the Android support library's DefaultItemAnimator: an item animator (aj) for
// RecyclerView.setItemAnimator; rows here appear without animation.
package android.support.v7.widget;

public class DefaultItemAnimator extends aj {
}
