/*
 * Holds a key and value given at construction, with an optional label and description set
 * afterwards. Only the value and description can be read back.
 */
package unnamed;

public class KeyValueEntry {
    private String key;
    private String value;
    private String label;
    private String description;

    public KeyValueEntry(String key, String value) {
        this.key = key;
        this.value = value;

    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() { return description; }
}
