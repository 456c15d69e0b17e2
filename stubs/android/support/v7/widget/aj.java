// Stand-in for the Android support library's item animator (shrunk name aj), given to
// RecyclerView.setItemAnimator. Rows here appear without animation, so it holds nothing.
package android.support.v7.widget;

public class aj {
}
