package api;

/**
 * The request failed on the current host and the host settings were switched:
 * the same request may be sent again.
 */
public class RetryException extends Exception {

    public RetryException() {
        super();
    }

    public RetryException(Throwable cause) {
        super(cause);
    }
}
