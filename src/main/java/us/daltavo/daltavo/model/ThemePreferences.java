/*
 * Gives access to the user's league, theme and layout choices. Reads come straight from
 * UserSettingsStore, while each setter writes the store first and then calls sync, which starts a
 * new UpdateSettingsTask.
 */
package us.daltavo.daltavo.model;

import android.os.AsyncTask;

import us.daltavo.daltavo.prefs.UserSettingsStore;
import us.daltavo.daltavo.settings.UpdateSettingsTask;

public class ThemePreferences {

	private UserSettingsStore settings = new UserSettingsStore();
    private AsyncTask task;

	public String getLeague() {
        return settings.getLeague();
	}

	public void setLeague(String league) {
        settings.setLeague(league);
        sync();
	}

	public String getTheme() {
        return settings.getTheme();
	}

	public void setTheme(String theme) {
        settings.setTheme(theme);
        sync();
	}

    /**
     * A task that is still running is cancelled with interruption before the new one starts; a
     * pending or finished task is just replaced.
     */
    public void sync() {
        if (task != null) {
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
        }
        task = new UpdateSettingsTask().execute(new String[0]);
    }

    public void setLayoutType(String type) {
        settings.setLayoutType(type);
        sync();
    }

    public String getLayoutType() {
        return settings.getLayoutType();
    }

}
