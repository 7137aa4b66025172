package unnamed;

/**
 * Asks MainActivity to show the dialog of the site the user is at.
 */
public class CurrentSiteEvent {
}
