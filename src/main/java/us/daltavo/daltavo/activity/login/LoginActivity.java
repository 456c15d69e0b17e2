/*
 * Sign-in screen. Whenever it is created, restarted or resumed, it asks SessionManager whether a
 * login is stored and, if so, moves on to MainActivity. login checks the form, hides the keyboard
 * and runs LoginTask. The task shows a progress dialog and posts the username and password on a
 * worker thread. On "OK" it decodes the JWT payload to get the user id and username, saves them
 * with the token through session.saveLogin, and opens MainActivity; other statuses show alerts.
 * Play Services availability is checked once, when the screen is created.
 */
package us.daltavo.daltavo.activity.login;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.forgotpasssword.ForgotPasswordActivity;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.activity.register.RegisterActivity;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.SessionManager;
import us.daltavo.daltavo.util.Utils;

public class LoginActivity extends AppCompatActivity {
    SessionManager session;
    private EditText usernameField;
    private EditText passwordField;

    /**
     * Returns true only for status 0. A user-resolvable problem shows the Google Play services
     * error dialog; any other problem closes this activity.
     */
    private boolean checkPlayServices() {
        int status;
        boolean playServices;
        GoogleApiAvailability gpa = GoogleApiAvailability.getInstance();

        // 0 means Play Services are available
        if ((status = gpa.isGooglePlayServicesAvailable(this)) != 0) {
            if (gpa.isUserResolvableError(status))
                gpa.getErrorDialog(this, status, 9000).show();
            else {
                Log.i("Log", "This device is not supported.");
                // Closing the login screen means an unsupported device cannot reach the sign-in
                // form.
                finish();
            }
            playServices = false;
        } else
            playServices = true;

        return playServices;
    }

    boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Letters and digits only; because of '*', the empty string also matches, so the length check
     * in login is what rejects empty input. Example: "bob_1" fails because of the underscore.
     */
    public boolean isValidUsername(String username) {
        return username.matches("^[a-zA-Z0-9]*$");
    }

    public void forgotPassword(View v) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    public void login(View v) {
        String filteredUsername = usernameField.getText().toString().replace("@", "").replace(".", "").trim();
        // Example: "ab@c" is rejected because its trimmed length is 4; "ab-cd" is rejected because
        // the hyphen fails both the username and the email pattern.
        boolean invalidForm = usernameField.getText().toString().trim().length() < 5
            || !(isValidUsername(filteredUsername) || isValidEmail(usernameField.getText().toString().trim()));
        if (invalidForm) {
            usernameField.setError("Please enter a valid username or email address.");
            usernameField.requestFocus();
            return;
        }
        // A single non-space character is enough; a whitespace-only password is cleared and
        // rejected. The password that is sent is trimmed too.
        if (passwordField.getText().toString().trim().length() < 1) {
            passwordField.setText("");
            passwordField.setError("Please enter a valid password.");
            passwordField.requestFocus();
            return;
        }

        // Hides the soft keyboard so the progress dialog and any alerts are not covered by it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        // An explicit String[] holding username then password, in the order requestLogin reads
        // them and as the cast in doInBackground needs.
        new LoginTask().execute(new String[]{
            usernameField.getText().toString().trim(),
            passwordField.getText().toString().trim()
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(getClass().getName(), "OnCreate");

        session = new SessionManager(getApplicationContext());
        // finish() does not return from onCreate, so the layout below is still set and Play
        // Services are still checked for this closing activity.
        if (session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        setContentView(R.layout.activity_login);
        usernameField = (EditText) findViewById(R.id.txtUsername);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        CardView cv = (CardView) findViewById(R.id.cvLoginPane);
        // An alpha of 225 out of 255 gives a mostly opaque white card.
        cv.setCardBackgroundColor(Color.argb(225, 255, 255, 255));

        checkPlayServices();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.e(getClass().getName(), "OnRestart");

        // onRestart is followed by onStart and onResume, so coming back from a stopped state runs
        // this session check twice.
        session = new SessionManager(getApplicationContext());
        if (session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(getClass().getName(), "OnResume");

        // Repeated on every resume, so a session saved while this screen was hidden sends the user
        // straight on to MainActivity.
        session = new SessionManager(getApplicationContext());
        if (session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void register(View v) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /**
     * An inner, non-static class so it can use the activity's session field and LoginActivity.this
     * for dialogs and navigation.
     */
    class LoginTask extends AsyncTask {
        private ProgressDialog progressDialog;
        private String response;

        public String getResponse() {
            return response;
        }

        /**
         * Runs on the worker thread. params[0] is the username and params[1] the password. If the
         * read fails, the body stays "" and the status stays "NOT_CONNECTED" or whatever name was
         * already set.
         */
        protected String requestLogin(String... params) {
            String responseBody = "";
            setResponse("NOT_CONNECTED");

            String username = params[0];
            String password = params[1];

            HttpRequest request = null;
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("username", username);
                requestBody.put("password", password);

                request = new HttpRequest("https://service.example/api/v2/login");
                request.getRequestHeaders().put("Content-Type", "application/json");
                request.post().writeBody(requestBody.toString());
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error: " + e.toString() + "\n" + Utils.stackTraceToString(e));
            }

            try {
                setResponse(request.getStatusName());
                responseBody = request.readBody();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error: " + e.toString() + "\n" + Utils.stackTraceToString(e));
            }

            Log.e(getClass().getName(), "Response status: " + response);

            return responseBody;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        protected void handleResponse(String result) {
            // Cancelled before the switch so every outcome, including the catch, closes the
            // progress dialog.
            progressDialog.cancel();
            try {
                // A null status, a malformed body or a missing key throws into the catch, which
                // shows the generic error dialog.
                switch (getResponse()) {
                    case "OK":
                        String jwtToken = new JSONObject(result).getJSONObject("data").getString("jwt");

                        // Retrieve JWT body data
                        // Take the payload part of the JWT
                        String base64EncodedJwtData = jwtToken.split("\\.")[1];
                        // Decode the Base64 encoded bytes
                        byte[] decodedJwtBytes = Base64.decode(base64EncodedJwtData, Base64.URL_SAFE);
                        String jwtData = new String(decodedJwtBytes, "UTF-8");

                        // Retrieve user's role, id and username from data section of JWT
                        JSONObject jsonJwtData = new JSONObject(jwtData);
                        // The "data" claim is read as text and parsed again; this works whether
                        // the claim is a nested object or a JSON-encoded string, because getString
                        // returns the object's text in both cases.
                        JSONObject dataString = new JSONObject(jsonJwtData.getString("data"));
                        String userRole = dataString.getString("role");
                        int userId = dataString.getInt("id");
                        String username = dataString.getString("username");
                        Log.e(getClass().getName(), "Role: " + userRole);
                        Log.e(getClass().getName(), "User ID: " + userId);
                        Log.e(getClass().getName(), "Username: " + username);

                        // Only the token, the username and the id are saved; the role is logged
                        // and then dropped.
                        session.saveLogin(jwtToken, username, userId);

                        // Pauses the UI thread for 200 ms before the main screen starts.
                        Thread.sleep(200);
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        // CLEAR_TOP removes any activities above an existing MainActivity, and
                        // finish() drops this screen so Back does not return to the login form.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        break;
                    case "UNAUTHORIZED":
                        // A 401-style reply must still carry data.message; without it, getString
                        // throws and the generic dialog appears instead.
                        String message = new JSONObject(result).getJSONObject("data").getString("message");

                        if (message != null) {
                            // Show the server's message
                            new AlertDialog.Builder(LoginActivity.this)
                                .setMessage(message)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing to be done here.
                                    }
                                }).create().show();
                        }
                        break;
                    // Covers "NOT_CONNECTED" and any other status name.
                    default:
                        new AlertDialog.Builder(LoginActivity.this)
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
                new AlertDialog.Builder(LoginActivity.this)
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
            super.onPreExecute();

            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Verifying Credentials...");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the dialog while credentials are checked;
            // only handleResponse closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestLogin((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }
    }
}
