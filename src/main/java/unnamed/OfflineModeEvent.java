package unnamed;

/**
 * Tells the webview activity to switch to offline mode.
 */
public class OfflineModeEvent {
}
