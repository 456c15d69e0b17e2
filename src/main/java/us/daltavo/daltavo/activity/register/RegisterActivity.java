/*
 * Runs the sign-up screen. It checks the form on the main thread, and when a field loses focus it
 * starts two background GET tasks that check whether the email and the username are free. A third
 * task posts the registration. Each task runs in the AsyncTask order onPreExecute, doInBackground,
 * onPostExecute: the background half stores the HTTP status name in a field and returns the body,
 * and the UI half switches on that status. The availability tasks only mark fields with errors and
 * never block submitting. A successful registration decodes the returned token's payload, stores
 * the login through sessionStore and opens the main screen, closing this one.
 */
package us.daltavo.daltavo.activity.register;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

import us.daltavo.daltavo.DaltaVoApplication;
import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.login.LoginActivity;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.SessionManager;
import us.daltavo.daltavo.util.Utils;

/**
 * Every view field is bound in onCreate, so no listener or task below can run before
 * setContentView and the findViewById calls have completed.
 */
public class RegisterActivity extends AppCompatActivity {
    EditText emailField;
    EditText usernameField;
    EditText passwordField;
    EditText confirmPasswordField;
    EditText referrerField;
    CheckBox tosCheckBox;
    TextView tosDetailsText;
    TextView resultLabel;
    Button registerButton;
    /**
     * Built in onCreate from the application context; RegisterTask writes the new login into it
     * after a successful registration.
     */
    SessionManager sessionStore;
    /**
     * Taken from the application object in onCreate and used only to report the screen view.
     */
    private Tracker analyticsTracker;


    boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The pattern uses *, so an empty string passes; callers catch the empty case separately. The
     * input is not trimmed here, so " alice" fails on its leading space.
     */
    public boolean isAlphanumeric(String str) {
        String regex = "^[a-zA-Z0-9]*$";
        return str.matches(regex);
    }


    /**
     * Takes a View so it can be set as a click handler in the layout. It does not call finish(),
     * so this screen stays on the back stack under the login screen.
     */
    public void backToSignIn(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context keeps the session store independent of this activity's lifetime.
        sessionStore = new SessionManager(getApplicationContext());


        // Must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_register);

        usernameField = (EditText) findViewById(R.id.txtUsername);
        emailField = (EditText) findViewById(R.id.txtEmail);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        referrerField = (EditText) findViewById(R.id.txtReferrer);
        confirmPasswordField = (EditText) findViewById(R.id.txtConfirmPassword);
        registerButton = (Button) findViewById(R.id.btnRegister);
        resultLabel = (TextView) findViewById(R.id.lblResult);
        tosCheckBox = (CheckBox) findViewById(R.id.chkTOS);
        tosDetailsText = (TextView) findViewById(R.id.txtTOSDetails);

        // fromHtml turns the anchor tags into link spans; without the movement method on the next
        // line, those spans would show as styled text but would not respond to taps.
        tosDetailsText.setText(Utils.fromHtml("By using Wager Hub, I acknowledge that I agree to the <a href='https://wagerhub.example/tos.html'>Terms and Conditions</a> and <a href='http://wagerhub.example/privacy/'>Privacy Policy</a>."));
        tosDetailsText.setMovementMethod(LinkMovementMethod.getInstance());
        tosDetailsText.setClickable(true);

        CardView registerPane = (CardView) findViewById(R.id.cvRegisterPane);
        // An alpha of 225 out of 255 makes the card about 88% opaque white, so the background
        // shows faintly through it.
        registerPane.setCardBackgroundColor(Color.argb(225, 255, 255, 255));

        // Get tracker.
        analyticsTracker = ((DaltaVoApplication) getApplication()).getDefaultTracker();
        // Sets the screen name on the tracker before sending, so this screen-view hit and any
        // later hits from the tracker carry that name.
        String screenName = "Register";
        Log.i("Analytics", "Setting screen name: " + screenName);
        analyticsTracker.setScreenName(screenName);
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Checks run only when focus leaves the field, so typing never triggers a network call. An
        // empty or short name is flagged locally and no request is sent.
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (usernameField.getText().toString().trim().equalsIgnoreCase("")) {
                        usernameField.setError("This field cannot be left empty.");
                    } else {

                        // The length is measured after trimming, so "  bob " counts as 3
                        // characters and is rejected.
                        if (usernameField.getText().toString().trim().length()<5){
                            usernameField.setError("Your username needs to be at least 5 characters!");
                        }
                        else {
                            // Both checks start here, including the email check whatever the email
                            // field holds. The username is sent untrimmed while the email is
                            // trimmed, matching what the register button later submits.
                            EmailAvailabilityTask emailAvailabilityTask = new EmailAvailabilityTask();
                            emailAvailabilityTask.execute(new String[]{emailField.getText().toString().trim()});
                            UsernameAvailabilityTask usernameAvailabilityTask = new UsernameAvailabilityTask();
                            usernameAvailabilityTask.execute(new String[]{usernameField.getText().toString()});
                        }
                    }
                }
            }
        });

        // Mirrors the username listener: an invalid email is flagged locally, and only a
        // well-formed one leads to the two server checks.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!isValidEmail(emailField.getText().toString().trim())) {
                        emailField.setError("Please enter a valid email address. This will be used to recover your account if you forget your password.");

                    } else {
                        // Runs only when the trimmed email matches the pattern, and sends that
                        // trimmed email.
                        EmailAvailabilityTask emailAvailabilityTask = new EmailAvailabilityTask();
                        emailAvailabilityTask.execute(new String[]{emailField.getText().toString().trim()});
                        UsernameAvailabilityTask usernameAvailabilityTask = new UsernameAvailabilityTask();
                        usernameAvailabilityTask.execute(new String[]{usernameField.getText().toString()});
                    }
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every check below runs even after one fails, so all field errors appear at once;
                // returnVal only records whether any check failed.
                boolean returnVal = true;

                // An empty email also fails this pattern, but the next check replaces the error,
                // so the user sees "cannot be left empty" rather than "valid email".
                if (!isValidEmail(emailField.getText().toString().trim())) {
                    emailField.setError("Please enter a valid email.");
                    returnVal = false;
                }

                if (emailField.getText().toString().trim().equalsIgnoreCase("")) {
                    emailField.setError("This field cannot be left empty.");
                    returnVal = false;
                }

                if (usernameField.getText().toString().trim().equalsIgnoreCase("")) {
                    usernameField.setError("This field cannot be left empty.");
                    returnVal = false;
                }

                if (passwordField.getText().toString().trim().equalsIgnoreCase("")) {
                    passwordField.setError("This field cannot be left empty.");
                    returnVal = false;
                }

                if (confirmPasswordField.getText().toString().trim().equalsIgnoreCase("")) {
                    confirmPasswordField.setError("This field cannot be left empty.");
                    returnVal = false;
                }

                // A non-empty name under 5 characters, e.g. "bob", is flagged here.
                if (!usernameField.getText().toString().trim().equalsIgnoreCase("")) {
                    if (usernameField.getText().toString().trim().length() < 5) {
                        usernameField.setError("Your username needs to be at least 5 characters!");
                        returnVal = false;
                    }
                }

                // This runs on the untrimmed text, so "alice " with a trailing space is rejected
                // here even though the trimmed length check passes.
                if (!isAlphanumeric(usernameField.getText().toString())) {
                    usernameField.setError("Please enter a valid username with only Uppercase, Lowercase, and Numbers.");
                    returnVal = false;
                }

                // Because this length check runs again after the character check, a short name
                // with bad characters, e.g. "ab!", ends up showing the length message, which
                // replaces the character message.
                if (!usernameField.getText().toString().trim().equalsIgnoreCase("")) {
                    if (usernameField.getText().toString().trim().length() < 5) {
                        usernameField.setError("Your username needs to be at least 5 characters!");
                        returnVal = false;
                    }
                }

                // Only a matching pair that is too short lands here, e.g. "abc"/"abc". Both fields
                // are cleared, so the mismatch check below then compares two empty strings, finds
                // them equal and leaves the length message in place.
                if (passwordField.getText().toString().trim().length() < 8 && passwordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
                    passwordField.setText("");
                    confirmPasswordField.setText("");
                    passwordField.setError("Please enter a password with at least eight characters.");
                    confirmPasswordField.setError("Please enter a password with at least eight characters.");
                    returnVal = false;
                }

                // Passwords are compared trimmed but submitted untrimmed. A mismatch such as
                // "password1"/"password2" clears both fields so the user retypes each one.
                if (!passwordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
                    passwordField.setText("");
                    confirmPasswordField.setText("");
                    passwordField.setError("Your passwords didn't match, please try again");
                    confirmPasswordField.setError("Your passwords didn't match, please try again.");
                    returnVal = false;
                }


                // The terms checkbox is checked last, so this dialog opens on top of any field
                // errors already set. Its Continue button only dismisses it.
                if (!tosCheckBox.isChecked()) {
                    // 1. Instantiate an AlertDialog.Builder with its constructor
                    android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

                    // 2. Chain together various setter methods to set the dialog characteristics
                    builder.setTitle("Agreement Required")
                            .setMessage("In order to create an account with us, you must agree to our Terms of Service and Privacy Policy.")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    // 3. Get the dialog from the builder
                    AlertDialog dialog = builder.create();

                    // 4. Show the dialog
                    dialog.show();
                    returnVal = false;
                }


                // Only a form that passed every check is submitted. The keyboard is hidden first
                // so the progress dialog from RegisterTask is not covered.
                if (returnVal) {
                    //Hide the keyboard
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);
                    RegisterTask registerTask = new RegisterTask();
                    // Order must match submitRegistration: email, username, password, referrer.
                    // The email and the referrer are trimmed.
                    registerTask.execute(new String[]{emailField.getText().toString().trim(), usernameField.getText().toString(), passwordField.getText().toString(), referrerField.getText().toString().trim()});

                } else {
                    // Shown on every failed check, including after the terms dialog, with an empty
                    // title and message; its button only closes it, and the field errors stay set.
                    android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

                    // 2. Chain together various setter methods to set the dialog characteristics
                    builder.setTitle("")
                            .setMessage("")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    // 3. Get the dialog from the builder
                    AlertDialog dialog = builder.create();

                    // 4. Show the dialog
                    dialog.show();
                }
            }
        });
    }


    /**
     * Returns true without inflating any menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The settings item is consumed with no action; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Requests a garbage collection each time the screen is paused; the runtime is free to ignore
     * the request.
     */
    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }


    /**
     * Raw AsyncTask: the parameters arrive as Object[] and the result is returned as an Object,
     * then cast back. responseStatus is written on the background thread and read in
     * onPostExecute, which AsyncTask orders after doInBackground.
     */
    class UsernameAvailabilityTask extends AsyncTask {

        private String responseStatus;

        public String getResponseStatus() {
            return responseStatus;
        }

        /**
         * Returns the response body, or "" if the request or the read throws. The status is stored
         * as a side effect for handleResponse.
         */
        protected String checkUsername(String... params) {
            String usernameString = params[0];

            String responseString = "";

            try {
                // Uri.encode escapes reserved characters so the name stays one path segment, e.g.
                // "a b" is sent as "a%20b".
                HttpRequest httpRequest = new HttpRequest("https://wagerhub.example/api/v2/users/availabilitycheck/username/" + Uri.encode(usernameString)).get();
                String responseCode = httpRequest.getStatusName();
                // Stored before the body is read, so a failed read still leaves the real status
                // for handleResponse.
                setResponseStatus(responseCode);
                responseString = httpRequest.readBody();
                Log.e(getClass().getName(), "Response status: " + responseCode);
                Log.e(getClass().getName(), "Response: " + responseString);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error: " + e.toString());
            }

            return responseString;
        }

        public void setResponseStatus(String responseStatus) {
            this.responseStatus = responseStatus;
        }

        protected void handleResponse(String httpResponseBody) {

            try {
                JSONObject jObj = null;

                // If the request threw before a status was stored, responseStatus is null, and
                // switching on a null String throws; the catch below only logs it.
                switch (getResponseStatus()) {

                    case "OK":
                        jObj = new JSONObject(httpResponseBody);
                        jObj = jObj.getJSONObject("data");

                        // Only an OK reply whose data.username_available is false marks the field.
                        // A missing key or a body that is not JSON throws into the catch and
                        // leaves the field unmarked.
                        if (!jObj.getBoolean("username_available")) {
                            usernameField.setError("This username is already taken.");
                        }

                        break;

                    default:
                        Log.e(getClass().getName(), "Unable to connect to server.");
                        break;
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error: " + e.toString());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because execute received a String[] directly as its varargs array, so
            // the runtime array type is String[].
            return checkUsername((String[]) params);

        }

        @Override
        protected void onPostExecute(Object o_result) {
            String result = (String) o_result;

            handleResponse(result);
        }
    }


    /**
     * Same flow as the username task, but against the email check endpoint and the email_available
     * flag, with errors set on the email field.
     */
    class EmailAvailabilityTask extends AsyncTask {

        private String responseStatus;

        public String getResponseStatus() {
            return responseStatus;
        }

        protected String checkEmail(String... params) {
            String emailString = params[0];

            String responseString = "";

            try {
                // The email was trimmed by the caller; Uri.encode escapes characters such as "+"
                // so they reach the server unchanged.
                HttpRequest httpRequest = new HttpRequest("https://wagerhub.example/api/v2/users/availabilitycheck/email/" + Uri.encode(emailString)).get();
                String responseCode = httpRequest.getStatusName();
                setResponseStatus(responseCode);
                responseString = httpRequest.readBody();
                Log.e(getClass().getName(), "Response status: " + responseCode);
                Log.e(getClass().getName(), "Response: " + responseString);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error: " + e.toString());
            }

            return responseString;
        }

        public void setResponseStatus(String responseStatus) {
            this.responseStatus = responseStatus;
        }

        protected void handleResponse(String httpResponseBody) {

            try {
                JSONObject jObj = null;

                // As in the username task, a null status from a failed request throws here and is
                // only logged.
                switch (getResponseStatus()) {

                    case "OK":
                        jObj = new JSONObject(httpResponseBody);
                        jObj = jObj.getJSONObject("data");

                        // A taken email marks the field but does not stop the register button; the
                        // server has the final say when the form is submitted.
                        if (!jObj.getBoolean("email_available")) {
                            emailField.setError("This email is already in use.");
                        }

                        break;

                    default:
                        Log.e(getClass().getName(), "Unable to connect to server.");
                        break;
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error: " + e.toString());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Relies on the same String[] varargs array that execute received.
            return checkEmail((String[]) params);

        }

        @Override
        protected void onPostExecute(Object o_result) {
            String result = (String) o_result;

            handleResponse(result);
        }
    }

    /**
     * Posts the registration and handles the reply on the UI thread. onPreExecute creates
     * progressDialog before the request starts, and handleResponse relies on it being set when it
     * closes it.
     */
    class RegisterTask extends AsyncTask {

        private String responseStatus;
        private ProgressDialog progressDialog;

        public String getResponseStatus() {
            return responseStatus;
        }

        /**
         * Expects params in the order email, username, password, referrer. Returns the body or ""
         * and leaves the status in responseStatus.
         */
        protected String submitRegistration(String... params) {
            String responseString = "";
            // Set first so that any failure before a real status arrives falls to the default
            // branch of handleResponse and shows the error dialog.
            setResponseStatus("NOT_CONNECTED");

            String emailString = params[0];
            String usernameString = params[1];
            String passwordString = params[2];
            String referrerString = params[3];
            HttpRequest httpRequest = null;

            try {
                JSONObject obj = new JSONObject();
                obj.put("email", emailString);
                obj.put("username", usernameString);

                // An empty referrer leaves the key out of the JSON entirely rather than sending an
                // empty value.
                if (!referrerString.equalsIgnoreCase("")) {
                    obj.put("referrer", referrerString);
                }

                obj.put("password", passwordString);

                //Process the request
                httpRequest = new HttpRequest("https://wagerhub.example/api/v2/register");
                // Set before post() so the server reads the body as JSON.
                httpRequest.getRequestHeaders().put("Content-Type", "application/json");
                httpRequest.post().writeBody(obj.toString());
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error: " + e.toString() + "\n" + Utils.stackTraceToString(e));
            }

            //Process the response
            try {
                // If building the request threw, httpRequest is still null; this call then throws,
                // the catch logs it, and the status stays NOT_CONNECTED.
                String responseCode = httpRequest.getStatusName();
                setResponseStatus(responseCode);
                responseString = httpRequest.readBody();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error: " + e.toString() + "\n" + Utils.stackTraceToString(e));
            }

            // The response body carries the session token, so only the status is logged
            Log.e(getClass().getName(), "Response status: " + responseStatus);

            return responseString;
        }

        public void setResponseStatus(String responseStatus) {
            this.responseStatus = responseStatus;
        }

        protected void handleResponse(String httpResponseBody) {

            // Closed before any branch, so the spinner is gone whether registration succeeds, is
            // refused or throws.
            progressDialog.cancel();

            try {
                JSONObject jObj = null;

                switch (getResponseStatus()) {

                    case "OK":
                        jObj = new JSONObject(httpResponseBody);
                        jObj = jObj.getJSONObject("data");
                        String jwt = jObj.getString("jwt");
                        // A JWT is three dot-separated base64url segments, and index 1 is the
                        // payload. For "aaa.bbb.ccc" this reads "bbb". A token without two dots
                        // makes jList[1] throw, which ends in the catch dialog.
                        String jList[] = jwt.split("\\.");
                        String jwtStr = jList[1];
                        // URL_SAFE decodes the base64url alphabet, which uses "-" and "_" where
                        // standard base64 uses "+" and "/". The decoded bytes are read as UTF-8
                        // JSON.
                        String payload = new String(Base64.decode(jwtStr, Base64.URL_SAFE), "UTF-8");
                        JSONObject jwtJSON = new JSONObject(payload);

                        // The payload's data field is read as a string and parsed a second time,
                        // so the payload must carry data as a JSON-encoded string.
                        JSONObject jwtData = new JSONObject(jwtJSON.getString("data"));
                        String role = jwtData.getString("role");
                        // getInt throws if id is missing or not numeric, which ends in the catch
                        // dialog before anything is saved.
                        int userID = jwtData.getInt("id");
                        String username = jwtData.getString("username");

                        Log.e(getClass().getName(), "Role: " + role);
                        Log.e(getClass().getName(), "User ID: " + userID);
                        Log.e(getClass().getName(), "Username: " + username);

                        //Store login credentials.
                        sessionStore.saveLogin(jwt, username, userID);

                        //Intent to the home page.
                        Intent home = new Intent(RegisterActivity.this, MainActivity.class);
                        // CLEAR_TOP removes any activities above an existing main screen in the
                        // task, and finish() below closes this screen so back does not return to
                        // the form.
                        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(home);
                        finish();

                        break;

                    // A refusal reads data.message and shows it in the dialog; a body without that
                    // key throws into the catch dialog.
                    case "UNAUTHORIZED":
                        jObj = new JSONObject(httpResponseBody);
                        jObj = jObj.getJSONObject("data");
                        String message = jObj.getString("message");
                        if (message != null) {
                            android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

                            // 2. Chain together various setter methods to set the dialog characteristics
                            builder.setTitle("Account not created")
                                    .setMessage(message)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setCancelable(false)
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            // 3. Get the dialog from the builder
                            AlertDialog dialog = builder.create();

                            // 4. Show the dialog
                            dialog.show();
                        }
                        break;

                    // Any other status, including NOT_CONNECTED from a failed request, gets the
                    // generic dialog.
                    default:
                        android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

                        // 2. Chain together various setter methods to set the dialog characteristics
                        builder.setTitle("Unexpected Response From Server")
                                .setMessage("Something strange happened. If this behavior continues, please report it to support@wagerhub.example")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        // 3. Get the dialog from the builder
                        AlertDialog dialog = builder.create();

                        // 4. Show the dialog
                        dialog.show();
                        Log.e(getClass().getName(), "Unable to connect to server.");
                        break;
                }
            } catch (Exception e) {
                // Any parse error in the branches above, such as a token without a payload or
                // missing JSON keys, shows the same generic dialog as an unknown status.
                android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setTitle("Unexpected Response From Server")
                        .setMessage("Something strange happened. If this behavior continues, please report it to support@wagerhub.example")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                // 3. Get the dialog from the builder
                AlertDialog dialog = builder.create();

                // 4. Show the dialog
                dialog.show();
                Log.e(getClass().getName(), "Error: " + e.toString() + "\n" + Utils.stackTraceToString(e));
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // Relies on execute having received the four strings as a String[] in the order
            // submitRegistration reads them.
            return submitRegistration((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o_result) {
            String result = (String) o_result;

            handleResponse(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. It cannot be cancelled by the user, so
            // the screen stays blocked until handleResponse closes the dialog.
            progressDialog = new ProgressDialog(RegisterActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
