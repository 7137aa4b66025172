package com.zenlatia.model;

/**
 * One map tile to store for offline use, by zoom level, column and row (rows counted from the
 * bottom, as in the tiles table).
 */
public class Tile {
    private int zoom;
    private int x;
    private int y;

    public Tile(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    public int getZoom() {
        return zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
