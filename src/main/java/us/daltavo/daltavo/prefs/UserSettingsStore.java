/*
 * Stores the default layout, league and theme in the FunBetV2UserSettings file, falling back to
 * Contest, NFL and Pro when unset. Setters use apply, so a new value can be read at once while the
 * disk write finishes in the background.
 */
package us.daltavo.daltavo.prefs;

public class UserSettingsStore extends PreferencesBase {

    public UserSettingsStore() {
        super("FunBetV2UserSettings");
    }

    public String getLayoutType() {
        return getPreferences().getString("DEFAULT_LAYOUT_TYPE", "Contest");
    }

    public void setLayoutType(String type) {
        getEditor().putString("DEFAULT_LAYOUT_TYPE", type);
        getEditor().apply();
    }

    public String getLeague() {
        return getPreferences().getString("DEFAULT_LEAGUE", "NFL");
    }

    public void setLeague(String league) {
        getEditor().putString("DEFAULT_LEAGUE", league);
        getEditor().apply();
    }

    public String getTheme() {
        return getPreferences().getString("CURRENT_THEME", "Pro");
    }

    public void setTheme(String theme) {
        getEditor().putString("CURRENT_THEME", theme);
        getEditor().apply();

    }


}
