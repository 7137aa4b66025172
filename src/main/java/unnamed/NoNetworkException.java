package unnamed;

/**
 * Thrown by AppUtils.checkConnectivity when the device has no network.
 */
public class NoNetworkException extends Exception {
}
