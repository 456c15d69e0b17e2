/*
 * Password-reset screen: it checks the typed email, then runs ResetPasswordTask. The task shows a
 * blocking progress dialog, posts {"email": ...} on a worker thread, and back on the UI thread
 * closes the dialog and shows an alert chosen by the HTTP status name. requestReset and
 * handleResponse share the task's response field: the worker writes the status and the UI step
 * switches on it, with "NOT_CONNECTED" as the preset for any failure before a status arrives.
 */
package us.daltavo.daltavo.activity.forgotpasssword;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class ForgotPasswordActivity extends AppCompatActivity {
    EditText emailField;

    boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void backToSignIn(View v) {
        // Starts LoginActivity without finishing this one, so this screen stays on the back stack
        // beneath it.
        startActivity(new Intent(this, LoginActivity.class));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        emailField = (EditText) findViewById(R.id.txtEmail);
        CardView cv = (CardView) findViewById(R.id.cvForgtPasswordPane);
        // An alpha of 230 out of 255 makes the card about 90% opaque white, letting the background
        // show faintly.
        cv.setCardBackgroundColor(Color.argb(230, 255, 255, 255));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports the menu as created without inflating any items, so the menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks for a garbage collection each time the screen leaves the foreground; the runtime
        // may ignore the request.
        System.gc();
    }

    public void resetPassword(View v) {
        // Validation runs on the untrimmed text while the trimmed text is sent, so an address with
        // surrounding spaces is rejected before any request starts.
        if (isValidEmail(emailField.getText().toString()))
            new ResetPasswordTask().execute(new String[]{emailField.getText().toString().trim()});
        else emailField.setError("Please enter a valid email.");
    }

    /**
     * An inner, non-static class so its dialogs can use ForgotPasswordActivity.this as their
     * Context.
     */
    class ResetPasswordTask extends AsyncTask {
        private ProgressDialog progressDialog;
        private String response;

        public String getResponse() {
            return response;
        }

        /**
         * Runs on the worker thread. The first try builds and sends the request, and the second
         * reads the status and body, so a failure while reading still keeps any status already
         * set.
         */
        protected String requestReset(String... params) {
            setResponse("NOT_CONNECTED");
            String email = params[0];

            String responseBody = "";
            HttpRequest request = null;

            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("email", email);

                request = new HttpRequest("https://service.example/api/v2/forgotpassword");
                request.getRequestHeaders().put("Content-Type", "application/json");
                request.post().writeBody(requestBody.toString());
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error: " + e.toString() + "\n" + Utils.stackTraceToString(e));
            }

            try {
                setResponse(request.getStatusName());
                responseBody = request.readBody();
            } catch (Exception e) {
                // A body of "NOT_CONNECTED" is not JSON, so if the status was already "OK",
                // parsing it later throws and handleResponse shows the generic error dialog.
                responseBody = "NOT_CONNECTED";
                Log.e(getClass().getName(), "Error: " + e.toString() + "\n" + Utils.stackTraceToString(e));
            }
            try {
                Log.e(getClass().getName(), "Response status: " + response);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error getting the response status.");
                Log.e(getClass().getName(), e.toString() + "\n" + Utils.stackTraceToString(e));
            }

            return responseBody;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        protected void handleResponse(String result) {
            // Cancelled first so that every branch below, including the catch, leaves the progress
            // dialog closed.
            progressDialog.cancel();
            // A parse error, a missing key or a null status, since switching on a null String
            // throws, all land in the catch, which shows the same generic dialog as the default
            // branch.
            try {
                switch (getResponse()) {
                    case "OK":
                        JSONObject data = new JSONObject(result).getJSONObject("data");
                        // Valid email
                        int validEmail = data.getInt("result");
                        String responseMessage = data.getString("message");
                        // With status "OK" but a result other than 1, no dialog appears and the
                        // screen simply returns to normal.
                        if (validEmail == 1) {
                            // Retrieve forgot password pin returned by server
                            int forgotPasswordPin = data.getInt("pin");
                            // Show success notice
                            new AlertDialog.Builder(ForgotPasswordActivity.this)
                                .setTitle("Password Reset Link Sent")
                                .setMessage(responseMessage)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing to be done here.
                                    }
                                }).create().show();
                        }
                        break;
                    // Shows the server's own message with a non-cancelable alert, so the user must
                    // press Ok to dismiss it.
                    case "UNAUTHORIZED":
                        // Reset request rejected
                        responseMessage = new JSONObject(result).getJSONObject("data").getString("message");
                        if (responseMessage != null) {
                            new AlertDialog.Builder(ForgotPasswordActivity.this)
                                .setTitle("Link Not Sent")
                                .setMessage(responseMessage)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing to be done here.
                                    }
                                }).create().show();
                        }
                        break;
                    // Covers "NOT_CONNECTED" and every status name other than OK and UNAUTHORIZED.
                    default:
                        // Unable to connect to server
                        new AlertDialog.Builder(ForgotPasswordActivity.this)
                            .setTitle("Unexpected Response From Server")
                            .setMessage("Something strange happened. If this behavior continues, " +
                               "please report it to support@service.example")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Nothing to be done here.
                                }
                            }).create().show();
                        Log.e(getClass().getName(), "Unable to connect to server.");
                }
            } catch (Exception e) {
                // Unexpected response from server
                new AlertDialog.Builder(ForgotPasswordActivity.this)
                    .setTitle("Unexpected Response From Server")
                    .setMessage("Something strange happened. If this behavior continues, " +
                       "please report it to support@service.example")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing to be done here.
                        }
                    }).create().show();
                Log.e(getClass().getName(), "Error: " + e.toString() + "\n" + Utils.stackTraceToString(e));
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; handleResponse relies on progressDialog
            // having been created here.
            super.onPreExecute();

            progressDialog = new ProgressDialog(ForgotPasswordActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the dialog; it stays up until
            // handleResponse cancels it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Same precondition as in the login task: execute must receive an actual String[],
            // whose first element is the email.
            return requestReset((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }
    }
}
