package app.client;

/**
 * Receives the results of a sign-in client.
 */
public interface SignInCallbacks {
}
