/*
 * Carries out one HTTP exchange over HttpURLConnection. The connection and its request stream are
 * kept in fields, so the separate calls that connect, write, check the status and read all act on
 * the same exchange. Cookies live in the store of the application's shared cookie manager. connect
 * sends all of them with each request, and readBody adds the ones the server sets and copies the
 * joined list into a CookieStorage.
 */
package us.daltavo.daltavo.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import us.daltavo.daltavo.DaltaVoApplication;
import us.daltavo.daltavo.prefs.CookieStorage;

/**
 * One request per instance: build the URL, add query params, call post() or get(), write the
 * body, read the status, then readBody, which closes the connection. Cookies go through the
 * application's cookie manager.
 */
public class HttpRequest
{
    // When set, requests are redirected to the development server
    private static boolean devMode = false;
    /**
     * Replaced by addQueryParam and only opened when connect runs.
     */
    private URL url;
    /**
     * Chooses '?' or '&' for the next query parameter.
     */
    private boolean hasQuery = false;
    private HttpURLConnection connection;
    private OutputStream requestBody;
    /**
     * Set by readBody to the joined cookie list that it saves to cookieJar.
     */
    private String cookieHeader = "";
    private CookieStorage cookieJar = new CookieStorage();
    /**
     * connect consumes these entries, so headers must be added before post() or get(), and they go
     * out on that connection only.
     */
    private HashMap<String, String> requestHeaders = new HashMap<>();

    public HttpRequest(String url) throws MalformedURLException
    {
        // The setting daltavo.api.base, when set, points every request at that server instead.
        String apiBase = System.getProperty("daltavo.api.base");
        if (apiBase != null)
        {
            // The scheme, host and /api/v2/ prefix are all replaced, so the setting must carry its
            // own API path; quoteReplacement keeps any '$' or '\' in it literal.
            url = url.replaceFirst("^https://[^/]+/api/v2/", Matcher.quoteReplacement(apiBase));
        }
        if (devMode)
        {
            // Applied after any api base rewrite, and every occurrence of the host text in the URL
            // is rewritten.
            this.url = new URL(url.replaceAll("sportsapp.example/", "dev.sportsapp.example/"));
        }
        else
        {
            this.url = new URL(url);
        }
        // Installs the application's cookie manager as the process-wide default on each
        // construction, so HttpURLConnection consults it as well.
        CookieHandler.setDefault(DaltaVoApplication.getCookieManager());
    }

    private void connect(boolean setupForPost) throws IOException
    {
        Log.e(getClass().getSimpleName(), "URL: " + url.toString());

        connection = (HttpURLConnection) url.openConnection();

        // Stored cookies joined with ';' form one Cookie header. It is set before the custom
        // headers, so a Cookie entry in requestHeaders replaces it.
        if (DaltaVoApplication.getCookieManager().getCookieStore().getCookies().size() > 0) {
            connection.setRequestProperty("Cookie",
                    TextUtils.join(";", DaltaVoApplication.getCookieManager().getCookieStore().getCookies()));
        }

        // Headers are applied once and then removed
        for (Iterator<Map.Entry<String, String>> it = getRequestHeaders().entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, String> entry = it.next();
            connection.setRequestProperty(entry.getKey(), entry.getValue());
            it.remove();
        }

        if (setupForPost)
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Opening the output stream starts the request, so the method, doOutput and every
            // header must already be set.
            requestBody = connection.getOutputStream();
        }
        else
        {
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
        }
    }

    public HashMap<String,String> getRequestHeaders()
    {
        return requestHeaders;
    }

    private void setCookieHeader(String cookie)
    {
        cookieHeader = cookie;
    }

    private String getCookieHeader()
    {
        return cookieHeader;
    }

    private void closeConnection() throws IOException
    {
        // requestBody stays null after get(), so only a POST closes it.
        connection.disconnect();

        if (requestBody != null)
        {
            requestBody.close();
        }
    }

    public HttpRequest writeBody(String jsonBody)
    {
        try
        {
            // After get() the method is GET and nothing is written. Calling this before post() or
            // get() leaves connection null, and the resulting exception is only logged.
            if (!connection.getRequestMethod().equalsIgnoreCase("get"))
            {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(requestBody, "UTF-8"));
                writer.write(jsonBody);
                // Closing the writer flushes the UTF-8 bytes and closes the request stream, which
                // ends the body before the response is read.
                writer.close();
            }
        }
        catch (Exception ex)
        {
            Log.e(getClass().getName(), "Error: " + ex.toString() + "\n" + Utils.stackTraceToString(ex));
        }
        return this;
    }

    /**
     * Must be called before post() or get(), because connect opens the URL as it stands then. The
     * first call adds '?' and later calls add '&'. The key is not encoded, and encoded slashes are
     * turned back into '/': ("q", "a b/c") adds "q=a%20b/c".
     */
    public HttpRequest addQueryParam(String key, String value) throws MalformedURLException
    {
        String urlString = "";
        if (!hasQuery)
        {
            urlString = url.toString() + "?" + key + "=" + Uri.encode(value).replace("%2F", "/");
            hasQuery = true;
        }
        else
        {
            urlString = url.toString() + "&" + key + "=" + Uri.encode(value).replace("%2F", "/");
        }
        url = new URL(urlString);
        return this;
    }

    public int getResponseCode() throws IOException
    {
        return connection.getResponseCode();
    }

    public String getStatusName() throws IOException
    {
        // Any code other than 200, 401, 403 or 404 maps to OTHER, and so does having no connection
        // yet; for example, 201 and 500 both give OTHER.
        String statusName = "OTHER";
        if (connection != null)
        {
            // getResponseCode sends the request if that has not happened yet, so it can block on
            // the network.
            switch (connection.getResponseCode())
            {
                case HttpURLConnection.HTTP_OK:
                    statusName = "OK";
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    statusName = "UNAUTHORIZED";
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    statusName = "NOT_FOUND";
                    break;

                case HttpURLConnection.HTTP_FORBIDDEN:
                    statusName = "FORBIDDEN";
                    break;

            }
        }
        return statusName;
    }

    public HttpRequest get() throws IOException
    {
        connect(false);
        return this;
    }

    public HttpRequest post() throws IOException
    {
        connect(true);
        return this;
    }

    public String readBody() throws IOException
    {
        String resultsString = "";
        BufferedReader reader;
        // Only 200 reads the normal stream; every other code, including other 2xx codes, reads the
        // error stream.
        if (getResponseCode() == 200)
        {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        }
        else
        {
            reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
        }

        //check for and retrieve cookies from response headers
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies != null)
        {
            for (String cookie : cookies)
            {
                // HttpCookie.parse returns a list and only its first cookie is kept. The null URI
                // stores the cookie without tying it to this URL.
                DaltaVoApplication.getCookieManager().getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
            }

            setCookieHeader(TextUtils.join(";", DaltaVoApplication.getCookieManager().getCookieStore().getCookies()));
            // cookieJar receives every cookie in the store, not just the ones from this response.
            cookieJar.setCookies(getCookieHeader());
        }

        String line;
        while ((line = reader.readLine()) != null)
        {
            // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
            resultsString += line;
        }
        Log.e(getClass().getSimpleName(), "Response: " + resultsString);
        // The connection is closed here, so readBody is the last call this instance can serve.
        closeConnection();

        return resultsString;
    }
}
