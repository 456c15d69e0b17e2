/*
 * Holds one settled wager as plain values. The only constructor passes every argument through its
 * setter, so the field initializers are always overwritten. The setters check nothing, so nulls
 * and negative amounts are stored as given, and getProfit derives profit from payout and risking
 * on each call.
 */
package us.daltavo.daltavo.model;

import java.util.Date;

/**
 * Base for wagers the server has already settled, holding payout, result and processing time.
 */
public class WagerResult {

	private String category = "";
	private double risking = 0;
	private double payout = 0;
    private double maxPotentialWin = 0;
    /**
     * The setters keep the Date they are given, not a copy, so a later change to that Date object
     * changes this wager's times.
     */
    private Date placedAt;
    private Date processedAt;
    private int wagerId = -1;
    private boolean action = false;
    private String explanation = "";
    private String result = "";

    /**
     * Swapping the adjacent maxPotentialWin and payout arguments still compiles, so callers must
     * keep this order; a wrong payout would show up in getProfit.
     */
    public WagerResult(int wagerId, double risking, String category, double maxPotentialWin, double payout, Date placedAt, Date processedAt, String result, boolean action, String explanation) {
        this.setWagerId(wagerId);
        setRisking(risking);
        setCategory(category);
		setMaxPotentialWin(maxPotentialWin);
        setPayout(payout);
        setPlacedAt(placedAt);
        setProcessedAt(processedAt);
        setResult(result);
        setAction(action);
        setExplanation(explanation);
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

    public void setAction(boolean action) {
        this.action = action;
    }

    public void setPayout(double payout) {
        this.payout = payout;
    }

    public void setWagerId(int wagerId) {
        this.wagerId = wagerId;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setProcessedAt(Date processedAt) {
        this.processedAt = processedAt;
    }

	public String getCategory() {
		return category;
	}

	public void setMaxPotentialWin(double maxPotentialWin) {
		this.maxPotentialWin = maxPotentialWin;
	}

    public void setResult(String result) {
        this.result = result;
    }

	public double getRisking() {
		return risking;
	}

	public Date getPlacedAt() {
		return placedAt;
	}

	public double getPayout() {
		return payout;
	}

    public Date getProcessedAt() {
        return processedAt;
    }

    public String getResult() {
        return result;
    }

    /**
     * Example: payout 210 and risking 100 give 110. A loss with payout 0 gives minus the amount
     * risked.
     */
    public double getProfit() {
        return this.getPayout() - this.getRisking();
    }

}
