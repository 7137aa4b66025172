package unnamed;

/**
 * Tells ConversationsFragment that a new message notification arrived.
 */
public class NotificationEvent {
}
