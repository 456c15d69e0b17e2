/*
 * Holds a league's id and short and long names parsed from JSON, plus a contest list that starts
 * empty and that fromJson does not fill. Callers add contests through getContests, which returns
 * the object's own list.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class League {
    private int leagueId = -1;

    private String shortName = "";
    private String longName = "";

    private ArrayList<Contest> contests;

    public League(int leagueId, String shortName, String longName) {
        this.leagueId = leagueId;
        this.shortName = shortName;
        this.longName = longName;

        contests = new ArrayList();
    }

    static public League fromJson(JSONObject jsonLeague) {
        League league;
        try {
            int leagueId = jsonLeague.getInt("league_id");
            String shortName = jsonLeague.getString("short_name");
            String longName = jsonLeague.getString("long_name");

            league = new League(leagueId, shortName, longName);

        } catch (Exception e) {
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            league = null;
        }
        return league;
    }

    public int getLeagueId() {
        return leagueId;
    }

    public String getShortName() {
        return shortName;
    }

    public ArrayList<Contest> getContests() {
        return contests;
    }
}
