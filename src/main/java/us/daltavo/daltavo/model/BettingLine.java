/*
 * Holds one betting line of a contest as parsed from server JSON, plus static help text for each
 * kind of bet. fromJson reads every field and passes it to the constructor. It falls back to
 * defaults for a missing or null line_id, a null total_type or factor, and a missing or unparsable
 * updated time. Any other missing or mistyped field makes it log the stack trace and return null.
 * After construction the object is only read through its getters.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class BettingLine {

    /**
     * -1 marks a line with no id, which fromJson keeps when line_id is absent or JSON null.
     */
    private int lineId = -1;
    private int contestId = -1;
    private String period = "";
    private String type = "";
    private String subject = "";
    /**
     * Default of 100.0, which fromJson also uses when the JSON factor is null.
     */
    private double factor = 100.0;
    private int interest = -1;
    private String description = "";
    private String note = "";
    /**
     * Stays null when the JSON has no updated key or its value fails to parse.
     */
    private Date updated;
    private String totalType = "";

    /**
     * Matching uses a case-sensitive contains and tests MONEYLINE, then SPREAD, then TOTAL, so the
     * first match wins: a type such as SPREAD_TOTAL gets the spread text. A type matching none
     * gets the fallback text, and a null betType throws NullPointerException.
     */
    static public String getHelpText(String betType) {

        if (betType.contains("MONEYLINE")) {

            return "When you place a bet on the moneyline, you are simply betting on a team or contestant to win the game or match outright.\n\n"
                    + "Notes:\n\n"
                    + "If a 'Draw' moneyline is not available, a tie will result in a 'push' which means the player will get the bankroll they risked back.";
        } else if (betType.contains("SPREAD")) {

            return "A spread is a number of points assigned to a team's final score to handicap the underdog. You are betting that team you choose will win with the spread added or subtracted from their final score.\n\n"
                    + "Notes:\n\n"
                    + "+0 spreads are similar to moneylines.\n\n"
                    + "A tie after the spread is applied will result in a 'push' and the bankroll you risked will be refunded.\n\n"
                    + "Teams with positive spreads are considered underdogs, and negative spreads are considered favorites.";
        } else if (betType.contains("TOTAL")) {
            return "When you bet on a total, you are betting that the total number of (points, runs, or rounds) in the game or match will be over or under the number assigned to the total.";
        } else {
            return "No help text available for this bet type. Please send an email to support@sportsapp.example for assistance.";
        }
    }

    public BettingLine(int lineId, int contestId, String period, String description, String type, String totalType, String subject, double factor, int interest, Date updated) {

        this.lineId = lineId;
        this.contestId = contestId;
        this.period = period;
        this.description = description;
        this.type = type;
        this.totalType = totalType;
        this.subject = subject;
        this.interest = interest;
        this.factor = factor;
        this.updated = updated;

    }

    static public BettingLine fromJson(JSONObject jsonLine) {

        BettingLine line;
        try {
            // the lineId may be missing or null
            int lineId = -1;
            // getInt alone would throw on a JSON null and abort the whole parse, so both checks
            // are needed to keep -1.
            if (jsonLine.has("line_id") && jsonLine.get("line_id") !=  JSONObject.NULL) lineId = jsonLine.getInt("line_id");
            int contestId = jsonLine.getInt("contest_id");
            String period = jsonLine.getString("period");
            String type = jsonLine.getString("type");
            String totalType = "";
            // Unlike line_id, total_type must be present, because get throws when the key is
            // missing; only an explicit null falls back to the empty string.
            if (!jsonLine.get("total_type").equals(JSONObject.NULL)) totalType = jsonLine.getString("total_type");
            String subject = jsonLine.getString("subject");
            String description = jsonLine.getString("description");
            double factor = 100.0;
            // Same rule as total_type: the key is required, and only a JSON null keeps the 100.0
            // default.
            if (!jsonLine.get("factor").equals(JSONObject.NULL)) factor = jsonLine.getDouble("factor");
            int interest = jsonLine.getInt("interest");

            Date updated = null;
            // updated is optional; if it is present but unparsable, the error is logged and the
            // line is still built with updated null.
            if (jsonLine.has("updated")) {
                String updatedStr = jsonLine.getString("updated");
                // make sure updated is in UTC
                updatedStr += " GMT";

                try {
                    updated = Utils.createDisplayDateFormat().parse(updatedStr);
                } catch (ParseException f) {
                    Log.e(Contest.class.getName(), Utils.stackTraceToString(f));
                }
            }

            line = new BettingLine(lineId, contestId, period, description, type, totalType, subject, factor, interest, updated);

        } catch (Exception e) {
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            line = null;
        }

        return line;

    }

    public int getLineId() {
        return lineId;
    }

    public String getPeriod() {
        return period;
    }

    public String getType() {
        return type;
    }

    public double getFactor() {
        return factor;
    }

    public int getInterest() {
        return interest;
    }

    public String getSubject() {
        return subject;
    }

    public String getTotalType() {
        return this.totalType;
    }

    public String getDescription() {
        return description;
    }
}
