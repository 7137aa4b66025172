package unnamed;

/**
 * Thrown when a request to the server can't be made (no user authentication yet).
 */
public class ConnectionException extends Exception {
}
