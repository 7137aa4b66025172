package unnamed;

/**
 * Tells MapFragment that map categories were shown or hidden, so pins are redrawn.
 */
public class CategoriesUpdatedEvent {
}
