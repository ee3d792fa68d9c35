package app.util;

// Determines what to do when the onResult callback is received
public interface ResultCallback<T> {
    void onResult(Object sender, T result);
}
