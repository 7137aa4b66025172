package unnamed;

/**
 * Asks MainActivity to show the events login dialog.
 */
public class EventsLoginEvent {
}
