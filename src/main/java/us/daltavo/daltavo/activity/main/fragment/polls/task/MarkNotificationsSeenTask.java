/*
 * POSTs an empty JSON object to the server's mark-all-seen notifications endpoint on a worker
 * thread, then reacts to the HTTP status on the UI thread. doInBackground runs markAllSeen, which
 * stores the status name and returns the body. onPostExecute passes that body to handleResponse,
 * which ignores it and branches only on the status: nothing happens on OK, the user is logged out
 * on UNAUTHORIZED, and any other status is logged.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class MarkNotificationsSeenTask extends AsyncTask {
    private String responseStatus;
    private WeakReference<MainFragment> fragmentRef;

    public MarkNotificationsSeenTask(MainFragment frag) {
        fragmentRef = new WeakReference<>(frag);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * Runs on the worker thread and does not read args. Any failure is logged with its full stack
     * trace, and the empty string is returned.
     */
    protected String markAllSeen(String... args) {

        String jsonString = "";

        try {
            JSONObject j = new JSONObject();
            HttpRequest r = new HttpRequest("https://wagerhub.example/api/v2/users/notifications/markallseen");
            r.getRequestHeaders().put("Content-Type", "application/json");
            r.post().writeBody(j.toString());

            String responseStatus = r.getStatusName();
            setResponseStatus(responseStatus);
            jsonString = r.readBody();
            Log.e(this.getClass().getName(), "Response status: " + responseStatus);
            Log.e(this.getClass().getName(), "Response: " + jsonString);
        } catch(Exception e) {
            Log.e(this.getClass().getName(), "Error: " + Utils.stackTraceToString(e));
        }

        return jsonString;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Runs on the UI thread; the result body is not inspected at all.
     */
    protected void handleResponse(String result) {
        try {
            switch(getResponseStatus()) {
                case "OK":
                    break;
                case "UNAUTHORIZED":
                    // Logging out needs the fragment to still be reachable through the weak
                    // reference. If it is not, the exception is caught and logged below.
                    fragmentRef.get().getSession().logout();
                    break;
                default:
                    Log.e(this.getClass().getName(), "Unable to connect to server.");
                    break;
            }
        } catch(Exception e) {
            Log.e(this.getClass().getName(), "Error: " + Utils.stackTraceToString(e));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return markAllSeen((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResponse((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
