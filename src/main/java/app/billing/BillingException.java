/*
 * Checked exception for billing errors, made with or without a message.
 */
package app.billing;

public class BillingException extends Exception {
	public BillingException() {}
	
	public BillingException(String message) {
		super(message);
	}
}
