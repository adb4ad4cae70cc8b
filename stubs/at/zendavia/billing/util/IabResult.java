/*
 * Stand-in for the billing helper's result: a response code (0 is success) and a message.
 */
package at.zendavia.billing.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** Keeps the response of the given result under a new message that names the old one. */
    public IabResult(IabResult result, String message) {
        this(result.getResponse(), message + " (" + result.getMessage() + ")");
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
