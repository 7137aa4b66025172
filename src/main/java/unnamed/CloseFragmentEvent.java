package unnamed;

/**
 * Asks MainActivity to close the fragment on top.
 */
public class CloseFragmentEvent {
}
