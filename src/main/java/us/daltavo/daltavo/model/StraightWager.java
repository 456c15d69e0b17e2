/*
 * Builds a settled straight wager from a server JSON object. fromJson reads the common wager
 * fields and parses both timestamps. It then reads the straight_wager_id, the betting line and the
 * contest results from the nested details object and passes everything to the constructor. The
 * parent WagerResult receives the common fields, with the category fixed to "Straight Wager".
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

/**
 * Settled straight wager from the server. It keeps its own line and straightWagerId because WagerResult
 * has neither.
 */
public class StraightWager extends WagerResult {

	private BettingLine line;
	private ContestResult contestResults;
    private int straightWagerId = -1;

	public StraightWager(int wagerId, int straightWagerId, double risking, double maxPotentialWin, double payout, Date placedAt,
			Date processedAt, String result, boolean action, String explanation, BettingLine line, ContestResult contestResults) {
		super(wagerId, risking, "Straight Wager", maxPotentialWin, payout, placedAt, processedAt, result, action, explanation);
        this.setStraightWagerId(straightWagerId);
        this.setLine(line);
        this.setContestResults(contestResults);
	}

	/**
	 * Returns null if any required key is missing or has the wrong type, because every exception
	 * is logged and swallowed; a timestamp that fails to parse only leaves that date null. The
	 * stake is read from "risked" here, while Wager.fromJson reads "risking".
	 */
	public static StraightWager fromJson(JSONObject json) {
		StraightWager wager = null;
		try {
			int wagerId = json.getInt("wager_id");
			double riskingAmount = json.getDouble("risked");
            double maxPotentialWin = json.getDouble("max_potential_win");
            double payout = json.getDouble("payout");
            String result = json.getString("result");
            // Any nonzero integer counts as action, so 0 gives false and 1 or 2 give true.
            boolean action = (json.getInt("action") == 0) ? false : true;
            String explanation = "";
            // A JSON null explanation becomes the empty string; an absent key throws and makes the
            // whole parse return null.
            if (json.get("explanation") != JSONObject.NULL) {
                explanation = json.getString("explanation");
            }

			// The GMT suffix is appended so the text handed to the display format carries an
			// explicit zone.
			String placedAt = json.getString("placed_at") + " GMT";
			Date placedAtDate = null;
			try {
				placedAtDate = Utils.createDisplayDateFormat().parse(placedAt);
			} catch (ParseException e) {
                Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            }

            String processedAt = json.getString("processed_at") + " GMT";
            Date processedAtDate = null;
            try {
                processedAtDate = Utils.createDisplayDateFormat().parse(processedAt);
            } catch (ParseException e) {
                Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            }

            JSONObject details = json.getJSONObject("details");
            int straightWagerId = details.getInt("straight_wager_id");
            BettingLine line = BettingLine.fromJson(details);
            ContestResult contestResults = ContestResult.fromJson(details.getJSONObject("contest_results"));

			wager = new StraightWager(wagerId, straightWagerId, riskingAmount, maxPotentialWin, payout, placedAtDate, processedAtDate, result, action, explanation, line, contestResults);

		} catch (Exception e) {
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
		}
		return wager;
	}
	
	public BettingLine getLine() {
		return line;
	}

    public void setStraightWagerId(int straightWagerId) {
        this.straightWagerId = straightWagerId;
    }

	public void setContestResults(ContestResult contestResults) {
		this.contestResults = contestResults;
	}

	public void setLine(BettingLine line) {
		this.line = line;
	}
	
	public ContestResult getContestResults() {
		return contestResults;
	}
}
