package unnamed;

/**
 * Holds one string, set in the constructor and never changed.
 */
public class TextHolder2 {
    private String value;

    public TextHolder2(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }
}
