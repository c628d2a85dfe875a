package hr.zalritro.arthur.common.inapp.util;

/**
 * Stand-in for the store's answer to a billing call: a response code (0 is success) and a message.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
