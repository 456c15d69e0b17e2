/*
 * Models a straight wager on one betting line within a contest, both for a new bet and for one
 * read back from the server. The short constructor is for a bet made in the app: it leaves both
 * ids at -1 and stamps the current time, while fromJson fills the ids from the server. toJson
 * serializes the wager with a nested straight_wager object, and getPotentialWin derives the win
 * from the line's interest.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class Wager extends ContestEntry {

	private BettingLine line;
    private Contest contest;
    /**
     * Stays -1 until the server has assigned one; toJson then leaves straight_wager_id out.
     */
    private int straightWagerId = -1;

    public Wager(double risking, BettingLine line, Contest contest) {
        super(risking, "Straight Wager");
        this.line = line;
        this.contest = contest;
    }

    public Wager(int wagerId, int straightWagerId, double risking, Date placedAt, BettingLine line, Contest contest) {
        super(wagerId, risking, "Straight Wager", placedAt);
        this.setStraightWagerId(straightWagerId);
        this.setLine(line);
        this.setContest(contest);
    }

	/**
	 * When a details object exists, the straight wager id and line come from it, and the contest
	 * only when details holds one. Otherwise the line is read from the top-level object, the id
	 * stays -1 and the contest stays null. Any exception makes the method return null, while a bad
	 * placed_at only leaves the date null.
	 */
	public static Wager fromJson(JSONObject json) {
		Wager wager = null;
		try {
			int wagerId = json.getInt("wager_id");
			double riskingAmount = json.getDouble("risking");
			String placedAt = json.getString("placed_at") + " GMT";
			Date placedAtDate = null;
			try {
				placedAtDate = Utils.createDisplayDateFormat().parse(placedAt);
			} catch (ParseException e) {
                Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            }

            BettingLine line = null;
            int straightWagerId = -1;
            Contest contest = null;
            if (json.has("details") && json.get("details") != null) {
                JSONObject details = json.getJSONObject("details");
                straightWagerId = details.getInt("straight_wager_id");
                line = BettingLine.fromJson(details);
                if (details.has("contest")) {
                    contest = Contest.fromJson(details.getJSONObject("contest"));
                }
            } else {
                line = BettingLine.fromJson(json);
            }

            wager = new Wager(wagerId, straightWagerId, riskingAmount, placedAtDate, line, contest);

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

    public void setContest(Contest contest) {
        this.contest = contest;
    }

    public void setLine(BettingLine line) {
        this.line = line;
    }
	public Contest getContest() {
		return contest;
	}

    public int getStraightWagerId() {
        return straightWagerId;
    }

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
            // Ids still at -1 are left out rather than sent as -1.
            if (this.getWagerId() != -1) {
                json.put("wager_id", this.getWagerId());
            }
			json.put("category", this.getCategory());
			json.put("risking", this.getRisking());
            if (this.getPlacedAt() != null) {
                json.put("placed_at", Utils.createUtcDateFormat().format(this.getPlacedAt()));
            }

			JSONObject lineJson = new JSONObject();
            if (getStraightWagerId() != -1) {
                lineJson.put("straight_wager_id", getStraightWagerId());
            }
			lineJson.put("contest_id", this.getContest().getContestId());
            if (getLine().getLineId() != -1) {
                lineJson.put("line_id", this.getLine().getLineId());
            }
			lineJson.put("description", this.getLine().getDescription());
			lineJson.put("period", this.getLine().getPeriod());
			lineJson.put("type", this.getLine().getType());
			// total_type is sent only when the line has a non-empty one.
			if (!this.getLine().getTotalType().equalsIgnoreCase("")) {
				lineJson.put("total_type", this.getLine().getTotalType());
			}
			lineJson.put("subject", this.getLine().getSubject());
			lineJson.put("factor", this.getLine().getFactor());
			// A moneyline with factor 0 sends factor as JSON null, replacing the 0 put just above.
			if (this.getLine().getFactor() == 0 && this.getLine().getType().equalsIgnoreCase("MONEYLINE")) {
				lineJson.put("factor", JSONObject.NULL);
			}
			lineJson.put("interest", this.getLine().getInterest());
			json.put("straight_wager", lineJson);
		} catch (Exception e) {
            // After an exception, the object filled so far is still returned.
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
		}
		return json;
	}

	@Override
	public double getPotentialWin() {
        // positive interest: win per 100 risked; negative interest: risk needed to win 100
        if (line.getInterest() > 0) {
            // With interest 150 and 20 risked: 20 * 1.5 = 30.00 to win.
            return Utils.roundTo(this.getRisking() * (this.getLine().getInterest() / 100.0), 2);
        } else {
            // With interest -110 and 55 risked: 55 / -1.1 = -50, negated to 50.00.
            return Utils.roundTo((this.getRisking() / (this.getLine().getInterest() / 100.0)) * -1, 2);
        }
	}
}
