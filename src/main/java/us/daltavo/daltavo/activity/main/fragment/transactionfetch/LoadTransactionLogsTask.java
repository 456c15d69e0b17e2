/*
 * Fetches one page of the user's transactions over HTTP and appends them to a
 * TransactionLogFragment's list. onPreExecute starts the fragment's refresh spinner,
 * doInBackground runs loadTransactions off the UI thread and leaves the HTTP status name in
 * responseStatus, and onPostExecute passes the body to handleResponse on the UI thread, which
 * stops the spinner and branches on that status. The fragment is reached only through a weak
 * reference, and the page bounds come from its page size and current item count.
 */
package us.daltavo.daltavo.activity.main.fragment.transactionfetch;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.transactions.TransactionLogFragment;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.model.Transaction;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class LoadTransactionLogsTask extends AsyncTask<String, Void, String>
{
    /**
     * Held weakly so a pending task does not keep the fragment alive; each use calls get() again.
     */
    private WeakReference<TransactionLogFragment> fragmentRef;
    /**
     * Written on the background thread and read in handleResponse after onPostExecute; it holds
     * NOT_CONNECTED until the server answers.
     */
    private String responseStatus;
    private NumberFormat currencyFormat;

    /**
     * Use this to load transaction logs from server.
     * @param fragment The TransactionLogFragment you want to append items from.
     */
    public LoadTransactionLogsTask(TransactionLogFragment fragment)
    {
        super();
        this.fragmentRef = new WeakReference<TransactionLogFragment>(fragment);
        currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    }

    /**
     * Runs on the background thread. The varargs are not read. Returns the response body, or "" if
     * anything throws, and in that case the status stays NOT_CONNECTED unless the server answered.
     */
    protected String loadTransactions(String...args)
    {
        String json = "";
        setResponseStatus("NOT_CONNECTED");

        try
        {
            HttpRequest request = new HttpRequest("https://sample-app.example/api/v2/users/transactions/all");

            // A page size or item count of -1 leaves that parameter out. The offset is the number
            // of items already loaded, so with a page size of 20 and 40 items shown the request
            // asks for limit=20 and offset=40, the next page.
            if(fragmentRef.get().getPageSize() != -1)
                request = request.addQueryParam("limit", Integer.toString(fragmentRef.get().getPageSize()));

            if(fragmentRef.get().getTotalItems() != -1)
                request = request.addQueryParam("offset", Integer.toString(fragmentRef.get().getTotalItems()));


            request = request.get();
            // The status name, not the numeric code, is what handleResponse switches on.
            String responseStatus = request.getStatusName();
            setResponseStatus(responseStatus);
            json = request.readBody();


            Log.e(this.getClass().getName(), "Response status: " + responseStatus);
            Log.e(this.getClass().getName(), "Response: " + json);
        }catch(Exception e)
        {
            Log.e(this.getClass().getName(), "Error: " + e.toString());
        }
        return json;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    protected void handleResponse(String response)
    {
        try{
            // Stopped before the switch so the spinner ends in every branch.
            fragmentRef.get().getSwipeRefreshLayout().setRefreshing(false);
            // OK appends the rows, UNAUTHORIZED ends the session, and every other value, including
            // NOT_CONNECTED left by a failed request, shows the connection dialog. Any exception,
            // such as a body that is not the expected JSON, is logged by the outer catch.
            switch(getResponseStatus())
            {
                case "OK" :
                    JSONObject json = new JSONObject(response);
                    JSONArray transactions = json.getJSONArray("data");
                    // Rows are added straight into the adapter's backing list in server order,
                    // followed by one change notification for the whole batch.
                    for(int i=0; i<transactions.length(); i++)
                    {
                        Transaction transaction = Transaction.fromJson(transactions.getJSONObject(i));
                        fragmentRef.get().getAdapter().getTransactions().add(transaction);
                    }

                    fragmentRef.get().getAdapter().notifyDataSetChanged();
                    // Fades the list in when it is still invisible or the fragment reports zero
                    // items.
                    if(fragmentRef.get().getRecyclerView().getVisibility() == View.INVISIBLE || fragmentRef.get().getTotalItems() == 0) //If the recycler view hasn't become visible yet.
                        fragmentRef.get().getRecyclerView().startAnimation(new FadeInAnimation(fragmentRef.get().getRecyclerView()));
                    break;
                case "UNAUTHORIZED" :
                    fragmentRef.get().getSessionManager().logout();
                    break;
                default :
                    Log.e(this.getClass().getName(), "Unable to connect to server.");
                    try
                    {
                        // Not cancelable, so only the Ok button dismisses it; a failure to show
                        // it, such as having no activity, is logged.
                        new AlertDialog.Builder(fragmentRef.get().getActivity())
                                .setTitle("Cannot connect to server")
                                .setMessage("Please check your internet connection and try again. If the problem persists, please contact support@sample-app.example")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do nothing, it'll dismiss anyways.
                                    }
                                }).create()
                                .show();
                    }catch(Exception ex)
                    {
                        Log.e(this.getClass().getName(), Utils.stackTraceToString(ex));
                    }
                    break;
            }
        }catch(Exception e)
        {
            Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override
    protected String doInBackground(String... args)
    {
        return loadTransactions(args);
    }

    @Override
    protected void onPostExecute(String response)
    {
        handleResponse(response);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if(this.fragmentRef.get() != null && fragmentRef.get() != null && this.fragmentRef.get().getSwipeRefreshLayout() != null)
        {
            this.fragmentRef.get().getSwipeRefreshLayout().post(new Runnable()
            {
                @Override
                public void run()
                {
                    fragmentRef.get().getSwipeRefreshLayout().setRefreshing(true);
                }
            });
        }
    }
}
