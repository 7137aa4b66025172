/*
 * A keyed, labelled amount in a named currency that can be passed between Android components as a
 * Parcel and renders itself as display text.
 */
package com.zenlatia.portal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

public class SubItemValue implements Parcelable {
    private String key;
    private String label;
    private double amount;
    private String currency;


    public String getKey() {
        return key;
    }

    public SubItemValue(String key, String label, double amount, String currency){
        this.key = key;
        this.label = label;
        this.amount = amount;
        this.currency = currency;
    }


    @Override
    public String toString(){

        // A zero amount shows only the label. Otherwise, label "Towel", amount 5 and currency
        // "EUR" give "Towel\t(+5.00 EUR)": at least two decimals and one integer digit, in the
        // device's default locale format, so a comma may replace the point.
        if (this.amount != 0) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(2);
            nf.setMinimumIntegerDigits(1);


            return label + "\t(+" + nf.format(amount) + " " + this.currency + ")";
        }
        else
            return label;
    }


    public static final Parcelable.Creator<SubItemValue> CREATOR = new Parcelable.Creator<SubItemValue>() {
        @Override
        public SubItemValue createFromParcel(Parcel source) { return new SubItemValue(source); }

        @Override
        public SubItemValue[] newArray(int size) { return new SubItemValue[size]; }
    };

    /**
     * Reads the fields in the exact order writeToParcel writes them; the two methods must change
     * together.
     */
    public SubItemValue(Parcel in) {
        key = in.readString();
        label = in.readString();
        amount = in.readDouble();
        currency = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(label);
        dest.writeDouble(amount);
        dest.writeString(currency);
    }

    @Override
    public int describeContents() { return 0; }
}
