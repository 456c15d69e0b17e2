/*
 * Submits one wager to the server and reports the outcome. onPreExecute shows a progress dialog,
 * doInBackground posts the wager's JSON form and records the response status, and onPostExecute
 * closes the dialog and acts on the status. An OK reply opens a result dialog whose title and icon
 * depend on the reply's result field. When that field is 1, pressing Continue refreshes the
 * fragment. UNAUTHORIZED logs the session out; any other status is only logged.
 */
package us.daltavo.daltavo.activity.main.fragment.placebet.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.model.Wager;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class PlaceWagerTask extends AsyncTask<String, String, String>
{
    private WeakReference<PlaceBetFragment> fragmentRef;
    /**
     * Held strongly, unlike the fragment, and read only when the request body is built.
     */
    private Wager wagerRequest;
    private String status;
    /**
     * Created in onPreExecute and cancelled first in handleResult; both run on the UI thread.
     */
    private ProgressDialog progressDialog;

    public PlaceWagerTask(PlaceBetFragment fragment, Wager request)
    {
        fragmentRef = new WeakReference<PlaceBetFragment>(fragment);
        wagerRequest = request;
    }

    @Override
    protected String doInBackground(String... parameter)
    {
        return placeWager(parameter);
    }

    public String getResponseStatus()
    {
        return status;
    }

    protected String placeWager(String... parameters)
    {
        String result = "";

        try
        {
            JSONObject content = getWagerRequest().toJson();
            HttpRequest request = new HttpRequest("https://sportsapp.example/api/v2/wagers/new");
            request.getRequestHeaders().put("Content-Type", "application/json");
            request.post().writeBody(content.toString());
            // The status is read only after the JSON body has been written.
            String statusCode = request.getStatusName();
            setStatus(statusCode);
            result = request.readBody();
            Log.e(getClass().getName(), "Response status: " + statusCode);
            Log.e(getClass().getName(), "Response: " + result);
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

    public Wager getWagerRequest()
    {
        return wagerRequest;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressDialog = new ProgressDialog(fragmentRef.get().getActivity());
        progressDialog.setMessage("Placing straight wager...");
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the dialog stays up until handleResult closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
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
            // Cancelling comes first, so the dialog closes for every status, including a null
            // status that makes the switch below throw.
            progressDialog.cancel();

            switch (getResponseStatus())
            {
                case "OK":
                    // Final so the Continue listener can still read it after handleResult has
                    // returned.
                    final JSONObject data = new JSONObject(result).getJSONObject("data");
                    String title;
                    int icon;

                    // A result of 1 counts as placed. Any other value, such as 0, gives the
                    // failure title and red icon while still showing the server's message.
                    if (data.getInt("result") == 1)
                    {
                        title = "Wager Placed";
                        icon = R.drawable.ic_check_green_500_24dp;
                    }

                    else
                    {
                        title = "Wager Not Placed";
                        icon = R.drawable.ic_cancel_red_900_24dp;
                    }

                    AlertDialog resultDialog = new AlertDialog.Builder(fragmentRef.get().getActivity())
                            .setTitle(title)
                            .setMessage(data.getString("message"))
                            .setIcon(icon).setCancelable(true)
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        // Read again from the captured data, so only a placed
                                        // wager refreshes the fragment; for a refused one the
                                        // button just dismisses the dialog.
                                        if (data.getInt("result") == 1)
                                        {
                                            fragmentRef.get().onRefresh();
                                        }
                                    }

                                    catch (Exception e)
                                    {
                                        // Inside the anonymous listener, getClass() names the
                                        // listener class, so this log tag differs from the task's
                                        // own.
                                        Log.e(getClass().getName(), Utils.stackTraceToString(e));
                                    }
                                }
                            })
                            .create();
                    resultDialog.show();
                    break;

                case "UNAUTHORIZED":
                    fragmentRef.get().getSessionManager().logout();
                    break;

                default:
                    // No dialog is shown for other statuses; the progress dialog simply closes.
                    Log.e(getClass().getName(), "Unable to connect to server.");
            }
        }

        catch (Exception e)
        {
            Log.e(getClass().getName(), "Error: " + e.toString());
        }
    }
}
