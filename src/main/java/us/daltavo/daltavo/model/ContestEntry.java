/*
 * Base record for an entry placed in a contest: a category label, the stake, the time placed and a
 * wager id that stays -1 until the server has assigned one. Wager extends it and overrides toJson
 * and getPotentialWin.
 */
package us.daltavo.daltavo.model;

import java.util.Date;

import org.json.JSONObject;

public class ContestEntry {

	private String category = "";
	private double risking = 0;
    private Date placedAt;
    /**
     * A value of -1 marks an entry with no server id, and Wager.toJson leaves wager_id out in that
     * case.
     */
    private int wagerId = -1;

	/**
	 * Used for an entry made in the app, so placedAt is the current time and wagerId stays -1.
	 */
	public ContestEntry(double risking, String category) {
        setRisking(risking);
        setCategory(category);
        setPlacedAt(new Date());
	}

    public ContestEntry(int wagerId, double risking, String category, Date placedAt) {
        this.setWagerId(wagerId);
        setRisking(risking);
        setCategory(category);
        setPlacedAt(placedAt);
    }

	public void setRisking(double risking) {
		this.risking = risking;
	}

	public void setCategory(String category) {
		this.category = category;
	}

    public void setPlacedAt(Date placedAt) {
        this.placedAt = placedAt;
    }

    public void setWagerId(int wagerId) {
        this.wagerId = wagerId;
    }

	public JSONObject toJson() {
		return new JSONObject();
	}

	public double getPotentialWin() {
		return risking;
	}

	public int getWagerId() {
		return wagerId;
	}

	public String getCategory() {
		return category;
	}

	public double getRisking() {
		return risking;
	}

	public Date getPlacedAt() {
		return placedAt;
	}
}
