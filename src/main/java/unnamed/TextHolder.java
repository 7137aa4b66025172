/*
 * Holds one String given at construction; it has no setter.
 */
package unnamed;

public class TextHolder {
    private String value;

    public TextHolder(String val){
        this.value = val;
    }
    public String getValue() {
        return value;
    }
}
