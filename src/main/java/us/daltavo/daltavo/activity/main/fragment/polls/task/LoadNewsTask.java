/*
 * Fetches recent news items over HTTP on a worker thread and shows them as cards in the fragment's
 * news layout on the UI thread. onPreExecute fades out the list and footer if they are showing.
 * doInBackground calls fetchNews, which stores the HTTP status name in responseStatus and returns
 * the raw body. onPostExecute passes that body to renderNews. The status field is the only state
 * shared between the two halves, and renderNews branches on it to draw cards, log the user out, or
 * just log a line.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.animation.FadeOutAnimation;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class LoadNewsTask extends AsyncTask {
    private String responseStatus;
    /**
     * Held weakly so the running request does not keep the fragment alive; every use calls get()
     * again, so the fragment must still be reachable when each callback runs.
     */
    WeakReference<MainFragment> fragmentRef;

    public LoadNewsTask(MainFragment frag) {
        fragmentRef = new WeakReference<>(frag);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * Runs on the worker thread and does not read args. The status name is stored before the body
     * is read, so renderNews still sees it if reading the body throws. Any exception is logged and
     * the empty string is returned, which renderNews cannot parse as JSON.
     */
    protected String fetchNews(String... args) {

        String jsonString = "";

        try {
            HttpRequest r = new HttpRequest("https://wagerhub.example/api/v2/news/recent").get();

            String responseStatus = r.getStatusName();
            setResponseStatus(responseStatus);
            jsonString = r.readBody();
            Log.e(this.getClass().getName(), "Response status: " + responseStatus);
            Log.e(this.getClass().getName(), "Response: " + jsonString);
        } catch(Exception e) {
            Log.e(this.getClass().getName(), "Error: " + e.toString());
        }

        return jsonString;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Runs on the UI thread. The refresh spinner is stopped before branching, so it stops whether
     * the outcome is success, logout or error. Any exception is caught and logged, and that
     * includes a JSON or date parse error or a cleared fragment reference. Cards added before a
     * failing item stay in the list.
     */
    protected void renderNews(String result) {
        try {
            fragmentRef.get().getSwipeRefresh().setRefreshing(false);

            switch(getResponseStatus()) {
                case "OK":
                    fragmentRef.get().getNewsHeader().setVisibility(View.VISIBLE);
                    // The body must be an object whose data field is an array, and each item needs
                    // title, body, written_by and announced_at strings.
                    JSONObject j = new JSONObject(result);
                    JSONArray payload = j.getJSONArray("data");

                    // Old cards are removed first, so a refresh replaces the list instead of
                    // appending to it.
                    fragmentRef.get().getRecentNewsLayout().removeAllViews();
                    fragmentRef.get().getRecentNewsLayout().invalidate();

                    int i;
                    for (i = 0; i < payload.length(); i++) {
                        JSONObject o = payload.getJSONObject(i);
                        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        lllp.setMargins(Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5));

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH);
                        // announced_at is read as yyyy-MM-dd HH:mm:ss with no zone of its own. The
                        // appended GMT fills the pattern's z, so the time is taken as GMT rather
                        // than device time.
                        Date date = sdf.parse(o.getString("announced_at") + " GMT");

                        // Formats in the device's default time zone: weekday, month, day, the
                        // literal "at", 12-hour time, AM/PM marker and zone abbreviation.
                        SimpleDateFormat newsSdf = new SimpleDateFormat("EEE, MMM d 'at' h:mm a z", Locale.ENGLISH);

                        // Inflated with no parent, so the card takes its margins from the layout
                        // params set just before it is added, not from the XML root.
                        CardView cv = (CardView) fragmentRef.get().getActivity().getLayoutInflater().inflate(R.layout.layout_news_item, null);
                        TextView newsTitle = (TextView) cv.findViewById(R.id.lblArticleTitle);
                        TextView newsPublishedTime = (TextView) cv.findViewById(R.id.lblArticlePublishedAt);
                        TextView newsArticleContent = (TextView) cv.findViewById(R.id.lblArticleContent);
                        newsTitle.setText(o.getString("title"));
                        newsArticleContent.setText(Utils.fromHtml(o.getString("body")));
                        newsPublishedTime.setText(newsSdf.format(date) + " by " + o.getString("written_by"));
                        Utils.applyCardTheme(cv);
                        cv.setLayoutParams(lllp);
                        fragmentRef.get().getRecentNewsLayout().addView(cv);
                    }

                    // The list and footer fade in only after every card has been added, which
                    // reverses the fade-out started in onPreExecute.
                    fragmentRef.get().getRecentNewsLayout().startAnimation(new FadeInAnimation(fragmentRef.get().getRecentNewsLayout()));
                    fragmentRef.get().getNewsFooter().startAnimation(new FadeInAnimation(fragmentRef.get().getNewsFooter()));

                    break;
                // An unauthorized status ends the session through the fragment's session object,
                // and no cards are drawn.
                case "UNAUTHORIZED":
                    fragmentRef.get().getSession().logout();
                    break;
                default:
                    Log.e(this.getClass().getName(), "Unable to connect to server.");
                    break;
            }
        } catch(Exception e) {
            Log.e(this.getClass().getName(), "Error: " + e.toString());
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Passes the execute arguments through, although fetchNews ignores them.
        return fetchNews((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        renderNews((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Each step is checked for null and the fade runs only when the list is visible, so a
        // hidden or absent list is not animated.
        if (fragmentRef.get() != null &&
                fragmentRef.get().getRecentNewsLayout() != null &&
                fragmentRef.get().getRecentNewsLayout().getVisibility() == View.VISIBLE) {
            fragmentRef.get().getRecentNewsLayout().startAnimation(new FadeOutAnimation(fragmentRef.get().getRecentNewsLayout()));
            fragmentRef.get().getNewsFooter().startAnimation(new FadeOutAnimation(fragmentRef.get().getNewsFooter()));
        }
    }
}
