/*
 * Holds one navigation menu entry. The route given by the caller is replaced for the keys "home",
 * "more" and "logout", which get fixed routes. The public selected flag starts false and can be
 * changed by callers directly.
 */
package unnamed;

public class NavigationItem {
    private Integer id;
    private String key;
    private String name;
    private char letter;
    private String route;
    private String label;
    private String icon;
    private Boolean visible;

    public Boolean selected = false;

    public NavigationItem(Integer id, String key, String name, char letter, String label, String route, String icon, Boolean visible) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.letter = letter;

        // The key is dereferenced here, so a null key throws. For these three keys the route
        // argument is ignored.
        if(key.equals("home"))
            this.route = "/controllers/home_smartphone";
        else if(key.equals("more"))
            this.route = "more";
        else if(key.equals("logout"))
            this.route = "logout";
        else
            this.route = route;

        this.label = label;
        this.icon = icon;
        this.visible = visible;
    }

    public Integer getId() {
        return this.id;
    }

    public String getKey() {
        return this.key;
    }

    public char getLetter() {
        return this.letter;
    }

    public String getLabel() {
        return this.label;
    }

    public String getRoute() {
        return this.route;
    }

}
