package unnamed;

/**
 * Posted by User when a request finds no network.
 */
public class NoNetworkEvent {
}
