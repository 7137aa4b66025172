/*
 * Immutable event carrying a single string value fixed at construction.
 */
package unnamed;

public class PortalFeatureEvent {
    private String value;

    public PortalFeatureEvent(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }
}
