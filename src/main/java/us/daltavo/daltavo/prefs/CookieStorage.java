/*
 * Keeps the cookie text in the "cookies" preference file; reads default to the empty string and
 * writes use a synchronous commit.
 */
package us.daltavo.daltavo.prefs;

public class CookieStorage extends PreferencesBase {

    public CookieStorage() {
        super("cookies");
    }

    public String getCookies() {
        return getPreferences().getString("cookies", "");

    }

    public void setCookies(String cookies) {
        getEditor().putString("cookies", cookies);
        getEditor().commit();
    }
}
