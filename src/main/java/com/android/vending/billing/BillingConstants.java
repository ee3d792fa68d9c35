/*
 * Billing constants as enums whose order carries meaning: fromIndex turns an integer into a
 * response code or purchase state, mapping out-of-range values to a fallback. TestItems print as
 * test product ids.
 */
package com.android.vending.billing;

public abstract class BillingConstants {
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        public static ResponseCode fromIndex(int i) {
            ResponseCode[] values = values();
            // The constant order must not change, since the index is the ordinal; e.g. 3 gives
            // RESULT_BILLING_UNAVAILABLE, while 7 or -1 give RESULT_ERROR.
            return i < 0 || i >= values.length ? RESULT_ERROR : values[i];
        }
    }

    public enum TestItems {
        purchased,
        canceled,
        refunded,
        item_unavailable;

        @Override
        public final String toString() {
            // The lowercase constant name becomes the id; e.g. purchased prints as
            // "android.test.purchased".
            return String.format("android.test.%s", super.toString());
        }
    }

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState fromIndex(int i) {
            PurchaseState[] values = values();
            // Any unknown index is reported as CANCELED.
            return i < 0 || i >= values.length ? CANCELED : values[i];
        }

    }

    public enum BillingRequest {
        CHECK_BILLING_SUPPORTED,
        REQUEST_PURCHASE,
        GET_PURCHASE_INFORMATION,
        CONFIRM_NOTIFICATIONS,
        RESTORE_TRANSACTIONS
    }

    public static long noValue = -1L;
}
