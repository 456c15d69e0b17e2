// Stand-in for the Android support library's Fragment under its real name: the same fragment as the
// shrunk android.support.v4.a.i; subclasses use the framework callbacks' real names.
package android.support.v4.app;

import android.support.v4.a.i;

public class Fragment extends i {
}
