/*
 * Models a poll with its text, choice limit, creation and closing times, the user's voted flag, a
 * total vote count and its options. fromJson requires every scalar field and both timestamps. It
 * returns null when any of them is missing or either date fails to parse, while options that
 * PollOption cannot parse are skipped. getMillisUntilClose measures the time left against the
 * device clock.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class Poll {
    private String title = "";
    private String message = "";
    private Date createdAt;
    private Date closedAt;

    /**
     * Nothing in this class checks votes against this limit; fromJson only reads it from
     * choice_limit.
     */
    private int choiceLimit = 0;
    private int pollId = -1;
    private int userId = -1;

    private int voteCount = 0;
    private boolean voted = false;

    /**
     * The constructor stores the list it is given, not a copy, so later changes by the caller show
     * here.
     */
    private ArrayList<PollOption> options;

    public Poll(String title, String message, int choiceLimit, int pollId, Date createdAt, Date closedAt, int userId, ArrayList<PollOption> options, boolean voted, int voteCount) {
        this.title = title;
        this.message = message;

        this.choiceLimit = choiceLimit;
        this.pollId = pollId;
        this.createdAt = createdAt;
        this.closedAt = closedAt;
        this.userId = userId;
        this.options = options;

        this.voted = voted;
        this.voteCount = voteCount;
    }

    static public Poll fromJson(JSONObject jsonPoll) {
        try {
            int pollId = jsonPoll.getInt("poll_id");
            int userId = jsonPoll.getInt("user_id");
            int choiceLimit = jsonPoll.getInt("choice_limit");
            String title = jsonPoll.getString("title");
            boolean voted = jsonPoll.getBoolean("voted");
            int voteCount = jsonPoll.getInt("vote_count");
            String message = jsonPoll.getString("message");

            String createdAtStr = jsonPoll.getString("created_at");
            String closedAtStr = jsonPoll.getString("closed_at");

            // make sure these dates are in UTC
            createdAtStr += " GMT";
            closedAtStr += " GMT";

            Date createdAt;
            Date closedAt;
            try {
                createdAt = Utils.createDisplayDateFormat().parse(createdAtStr);
            } catch (ParseException f) {
                Log.e(Contest.class.getName(), Utils.stackTraceToString(f));
                return null;
            }

            try {
                // closed_at is required too: a poll without a parsable closing time is discarded,
                // so getMillisUntilClose never meets a null date on a parsed poll.
                closedAt = Utils.createDisplayDateFormat().parse(closedAtStr);
            } catch (ParseException f) {
                Log.e(Contest.class.getName(), Utils.stackTraceToString(f));
                return null;
            }

            ArrayList<PollOption> options = new ArrayList<>();
            // get throws if options is absent, so the key is required. A malformed option is left
            // out and the rest are kept; for example three options with one malformed give a list
            // of two.
            if (jsonPoll.get("options") != null) {
                JSONArray jsonOptions = jsonPoll.getJSONArray("options");
                for (int j = 0; j < jsonOptions.length(); j++) {
                    // get a json option
                    JSONObject jsonOption = jsonOptions.getJSONObject(j);
                    PollOption option = PollOption.fromJson(jsonOption);
                    if (option != null) options.add(option);
                }
            }

            return new Poll(title, message, choiceLimit, pollId, createdAt, closedAt, userId, options, voted, voteCount);
        } catch (Exception e) {
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            return null;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getPollId() {
        return pollId;
    }

    public Date getClosedAt() {
        return closedAt;
    }

    public ArrayList<PollOption> getOptions() {
        return options;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public boolean isVoted() {
        return voted;
    }

    /**
     * Positive while the poll is open, zero at the closing instant and negative after it; for
     * example a close 90 seconds ahead gives 90000.
     */
    public long getMillisUntilClose() {
        return getClosedAt().getTime() - new Date().getTime();
    }

}
