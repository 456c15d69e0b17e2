/*
 * Models the settled outcome of a contest: its times, period, total score and rounds, winner id,
 * how it was determined, and each contestant's result keyed by home_draw. fromJson requires both
 * started_at and determined_at to parse. It maps JSON nulls in the numeric fields to -1 and a
 * missing or null determined_by to an empty string. getWinner then matches winnerId against the
 * contestant results to find the winning side.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class ContestResult {

    private int contestId = -1;
    private int leagueId = -1;

    private Date startedAt;
    private String title = "";
    private String groupName = "";
    private String period = "";

    private Date determinedAt;
    /**
     * -1 means no winner was recorded, and getWinner returns null in that case.
     */
    private int winnerId = -1;
    private String determinedBy = "";
    private int totalScore = -1;
    private int totalRounds = -1;

    /**
     * Keyed by home_draw, as in Contest; getHome and getVisiting read the HOME and VISITING keys.
     */
    private HashMap<String, ContestantResult> results;

    public ContestResult(int contestId, int leagueId, String period, Date startedAt, String title, String groupName, Date determinedAt, int totalScore, int totalRounds, int winnerId, String determinedBy) {
        this.contestId = contestId;
        this.leagueId = leagueId;
        this.period = period;
        this.startedAt = startedAt;
        this.title = title;
        this.groupName = groupName;
        this.determinedAt = determinedAt;
        this.totalScore = totalScore;
        this.totalRounds = totalRounds;
        this.winnerId = winnerId;
        this.determinedBy = determinedBy;

        this.results = new HashMap();
    }

    static public ContestResult fromJson(JSONObject jsonContestResult) {
        ContestResult contestResult;

        try {
            int contestId = jsonContestResult.getInt("contest_id");
            int leagueId = jsonContestResult.getInt("league_id");
            String period = jsonContestResult.getString("period");
            String title = jsonContestResult.getString("title");
            String groupName = jsonContestResult.getString("group_name");

            String startedAtStr = jsonContestResult.getString("started_at");
            // make sure startedAt is in UTC
            startedAtStr += " GMT";

            String determinedAtStr = jsonContestResult.getString("determined_at");
            // make sure determinedAt is in UTC
            determinedAtStr += " GMT";

            Date startedAt;
            Date determinedAt;
            try {
                startedAt = Utils.createDisplayDateFormat().parse(startedAtStr);
            } catch (ParseException f) {
                Log.e(ContestResult.class.getName(), Utils.stackTraceToString(f));
                return null;
            }

            try {
                // determined_at is parsed only after started_at succeeds, and either failure
                // discards the whole result.
                determinedAt = Utils.createDisplayDateFormat().parse(determinedAtStr);
            } catch (ParseException f) {
                Log.e(ContestResult.class.getName(), Utils.stackTraceToString(f));
                return null;
            }

            // These three keys must be present, because get throws on a missing key; only an
            // explicit JSON null becomes -1. determined_by alone also tolerates absence, through
            // has.
            int totalScore = jsonContestResult.get("total_score") != JSONObject.NULL ? jsonContestResult.getInt("total_score") : -1;
            int totalRounds = jsonContestResult.get("total_rounds") != JSONObject.NULL ? jsonContestResult.getInt("total_rounds") : -1;
            int winnerId = jsonContestResult.get("winner_id") != JSONObject.NULL ? jsonContestResult.getInt("winner_id") : -1;
            String determinedBy = jsonContestResult.has("determined_by") && jsonContestResult.get("determined_by") != JSONObject.NULL ? jsonContestResult.getString("determined_by") : "";

            contestResult = new ContestResult(contestId, leagueId, period, startedAt, title, groupName, determinedAt, totalScore, totalRounds, winnerId, determinedBy);

            // A contestant result that fails to parse is skipped, and the others still go into the
            // map.
            if (jsonContestResult.get("contestant_results") != null) {
                JSONArray contestantResults = jsonContestResult.getJSONArray("contestant_results");
                for (int j = 0; j < contestantResults.length(); j++) {

                    ContestantResult contestantResult = ContestantResult.fromJson(contestantResults.getJSONObject(j));
                    if (contestantResult != null) contestResult.getResults().put(contestantResult.getHomeDraw(), contestantResult);
                }
            }

            return contestResult;

        } catch (Exception e) {
            Log.e(ContestResult.class.getName(), Utils.stackTraceToString(e));
            return null;
        }
    }

    public ContestantResult getHome() {
        return getResults().get("HOME");
    }

    public ContestantResult getVisiting() {
        return getResults().get("VISITING");
    }

    public int getLeagueId() {
        return leagueId;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public HashMap<String, ContestantResult> getResults() {
        return results;
    }

    public int getWinnerId() {
        return this.winnerId;
    }

    public String getDeterminedBy() {
        return this.determinedBy;
    }

    /**
     * Uses the same three league ids that Contest.getSeparator renders with "vs".
     */
    public boolean isHeadToHead() {
        return (getLeagueId() == 11 || getLeagueId() == 12 || getLeagueId() == 13);
    }

    /**
     * Scans the map for the entry whose contestant id equals winnerId. Returns null when winnerId
     * is -1 or nothing matches; for example winnerId 42 with results for contestants 40 and 41
     * gives null.
     */
    public ContestantResult getWinner() {
        if (getWinnerId() != -1) {
            for (Map.Entry<String, ContestantResult> entry : getResults().entrySet()) {
                if (entry.getValue().getContestantId() == getWinnerId()) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }
}
