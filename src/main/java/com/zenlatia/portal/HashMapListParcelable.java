/*
 * Wraps a map from integer keys to lists of Parcelable objects so that it can be passed through a
 * Parcel. writeToParcel writes the number of entries, then for each key its int value, its list
 * size and each element. readFromParcel reads back the same sequence, so the two methods must stay
 * in step.
 */
package com.zenlatia.portal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HashMapListParcelable implements Parcelable {
    private HashMap<Integer, List<Parcelable>> parcelableLists;

    public HashMapListParcelable(HashMap<Integer, List<Parcelable>> parcelableSparseArray) {
        super();
        this.parcelableLists = new HashMap<Integer, List<Parcelable>>();
        // putAll copies only the entries: the lists themselves are shared with the caller's map,
        // so later changes to a list show up here.
        this.parcelableLists.putAll(parcelableSparseArray);
    }

    public HashMapListParcelable(Parcel in) {
        parcelableLists = new HashMap<Integer, List<Parcelable>>();
        this.readFromParcel(in);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public HashMapListParcelable createFromParcel(Parcel in) {
            return new HashMapListParcelable(in);
        }

        @Override
        public HashMapListParcelable[] newArray(int size) {
            return new HashMapListParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.parcelableLists.size());
        // Keys come out in HashMap iteration order, which can differ between instances;
        // readFromParcel puts them back by key, so the order does not matter.
        for(Integer key : this.parcelableLists.keySet()){
            dest.writeInt(key);
            dest.writeInt(this.parcelableLists.get(key).size());
            for(Parcelable parcelable : this.parcelableLists.get(key)){
                dest.writeParcelable(parcelable, flags);
            }
        }
    }

    public void readFromParcel(Parcel parcel){
        int nbOfK = parcel.readInt();
        for(int i = 0; i < nbOfK; i++){
            int key = parcel.readInt();
            int nbOfP = parcel.readInt();
            List<Parcelable> parcelableList = new ArrayList<Parcelable>();
            for(int ii = 0; ii < nbOfP; ii++){
                // Each element is read with this class's class loader, which must be able to find
                // every element's class.
                Parcelable parcelable = parcel.readParcelable(HashMapListParcelable.class.getClassLoader());
                parcelableList.add(parcelable);
            }
            // Entries are added to the existing map, which is not cleared first; a key that is
            // read twice keeps only its last list.
            this.parcelableLists.put(key, parcelableList);
        }
    }

    public HashMap<Integer, List<Parcelable>> getParcelableLists() {
        // Returns the internal map itself, so any change the caller makes alters what
        // writeToParcel will write.
        return this.parcelableLists;
    }
}
