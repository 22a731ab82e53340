// Stand-in for the old in-app billing library's request codes.
package net.robotmedia.billing;

public final class BillingRequest {

    public enum ResponseCode {
        RESULT_OK,
        RESULT_BILLING_UNAVAILABLE
    }

    private BillingRequest() {
    }
}
