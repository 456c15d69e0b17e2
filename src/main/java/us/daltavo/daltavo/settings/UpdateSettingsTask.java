/*
 * Sends the user's layout type, league and theme from ThemePreferences to the server as a JSON
 * POST on a background thread, then logs whether the server accepted them. doInBackground runs
 * sendSettings, which stores the HTTP status name in responseStatus before it reads the body.
 * onPostExecute then passes that body to handleResponse, which reads the stored status on the main
 * thread to pick a branch.
 */
package us.daltavo.daltavo.settings;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class UpdateSettingsTask extends AsyncTask
{
    /**
     * sendSettings reads the three values it sends from this object.
     */
    private ThemePreferences settings = new ThemePreferences();
    private String responseStatus;

    public String getResponseStatus()
    {
        return responseStatus;
    }

    protected String sendSettings(String... params)
    {
        // Stays empty when the request throws, so onPostExecute gets an empty string rather than
        // null.
        String response = "";
        try
        {
            JSONObject body = new JSONObject();
            body.put("default_layout_type", settings.getLayoutType());
            body.put("default_league_short_name", settings.getLeague());
            body.put("current_theme", settings.getTheme());

            HttpRequest request = new HttpRequest("https://sportsapp.example/api/v2/users/account/settings/all/update");
            request.getRequestHeaders().put("Content-Type", "application/json");
            request.post().writeBody(body.toString());
            String status = request.getStatusName();
            // Stored before readBody, so handleResponse still has the status when reading the body
            // throws.
            setResponseStatus(status);
            response = request.readBody();
            Log.e(getClass().getName(), "Response status: " + status);
            Log.e(getClass().getName(), "Response: " + response);
        }
        catch (Exception ex)
        {
            System.out.println(settings.getLeague());
            Log.e(getClass().getName(), "Error: " + ex.toString());
        }
        return response;
    }

    public void setResponseStatus(String status)
    {
        responseStatus = status;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendSettings((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResponse((String) result);
    }

    protected void handleResponse(String response)
    {
        try
        {
            // If the request threw before a status was stored, responseStatus is null, this switch
            // throws, and the catch below logs it.
            switch (getResponseStatus())
            {
                case "OK":
                    JSONObject resultJsonObj = new JSONObject(response);
                    JSONObject data = resultJsonObj.getJSONObject("data");
                    // Success is logged only when data.result is 1; an OK status with any other
                    // result logs nothing.
                    if (data.has("result") && data.getInt("result") == 1)
                    {
                        Log.e(getClass().getName(), "Updated user settings on server. Response code: " + getResponseStatus());
                    }
                    break;
                default:
                    Log.e(getClass().getName(), "Failure updating settings on server. Response code: " + getResponseStatus());
            }
        }
        catch (Exception ex)
        {
            Log.e(getClass().getName(), Utils.stackTraceToString(ex));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
