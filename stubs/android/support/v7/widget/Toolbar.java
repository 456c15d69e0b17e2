// Stand-in for the Android support library's Toolbar: the framework android.widget.Toolbar,
// inflated from XML and made the action bar by AppCompatActivity.setSupportActionBar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
