// Stand-in for the Android support library's AppCompatCheckBox: the framework CheckBox.
package android.support.v7.widget;

import android.content.Context;
import android.widget.CheckBox;

public class AppCompatCheckBox extends CheckBox {
    /**
     * Only a Context constructor, so XML inflation fails, unlike the library.
     */
    public AppCompatCheckBox(Context context) {
        super(context);
    }
}
