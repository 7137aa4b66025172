package unnamed;

/**
 * Asks MainActivity to show the promotion carousel.
 */
public class CarouselEvent {
}
