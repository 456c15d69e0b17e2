// Stand-in for the Android support library's AppCompatActivity under its real name (the same
// activity as the shrunk android.support.v7.app.e).
package android.support.v7.app;

public class AppCompatActivity extends e {
}
