/*
 * Holds one Boolean, null until setValue stores an autoboxed value.
 */
package unnamed;

public class BoolHolder {
    private Boolean value;

    public BoolHolder(){}

    public void setValue(boolean value) {
        this.value = value;
    }
}
