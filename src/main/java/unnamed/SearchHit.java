package unnamed;

/**
 * One hit of a search, as SearchHelper reads it from the search index. The category is the
 * hit's "container".
 */
public class SearchHit {
    private String title;
    private String link;
    private String highlight;
    private String image;
    private String icon;
    private String category;

    public SearchHit(String title, String link, String highlight, String image, String icon, String category) {
        this.title = title;
        this.link = link;
        this.highlight = highlight;
        this.image = image;
        this.icon = icon;
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    /**
     * The description with the matched words marked up in HTML.
     */
    public String getHighlight() {
        return highlight;
    }

    public String getImage() {
        return image;
    }

    public String getCategory() {
        return category;
    }
}
