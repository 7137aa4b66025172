package unnamed;

/**
 * One conversation of the user's message list, built by ConversationActions from the server's
 * summary JSON ("id", "title", "date", "read", "avatar", "closed", "id_client_active", "ts").
 */
public class ConversationSummary {
    private int id;
    private String title;
    private String date;
    private boolean read;
    private String iconUrl;
    private boolean closed;
    private boolean active;
    private long timestamp;

    public ConversationSummary(int id, String title, String date, boolean read, String iconUrl, boolean closed, boolean active, long timestamp) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.read = read;
        this.iconUrl = iconUrl;
        this.closed = closed;
        this.active = active;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    /**
     * The conversation is named by its title.
     */
    public String getName() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Seconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
