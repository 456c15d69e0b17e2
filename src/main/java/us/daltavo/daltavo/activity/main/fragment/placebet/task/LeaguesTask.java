/*
 * Fetches the full list of leagues and rebuilds the fragment's abbreviation-to-League map from it.
 * The spinner starts before the request and stops when the result arrives. On an OK status, each
 * parsed league is stored under its short name, and the ordered list of short names goes to the
 * fragment's updateLeagues. UNAUTHORIZED logs the session out; any other status is only logged.
 */
package us.daltavo.daltavo.activity.main.fragment.placebet.task;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.model.League;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class LeaguesTask extends AsyncTask<String, String, String>
{
    private WeakReference<PlaceBetFragment> fragmentRef;
    private String status;

    public LeaguesTask(PlaceBetFragment fragment)
    {
        fragmentRef = new WeakReference<PlaceBetFragment>(fragment);
    }

    @Override
    protected String doInBackground(String... parameter)
    {
        return fetchLeagues(parameter);
    }

    public String getResponseStatus()
    {
        return status;
    }

    /**
     * Returns the body, or an empty string when the request throws. The status set here is what
     * handleResult switches on, and it stays null on such a failure.
     */
    protected String fetchLeagues(String... parameters)
    {
        String result = "";

        try
        {
            HttpRequest request = new HttpRequest("https://sportsapp.example/api/v2/leagues/all").get();
            String statusCode = request.getStatusName();
            setStatus(statusCode);
            result = request.readBody();
            Log.e(getClass().getName(), "Response status: " + statusCode);
            Log.e(getClass().getName(), "Response: " + result);
        }

        catch (Exception e)
        {
            Log.e(getClass().getName(), "Error: " + Utils.stackTraceToString(e));
        }

        return result;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // The runnable reads the weak reference again when it runs later, after this check.
        if (fragmentRef.get() != null && fragmentRef.get().getRefreshLayout() != null)
            fragmentRef.get().getRefreshLayout().post(new Runnable()
            {
                @Override
                public void run()
                {
                    fragmentRef.get().getRefreshLayout().setRefreshing(true);
                }
            });
    }

    @Override
    protected void onPostExecute(String json)
    {
        handleResult(json);
    }

    protected void handleResult(String result)
    {
        try
        {
            fragmentRef.get().getRefreshLayout().setRefreshing(false);

            switch (getResponseStatus())
            {
                case "OK":
                    JSONArray jsonArray = new JSONObject(result).getJSONArray("data");
                    // Clearing the map drops every League object held there, along with any
                    // contests loaded into them earlier, before the new entries are added.
                    fragmentRef.get().getContestsByLeague().clear();
                    ArrayList<String> abbreviations = new ArrayList<>();
                    League league;

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        league = League.fromJson(jsonArray.getJSONObject(i));

                        // Entries for which League.fromJson returns null are left out of both the
                        // map and the list.
                        if (league != null)
                        {
                            abbreviations.add(league.getShortName());
                            // A duplicate short name keeps one map entry, the last one read, but
                            // appears in the list once per occurrence. For leagues read as A, B,
                            // A, the list is [A, B, A] and the map has two keys.
                            fragmentRef.get().getContestsByLeague().put(league.getShortName(), league);
                        }
                    }

                    // The list carries the order in which the server returned the leagues.
                    fragmentRef.get().updateLeagues(abbreviations);
                    break;

                case "UNAUTHORIZED":
                    fragmentRef.get().getSessionManager().logout();
                    break;

                default:
                    Log.e(getClass().getName(), "Unable to connect to server.");
            }
        }

        catch (Exception e)
        {
            Log.e(getClass().getName(), Utils.stackTraceToString(e));
        }
    }
}
