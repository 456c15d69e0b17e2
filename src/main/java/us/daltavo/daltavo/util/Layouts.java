/*
 * Holds shared LayoutParams objects for linear, relative and frame parents, sized to match width
 * or wrap content.
 */
package us.daltavo.daltavo.util;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class Layouts {

    /**
     * Each field is one object shared by every view it is given to, so changing its margins,
     * gravity or rules changes them for all of those views.
     */
    public static final LinearLayout.LayoutParams
            matchWidthLinear = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            wrapLinear = new  LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

    /**
     * wrapRelativeAlt is a separate object with the same sizes, so rules added to one of the pair
     * leave the other unchanged.
     */
    public static final RelativeLayout.LayoutParams wrapRelative = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT),
            wrapRelativeAlt = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

    public static final FrameLayout.LayoutParams matchWidthFrame = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

}
