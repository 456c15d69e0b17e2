/*
 * Pairs a response code with a log message; success means exactly 0, so isFailure is true for
 * every other code, including 7 and this package's own -1003.
 */
package us.daltavo.daltavo.billing.util;

/**
 * Outcome of a billing operation: the billing service's response code (0 = success, 7 = the item
 * is already owned) and a message for the log.
 */
public class BillingResult {
    private int response;
    private String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Gives, for example, "BillingResult: Consumed. (response 0)".
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
