/*
 * Holds one balance change as sent by the server: the amount, the balance before and after, a
 * purpose and description, and the user, wager and other_id ids. fromJson is the only parser. It
 * reads each field, turns nullable ids into -1 and parses the time.
 */
package us.daltavo.daltavo.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import us.daltavo.daltavo.util.Utils;

public class Transaction {

	private Date occurredAt;
	private int userId;
	private int wagerId;
	private int otherId;
	private double transactionAmount;	
	private double oldBalance;
	private double newBalance;
	private String purpose;
	private String description;
	private int transactionId;
	
	public Transaction(int transactionId, Date occurredAt, int userId, int otherId, int wagerId, double transactionAmount, double oldBalance, 
			double newBalance, String purpose, String description) {
		this.transactionId = transactionId;
		this.occurredAt = occurredAt;
		this.userId = userId;
		this.otherId = otherId;
		this.wagerId = wagerId;
		this.transactionAmount = transactionAmount;
		this.oldBalance = oldBalance;
		this.newBalance = newBalance;
		this.purpose = purpose;
		this.description = description;
	}
	
	/**
	 * Returns null when a required key is missing or mistyped, because every exception is caught
	 * and logged. Only a bad occurred_at string is tolerated, and it leaves that date null.
	 */
	public static Transaction fromJson(JSONObject json) {
		Transaction trans = null;
		try {
			int transactionId = json.getInt("transaction_id");
			int userId = json.getInt("user_id");
			double transactionAmount = json.getDouble("transaction_amount");
	        double oldBalance = json.getDouble("old_balance");
	        double newBalance = json.getDouble("new_balance");
	        String purpose = json.getString("purpose");
	        String description = json.getString("description");
            // A JSON null other_id or wager_id becomes -1; an absent key still throws, so the
            // method returns null.
            int otherId = (json.get("other_id") != JSONObject.NULL) ? json.getInt("other_id") : -1;
            int wagerId = (json.get("wager_id") != JSONObject.NULL) ? json.getInt("wager_id") : -1;
	        
	        // The GMT suffix is added so the display format parses the server time with an
	        // explicit zone.
	        String occurredAt = json.getString("occurred_at") + " GMT";
			Date occurredAtDate = null;
			try {
				occurredAtDate = Utils.createDisplayDateFormat().parse(occurredAt);
			} catch (ParseException e) {
                Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
            }

			trans = new Transaction(transactionId, occurredAtDate, userId, otherId, wagerId, transactionAmount, oldBalance, newBalance, purpose, description);
			
		} catch (Exception e){
            Log.e(Contest.class.getName(), Utils.stackTraceToString(e));
		}
		return trans;
	}

	public Date getOccurredAt() {
		return occurredAt;
	}

	public double getTransactionAmount() {
		return transactionAmount;
	}

	public double getNewBalance() {
		return newBalance;
	}

	public String getPurpose() {
		return purpose;
	}

	public String getDescription() {
		return description;
	}

}
