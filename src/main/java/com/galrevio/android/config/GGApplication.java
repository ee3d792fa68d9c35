/*
 * Concrete application supplying a GGPaymentConfig as its payment configuration.
 */
package com.galrevio.android.config;

import ru.dalvalio.android.common.PaymentConfig;

public class GGApplication extends BaseGGApplication {
    @Override
    public final PaymentConfig createPaymentConfig() {
        return new GGPaymentConfig();
    }
}
