/*
 * Abstract view of a map route: name, letter, colour and a visibility switch.
 */
package unnamed;

public abstract class BaseMapRoute {
    public abstract String getName();
    public abstract char getLetter();
    public abstract int getColor();
    public abstract boolean isVisible();
    public abstract void setVisible(boolean visible);
}
