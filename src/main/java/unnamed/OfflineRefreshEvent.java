package unnamed;

/**
 * Tells the activities that the network is back, so content is reloaded.
 */
public class OfflineRefreshEvent {
}
