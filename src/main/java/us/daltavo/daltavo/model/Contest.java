/*
 * Models one contest (league, start time, title and group) together with its contestants, its
 * current betting lines and the user's wagers. fromJson builds the base object first. It then
 * fills the three collections through the getters, handing each element to the Contestant,
 * BettingLine and Wager parsers. An exception or an unparsable start time returns null instead of
 * a partial contest. The getters return the live map and lists, so every caller shares and can
 * change the same collections.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class Contest {

    private int contestId = -1;
    private int leagueId = -1;

    private Date startsAt;
    private String title = "";
    private String groupName = "";

    /**
     * Keyed by each contestant's home_draw value; getHome and getVisiting look up HOME and
     * VISITING, and a later contestant with the same home_draw replaces the earlier one.
     */
    private HashMap<String, Contestant> contestants;
    private ArrayList<ContestEntry> wagers;
    private ArrayList<BettingLine> lines;

    public Contest(int contestId, int leagueId, Date startsAt, String title, String groupName) {
        this.contestId = contestId;
        this.leagueId = leagueId;
        this.startsAt = startsAt;
        this.title = title;
        this.groupName = groupName;

        this.contestants = new HashMap();
        this.wagers = new ArrayList();
        this.lines = new ArrayList();
    }

    static public Contest fromJson(JSONObject jsonContest) {
        Contest contest;

        try {
            int contestId = jsonContest.getInt("contest_id");
            int leagueId = jsonContest.getInt("league_id");
            String title = jsonContest.getString("title");
            String groupName = jsonContest.getString("group_name");

            String startsAtStr = jsonContest.getString("starts_at");
            // make sure startsAt is in UTC
            startsAtStr += " GMT";

            Date startsAt;
            try {
                // The start time is required: a parse failure here discards the whole contest,
                // unlike the optional timestamp in BettingLine.
                startsAt = Utils.createDisplayDateFormat().parse(startsAtStr);
            } catch (ParseException f) {
                Log.e(Contest.class.getName(), Utils.stackTraceToString(f));
                return null;
            }

            contest = new Contest(contestId, leagueId, startsAt, title, groupName);

            // get throws when contestants is absent, and the outer catch turns that into a null
            // contest, so the key is in practice required; a contestant that fails to parse is
            // skipped without aborting.
            if (jsonContest.get("contestants") != null) {
                JSONArray contestants = jsonContest.getJSONArray("contestants");
                for (int j = 0; j < contestants.length(); j++) {
                    // get a json contestant
                    JSONObject jsonContestant = contestants.getJSONObject(j);
                    Contestant contestant = Contestant.fromJson(jsonContestant);
                    if (contestant != null) contest.getContestants().put(contestant.getHomeDraw(), contestant);
                }
            }

            if (jsonContest.get("current_lines") != null) {
                JSONArray jsonLines = jsonContest.getJSONArray("current_lines");
                for (int j = 0; j < jsonLines.length(); j++) {
                    // get a json line
                    JSONObject jsonLine = jsonLines.getJSONObject(j);

                    BettingLine line = BettingLine.fromJson(jsonLine);

                    contest.getLines().add(line);
                }
            }

            // user_wagers is checked with has first, so leaving it out or sending it as null still
            // gives a contest, with an empty wager list.
            if (jsonContest.has("user_wagers") && !jsonContest.isNull("user_wagers")) {
                JSONObject jsonResults = jsonContest.getJSONObject("user_wagers");

                // Only the straight_wagers array is read from user_wagers; any other keys in that
                // object are ignored.
                if (jsonResults.has("straight_wagers") && !jsonResults.isNull("straight_wagers")) {
                    JSONArray jsonWagers = jsonResults.getJSONArray("straight_wagers");
                    for (int j = 0; j < jsonWagers.length(); j++) {

                        JSONObject jsonWager = jsonWagers.getJSONObject(j);
                        Wager wager = Wager.fromJson(jsonWager);

                        contest.getWagers().add(wager);
                    }
                }
            }

            return contest;
        } catch (Exception e) {
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            return null;
        }

    }

    public Contestant getHome() {
        return getContestants().get("HOME");
    }

    public Contestant getVisiting() {
        return getContestants().get("VISITING");
    }

    /**
     * Leagues 11, 12 and 13 put "vs" between the names and every other league uses "@"; for
     * example league 12 yields "vs" and league 5 yields "@".
     */
    public String getSeparator() {
        String separator;

        switch (getLeagueId()) {
            case 11:
            case 12:
            case 13:
                separator = "vs";
                break;
            default:
                separator = "@";
                break;
        }

        return separator;
    }

    /**
     * Returns the first line in list order whose type and subject both match, ignoring case, or
     * null when none does; for example type "spread" matches a stored "SPREAD".
     */
    public BettingLine findLine(String filterByType, String filterBySubject) {

        for (int i = 0; i < getLines().size(); i++) {
            if (getLines().get(i).getType().equalsIgnoreCase(filterByType)) {
                if (getLines().get(i).getSubject().equalsIgnoreCase(filterBySubject)) {
                    return getLines().get(i);
                }
            }
        }
        return null;
    }

    public int getLeagueId() {
        return leagueId;
    }

    public Date getStartsAt() {
        return startsAt;
    }

    public int getContestId() {
        return this.contestId;
    }

    public HashMap<String, Contestant> getContestants() {
        return contestants;
    }

    public ArrayList<BettingLine> getLines() {
        return lines;
    }

    /**
     * True once the start time has passed; at the exact start instant the difference is 0, so this
     * is still false.
     */
    public boolean hasStarted() {
        return getMillisUntilStart() < 0;
    }

    /**
     * Measured against the device clock at call time, so the value shrinks between calls and turns
     * negative after the start.
     */
    public long getMillisUntilStart() {
        return getStartsAt().getTime() - new Date().getTime();
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ContestEntry> getWagers() {
        return wagers;
    }
}
