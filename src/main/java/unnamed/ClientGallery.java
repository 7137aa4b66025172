package unnamed;

import android.util.SparseArray;

/**
 * A gallery of the client's images, stored by AppUtils.storeClientGallery and shown by
 * GalleryDialogFragment. The items are keyed by their index.
 */
public class ClientGallery {
    private int id;
    private int duration;
    private boolean autoScroll;
    private boolean panorama;
    private SparseArray<GalleryItem> images;

    public ClientGallery(int id, int duration, boolean autoScroll, boolean panorama, SparseArray<GalleryItem> images) {
        this.id = id;
        this.duration = duration;
        this.autoScroll = autoScroll;
        this.panorama = panorama;
        this.images = images;
    }

    public SparseArray<GalleryItem> getImages() {
        return images;
    }
}
