/*
 * Loads the contests of one league, chosen by abbreviation from the fragment's league map, into
 * that League object. onPreExecute starts the fragment's refresh spinner, and doInBackground
 * issues the GET and records the response status. onPostExecute stops the spinner, and on an OK
 * status it replaces the league's contest list and asks the fragment to show contests. An
 * abbreviation with no entry in the map makes the whole task do nothing.
 */
package us.daltavo.daltavo.activity.main.fragment.placebet.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.model.Contest;
import us.daltavo.daltavo.model.League;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class LeagueContestsTask extends AsyncTask<String, String, String>
{
    private WeakReference<PlaceBetFragment> fragmentRef;
    private String status;
    private League league;

    public LeagueContestsTask(PlaceBetFragment fragment, String abbreviation)
    {
        fragmentRef = new WeakReference<PlaceBetFragment>(fragment);
        // The lookup runs now, while the caller still holds the fragment, so this League instance
        // is fixed for the life of the task even if the map is later rebuilt.
        league = fragmentRef.get().getContestsByLeague().get(abbreviation);
    }

    @Override
    protected String doInBackground(String... parameter)
    {
        return fetchContests(parameter);
    }

    /**
     * Written on the background thread by fetchContests and read in onPostExecute. It stays null
     * if the request throws before a status is read.
     */
    public String getResponseStatus()
    {
        return status;
    }

    protected String fetchContests(String... parameters)
    {
        String result = "";

        if (league == null)
            return result;

        try
        {
            // The league's id goes in the path, and the user_wagers flag is set to true in the
            // query.
            HttpRequest request = new HttpRequest("https://sportsapp.example/api/v2/contests/league/" + league.getLeagueId() + "?user_wagers=true").get();
            String statusCode = request.getStatusName();
            setStatus(statusCode);
            result = request.readBody();
            Log.e(getClass().getName(), "Response status: " + statusCode);
            Log.e(getClass().getName(), "Response: " + result);
        }

        catch (IOException e)
        {
            Log.e(getClass().getName(), "IO Error: " + e.toString());
        }

        catch (Exception e)
        {
            Log.e(getClass().getName(), "Error: " + e.toString());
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

        // Skipped when the league is missing, matching the early return in handleResult, so a task
        // that will do nothing does not start the spinner. The posted runnable reads the weak
        // reference again when it runs.
        if (league != null && fragmentRef.get() != null && fragmentRef.get().getRefreshLayout() != null)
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
        if (league == null)
            return;

        try
        {
            // Stopped before the status is examined, so the spinner stops for every status. A null
            // status makes the switch throw, and the catch below logs it.
            fragmentRef.get().getRefreshLayout().setRefreshing(false);

            switch (getResponseStatus())
            {
                case "OK":
                    JSONArray jsonArray = new JSONObject(result).getJSONArray("data");
                    // Cleared before parsing, so if reading an entry throws, only the entries
                    // before it remain and showContests is not called. For example, an exception
                    // on entry two of three leaves one contest.
                    league.getContests().clear();

                    for (int i = 0; i < jsonArray.length(); i++)
                        league.getContests().add(Contest.fromJson(jsonArray.getJSONObject(i)));

                    fragmentRef.get().showContests();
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
