package app.api;

/**
 * Connection to an API; holds the listener types handed to its clients.
 */
public interface ApiConnection {

    interface ConnectedCallbacks {
    }

    interface FailureListener {
    }
}
