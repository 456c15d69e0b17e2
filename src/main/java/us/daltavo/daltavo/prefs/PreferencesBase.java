/*
 * Base for the app's preference stores. Each subclass names its private SharedPreferences file.
 * The single Editor created here is shared by every write, so puts accumulate until the subclass
 * calls commit or apply.
 */
package us.daltavo.daltavo.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import us.daltavo.daltavo.DaltaVoApplication;

public class PreferencesBase {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context = DaltaVoApplication.getContext();

    public PreferencesBase(String fileLocation) {

        // check if the context is not null
        if (context == null) {
            Log.e(getClass().getName(), "Context is null");
        }

        preferences = context.getSharedPreferences(fileLocation, Context.MODE_PRIVATE);
        editor = preferences.edit();

    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    protected SharedPreferences.Editor getEditor() {
        return editor;
    }
}
