// Stands in for the PayPal Android SDK's PayPalConfiguration (billing stand-in, no network).
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {
    public static final String ENVIRONMENT_NO_NETWORK = "mock";

    private String environment;

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }
}
