/*
 * Holds one leaderboard row with a username, rank, type and detail text, all read as required JSON
 * fields. fromJson logs the error and returns null if any of them is missing or mistyped, so
 * callers must expect null entries.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class LeaderboardEntry {

    private String username;
    private int rank;
    private String detail;
    private String type;

    /**
     * The parameter order is username, rank, detail, type, which differs from the field order;
     * fromJson passes the values in exactly this order.
     */
    public LeaderboardEntry(String username, int rank, String detail, String type) {
        this.username = username;
        this.rank = rank;
        this.type = type;
        this.detail = detail;
    }

    static public LeaderboardEntry fromJson(JSONObject jsonLeaderboardEntry) {
        LeaderboardEntry leaderboardEntry;
        try {
            String username;

            int rank = jsonLeaderboardEntry.getInt("rank");
            String type = jsonLeaderboardEntry.getString("type");
            String detail = jsonLeaderboardEntry.getString("detail");
            username = jsonLeaderboardEntry.getString("username");

            leaderboardEntry = new LeaderboardEntry(username, rank, detail, type);
        } catch (Exception e) {
            Log.e(LeaderboardEntry.class.getName(), Utils.stackTraceToString(e));
            leaderboardEntry = null;
        }
        return leaderboardEntry;
    }

    public String getUsername() {
        return username;
    }

    public int getRank() {
        return rank;
    }

    public String getDetail() {
        return detail;
    }

    public String getType() {
        return type;
    }
}
