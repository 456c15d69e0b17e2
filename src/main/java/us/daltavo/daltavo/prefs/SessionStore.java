/*
 * Keeps the login session in the FunBetV2Session file. saveLogin records the token, username, user
 * id and a logged-in flag; isLoggedIn and getSessionInfo read them back; logout wipes the file and
 * the app's cookies.
 */
package us.daltavo.daltavo.prefs;

import java.util.HashMap;

import us.daltavo.daltavo.DaltaVoApplication;

public class SessionStore extends PreferencesBase {

    public SessionStore() {
        super("FunBetV2Session");
    }

    public void logout() {

        // Clearing all data from Shared Preferences
        getEditor().clear();
        // apply clears memory at once and writes to disk in the background, unlike the commit the
        // other writers here use.
        getEditor().apply();

        // Cookies held by the app-wide cookie manager are removed too, along with the cleared
        // preferences.
        DaltaVoApplication.getCookieManager().getCookieStore().removeAll();
    }

    public void setSubscriptionType(String type) {
        getEditor().putString("subscription_type", type);
        getEditor().commit();
    }


    public void saveLogin(String jwt, String username, int userId) {
        getEditor().putBoolean("IsLoggedIn", true);
        getEditor().putString("jwt", jwt);
        // Each login resets the subscription type to Free; setSubscriptionType must be called
        // afterwards to change it.
        getEditor().putString("subscription_type", "Free");
        getEditor().putString("username", username);
        getEditor().putInt("user_id", userId);

        getEditor().commit();
    }

    /**
     * Quick check for login
     */
    public boolean isLoggedIn() {
        return getPreferences().getBoolean("IsLoggedIn", false);
    }

    // Get Login State
    public HashMap<String, String> getSessionInfo() {
        // Absent keys map to null, except user_id, which becomes "-1", and subscription_type,
        // which falls back to "Free".
        HashMap<String, String> user = new HashMap<String, String>();
        // user name
        user.put("username", getPreferences().getString("username", null));
        // user jwt
        user.put("jwt", getPreferences().getString("jwt", null));
        // user id
        user.put("user_id", Integer.toString(getPreferences().getInt("user_id", -1)));
        // subscription_type
        user.put("subscription_type", getPreferences().getString("subscription_type", "Free"));
        // version
        user.put("version", getPreferences().getString("version", null));
        // tutorial stage
        user.put("tutorial_stage", getPreferences().getString("tutorial_stage", null));
        // return user
        return user;
    }

    public String getSubscriptionType() {
        return getPreferences().getString("subscription_type", "Free");
    }
}
