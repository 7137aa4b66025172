/*
 * Groups map paths under an optional title. The title may be null, and the list is stored as
 * passed, not copied.
 */
package unnamed;

import android.support.annotation.Nullable;

import com.zenlatia.portal.model.MapPath;

import java.util.List;

public class PathGroup {

    @Nullable private final String title;
    private List<MapPath> paths;


    public PathGroup(@Nullable String title, List<MapPath> paths) {
        this.title = title;
        this.paths = paths;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public List<MapPath> getPaths() {
        return paths;
    }
}
