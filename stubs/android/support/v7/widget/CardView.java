// Stand-in for the Android support library's CardView: a FrameLayout that shows its card colour
// (white until setCardBackgroundColor) as its background.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    private int cardBackgroundColor = Color.WHITE;

    public CardView(Context context) {
        this(context, null, 0);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * XML card attributes are ignored, and the background is a flat colour without the library's
     * rounded corners or shadow.
     */
    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getBackground() == null) {
            setBackgroundColor(cardBackgroundColor);
        }
    }

    public void setCardBackgroundColor(int color) {
        cardBackgroundColor = color;
        setBackgroundColor(color);
    }

    public int getCardBackgroundColor() {
        return cardBackgroundColor;
    }
}
