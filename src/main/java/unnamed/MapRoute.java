/*
 * A concrete BaseMapRoute built from a name, a colour string and an array of MapPoints. The letter
 * is the name's first character, and the route starts hidden until setVisible is called.
 */
package unnamed;

import android.graphics.Color;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MapRoute extends BaseMapRoute {
    private String name;
    private char letter;
    private int color;
    private MapPoint[] points;
    private List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    private boolean visible = false;

    public MapRoute(String name, String color, MapPoint[] points) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as a
        // bad hex value.
        this.color = Color.parseColor(color);
        this.name = name;
        // An empty name throws here, because the letter is always its first character.
        this.letter = name.charAt(0);
        this.points = points;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public char getLetter() {
        return this.letter;
    }

    @Override
    public int getColor() {
        return this.color;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public MapPoint[] getPoints() {
        return this.points;
    }
}
