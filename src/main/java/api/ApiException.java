package api;

/**
 * A game server request failed: no connection, an error code or an unreadable answer.
 */
public class ApiException extends Exception {

    public ApiException() {
        super();
    }

    public ApiException(Throwable cause) {
        super(cause);
    }
}
