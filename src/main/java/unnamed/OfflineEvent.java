package unnamed;

/**
 * Tells the activities that the network is gone and the app runs offline.
 */
public class OfflineEvent {
}
