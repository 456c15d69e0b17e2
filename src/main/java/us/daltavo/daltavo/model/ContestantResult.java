/*
 * Holds one contestant's final outcome in a contest, parsed like a plain contestant but with a
 * score added; fromJson returns null when any required field is missing or mistyped.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class ContestantResult {

    private int contestantId = -1;
    private int contestId = -1;
    private int rotation = -1;

    private String name = "";
    private String homeDraw = "";

    /**
     * -1 stands for no score, which keeps it distinct from a real score of zero.
     */
    private int score = -1;

    public ContestantResult(int contestantId, int contestId, String name, String homeDraw, int rotation, int score) {
        this.contestantId = contestantId;
        this.contestId = contestId;
        this.name = name;
        this.homeDraw = homeDraw;
        this.rotation = rotation;
        this.score = score;
    }

    static public ContestantResult fromJson(JSONObject jsonContestantResult) {

        ContestantResult contestantResult;
        try {
            int contestantId = jsonContestantResult.getInt("contestant_id");
            int contestId = jsonContestantResult.getInt("contest_id");
            int rotation = jsonContestantResult.getInt("rotation");
            String name = jsonContestantResult.getString("name");
            String homeDraw = jsonContestantResult.getString("home_draw");
            // The score key must still exist, because get throws when it is missing; only an
            // explicit null becomes -1.
            int score = jsonContestantResult.get("score") != JSONObject.NULL ? jsonContestantResult.getInt("score") : -1;

            contestantResult = new ContestantResult(contestantId, contestId, name, homeDraw, rotation, score);
        } catch (Exception e) {
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            contestantResult = null;
        }

        return contestantResult;

    }

    /**
     * ContestResult.getWinner compares this value against its winnerId.
     */
    public int getContestantId() {
        return contestantId;
    }

    public String getName() {
        return name;
    }

    public String getHomeDraw() {
        return homeDraw;
    }

    public int getScore() { return score; }
}
