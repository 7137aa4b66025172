package unnamed;

/**
 * Posted by UserVisit when the visit's data can't be loaded.
 */
public class NoDataEvent {
}
