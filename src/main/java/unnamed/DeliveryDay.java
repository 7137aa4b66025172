package unnamed;

import java.util.List;

/**
 * A day offered for delivery, with its time slots; listed by name in the day spinner.
 */
public class DeliveryDay {
    private String name;
    private String iso;
    private List<String> slots;

    public DeliveryDay(String name, String iso, List<String> slots) {
        this.name = name;
        this.iso = iso;
        this.slots = slots;
    }

    /**
     * The date as sent to the server.
     */
    public String getIso() {
        return iso;
    }

    public List<String> getSlots() {
        return slots;
    }

    /**
     * The spinner shows this.
     */
    @Override
    public String toString() {
        return name;
    }
}
