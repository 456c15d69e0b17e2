package push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Plain stand-in for the push-messaging service that hands this app installation its push token;
 * not the real service. The token is made once per installation and kept, as the service does.
 */
public final class PushTokenService {

    private PushTokenService() {
    }

    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_token_service", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
