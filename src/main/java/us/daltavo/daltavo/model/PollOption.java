/*
 * Holds one poll option and converts it both ways. fromJson reads the five required fields,
 * returning null when any is missing or mistyped. toJson writes them back under the same keys, so
 * an option survives a round trip unchanged.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class PollOption {
    private int optionId = -1;
    private int pollId = -1;

    private String text = "";
    private String title = "";
    private int voteCount = -1;

    public PollOption(int optionId, int pollId, String text, String title, int voteCount) {
        this.optionId = optionId;
        this.pollId = pollId;
        this.text = text;
        this.title = title;
        this.voteCount = voteCount;
    }

    static public PollOption fromJson(JSONObject jsonOption) {
        PollOption pollOption;
        try {
            int pollId = jsonOption.getInt("poll_id");
            int optionId = jsonOption.getInt("poll_option_id");
            String title = jsonOption.getString("option_title");
            String optionText = jsonOption.getString("option_text");
            int voteCount = jsonOption.getInt("vote_count");

            // option_text goes to text and option_title to title; the constructor takes text
            // before title, so swapping these arguments would silently exchange the two.
            pollOption = new PollOption(optionId, pollId, optionText, title, voteCount);
        } catch (Exception e) {
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            pollOption = null;
        }

        return pollOption;

    }

    public int getOptionId() {
        return optionId;
    }

    public int getPollId() {
        return pollId;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public int getVoteCount() {
        return voteCount;
    }

    /**
     * Uses the same keys fromJson reads, so fromJson(toJson()) rebuilds an equal option; if any
     * put throws, null is returned instead of a partial object.
     */
    public JSONObject toJson() {
        JSONObject pollOptionJson;
        try {
            pollOptionJson = new JSONObject();
            pollOptionJson.put("poll_id", this.getPollId());
            pollOptionJson.put("poll_option_id", this.getOptionId());
            pollOptionJson.put("option_text", this.getText());
            pollOptionJson.put("option_title", this.getTitle());
            pollOptionJson.put("vote_count", this.getVoteCount());

        } catch (Exception e) {
            return null;
        }

        return pollOptionJson;
    }
}
