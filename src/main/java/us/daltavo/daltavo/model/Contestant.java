/*
 * Holds one contestant of a contest, built from JSON in which all five fields are required;
 * fromJson logs the error and returns null if any is missing or mistyped.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class Contestant {

    private int contestantId = -1;
    private int contestId = -1;
    private int rotation = -1;

    private String name = "";
    /**
     * Contest uses this as its map key, so values such as HOME and VISITING decide what getHome
     * and getVisiting find.
     */
    private String homeDraw = "";

    public Contestant(int contestantId, int contestId, String name, String homeDraw, int rotation) {
        this.contestantId = contestantId;
        this.contestId = contestId;
        this.name = name;
        this.homeDraw = homeDraw;
        this.rotation = rotation;
    }

    static public Contestant fromJson(JSONObject jsonContestant) {

        Contestant contestant;
        try {
            int contestantId = jsonContestant.getInt("contestant_id");
            int contestId = jsonContestant.getInt("contest_id");
            int rotation = jsonContestant.getInt("rotation");
            String name = jsonContestant.getString("name");
            String homeDraw = jsonContestant.getString("home_draw");

            contestant = new Contestant(contestantId, contestId, name, homeDraw, rotation);
        } catch (Exception e) {
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            contestant = null;
        }

        return contestant;

    }

    public String getName() {
        return name;
    }

    public String getHomeDraw() {
        return homeDraw;
    }
}
