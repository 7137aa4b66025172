/*
 * Holds one gallery image's icon URL, image URL, price, description and title, all set by the
 * constructor; only the image URL is ever read back.
 */
package unnamed;

/**
 * One image of a ClientGallery.
 */
public class GalleryItem {
    private String iconUrl;
    private String imageUrl;
    private int price;
    private String description;
    private String title;

    /**
     * Takes every argument as given, with no null or range checks.
     */
    public GalleryItem(String iconUrl, String imageUrl, int price, String description, String title) {
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.price = price;
        this.description = description;
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
