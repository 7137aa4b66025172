package unnamed;

/**
 * Tells MapFragment that the visit's map categories are loaded.
 */
public class MapDataLoadedEvent {
}
