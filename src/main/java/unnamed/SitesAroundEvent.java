package unnamed;

/**
 * Asks MainActivity to show the dialog of the sites around the user.
 */
public class SitesAroundEvent {
}
