/*
 * Fetches this installation's push token and sends it on the IntentService worker thread, so both
 * blocking calls stay off the main thread; handleResponse gets sendToken's outcome as soon as it
 * returns.
 */
package us.daltavo.daltavo;

import android.app.IntentService;
import android.content.Intent;

import push.PushTokenService;

/**
 * Gets this installation's push token from the push service and sends it to the server on the
 * service's worker thread; FcmTokenTask records whether the server took it.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FcmTokenTask task = new FcmTokenTask(PushTokenService.getToken(this), getApplicationContext());
        task.handleResponse(task.sendToken());
    }
}
