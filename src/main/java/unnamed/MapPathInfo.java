/*
 * Read-only holder pairing a map path with its display name and a visibility flag, all set only in
 * the constructor.
 */
package unnamed;

import com.zenlatia.portal.model.MapPath;

public class MapPathInfo {

    private MapPath path;
    private String name;
    private boolean visible;

    public MapPathInfo(MapPath path, String name, boolean visible) {
        this.path = path;
        this.name = name;
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public MapPath getPath() {
        return path;
    }
}
