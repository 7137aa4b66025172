/*
 * Wraps a single String value, fixed by the constructor and read-only.
 */
package unnamed;

public class TextValue{
    private String value;

    public TextValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
