/*
 * Holds one cart row: id, itemId and name are fixed at construction, while extras, price and
 * quantity have setters so a row can be updated in place.
 */
package unnamed;

/**
 * One row of the order cart, built from the server's cart item JSON ("id", "itemId", "name",
 * "extras", "price", "quantity", "deletable").
 */
public class CartItem {
    /**
     * The row id is text, separate from the numeric itemId.
     */
    private String id;
    private int itemId;
    private String name;
    private String extras;
    /**
     * The price is kept as the server's text; nothing here parses or adds it up.
     */
    private String price;
    private int quantity;
    private boolean deletable;

    public CartItem(String id, int itemId, String name, String extras, String price, int quantity, boolean deletable) {
        this.id = id;
        this.itemId = itemId;
        this.name = name;
        this.extras = extras;
        this.price = price;
        this.quantity = quantity;
        this.deletable = deletable;
    }

    public String getId() {
        return id;
    }

    public int getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Any int is accepted; no range is checked here.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
