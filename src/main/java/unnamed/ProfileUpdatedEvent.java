package unnamed;

/**
 * Tells MainActivity that the user's profile changed.
 */
public class ProfileUpdatedEvent {
}
