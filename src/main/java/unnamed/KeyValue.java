/*
 * Immutable key and value pair built through its Builder, which fixes the key at construction and
 * lets the value be set any number of times before build.
 */
package unnamed;

public final class KeyValue {
    private final String key;
    private final String value;

    private KeyValue(Builder builder){
        this.key = builder.key;
        this.value = builder.value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public static class Builder{
        private final String key;
        /**
         * Stays an empty string when setValue is never called.
         */
        private String value = "";

        public Builder(String key){
            this.key = key;
        }

        public Builder setValue(String value){
            this.value = value;
            return this;
        }

        public KeyValue build(){
            return new KeyValue(this);
        }
    }
}
