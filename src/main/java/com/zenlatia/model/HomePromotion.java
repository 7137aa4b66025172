package com.zenlatia.model;

/**
 * A promotion shown on the home screen: an image that opens a link.
 */
public class HomePromotion {
    private Integer id;
    private String image;
    private String link;

    public HomePromotion(Integer id, String image, String link) {
        this.id = id;
        this.image = image;
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
