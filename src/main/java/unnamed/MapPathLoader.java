/*
 * Contract for loading map paths, with or without a title.
 */
package unnamed;

public interface MapPathLoader {
    void loadMapPaths() throws ConnectionException;
    void loadMapPaths(String title) throws ConnectionException;
}
