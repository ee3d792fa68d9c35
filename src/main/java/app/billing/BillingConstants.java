/*
 * Empty final class in the billing package, with no members.
 */
package app.billing;

public final class BillingConstants {
}
