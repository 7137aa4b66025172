package unnamed;

/**
 * A device of the site that can receive a message; listed by name in the receiver spinner of
 * MessageWriteFragment.
 */
public class SiteDevice {
    private String id;
    private String name;

    public SiteDevice(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * The spinner shows this.
     */
    @Override
    public String toString() {
        return name;
    }
}
