/*
 * Holds the five fields of one orderable entry and flattens them into a Parcel and back. A Parcel
 * has no field names, so writeToParcel and the Parcel constructor must keep the same order: id,
 * name, price, description, icon. Android rebuilds single items and arrays through CREATOR.
 */
package com.zenlatia.portal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of an orderable tree level (a category or a final item). Parcelable, so the pager
 * can save its levels.
 */
public class OrderableItem implements Parcelable {
    private int id;
    private String name;
    private String price;
    private String description;
    private String icon;

    public OrderableItem(int id, String name, String price, String description, String icon) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.description = description;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Empty for a category.
     */
    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public static final Parcelable.Creator<OrderableItem> CREATOR = new Parcelable.Creator<OrderableItem>() {
        @Override
        public OrderableItem createFromParcel(Parcel source) { return new OrderableItem(source); }

        @Override
        public OrderableItem[] newArray(int size) { return new OrderableItem[size]; }
    };

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added at the same place
     * in both.
     */
    public OrderableItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        price = in.readString();
        description = in.readString();
        icon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(description);
        dest.writeString(icon);
    }

    @Override
    public int describeContents() { return 0; }
}
