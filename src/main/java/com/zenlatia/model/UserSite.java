/*
 * UserSite holds one site's details, built either through the nested Builder (which fills defaults
 * for anything not set) or rebuilt from an Android Parcel by the Parcel constructor and the
 * CREATOR. Every field except categories is final once built, and the Builder never sets
 * categories, so they arrive only through setCategories or a parcel. The has* methods test
 * membership in the amenities, districts and categories arrays. writeToParcel and the Parcel
 * constructor must move the fields in exactly the same order and types, or a read shifts every
 * later value. Builder.brand picks a drawable logo from the brand text, the config key and the
 * site id.
 */
package com.zenlatia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenlatia.seh.R;

import unnamed.KeyValue;

/**
 * Site (hotel or residence) unique details
 */
public final class UserSite implements Parcelable {

    // site common
    private final String name;

    private final int id;

    private final String address;

    private final String timezone;

    private final String image;

    private final String key;

    private final String banner;

    private final String brand;

    private final int stars;

    private final boolean resaOnly;

    private final double latitude;

    private final double longitude;

    /**
     * Android drawable resource id chosen in Builder.brand; 0 when no case there matched.
     */
    private final int logo;

    // EXTRA
    private final String bookingEngineUrl;

    private final String bookingStartPrice;

    private final String urlWeb;

    private final String phone;

    private final String openingDate;

    private final String regionName;

    private final String currency;

    private final int ratingCount;

    private final float distance;

    private final float lowPrice;

    private final float rating;

    /**
     * Amenities and districts are assigned only in the constructors; categories is the one field
     * that can change after construction, via setCategories.
     */
    private String [] amenities;
    private String [] districts;
    /**
     * Not copied from the Builder, so a site from build() has null categories until setCategories
     * is called.
     */
    private String [] categories;

    /**
     *
     * @return the unique site identifier
     */
    public int getId() {
        return id;
    }

    /**
     *
     * @return name of the site
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return address of the site
     */
    public String getAddress() {
        return address;
    }

    /**
     *
     * @return timezone of the site
     */
    public String getTimezone() {
        return timezone;
    }

    /**
     *
     * @return image of the site
     */
    public String getImage() {
        return image;
    }

    /**
     *
     * @return the site key
     */
    public String getKey() {
        return key;
    }

    /**
     *
     * @return the banner of the site
     */
    public String getBanner() {
        return banner;
    }

    /**
     *
     * @return the brand of the site (ex: pdj, ih, rds...)
     */
    public String getBrand() {
        return brand;
    }

    /**
     *
     * @return the amount of stars of this site
     */
    public int getStars() {
        return stars;
    }

    /**
     *
     * @return the url of the booking engine
     */
    public String getBookingEngineUrl() {
        return bookingEngineUrl;
    }

    public String getBookingStartPrice() {
        return bookingStartPrice;
    }

    public String getUrlWeb() {
        return urlWeb;
    }

    /**
     *
     * @return true if RESA ONLY
     */
    public boolean getResaOnly() {
        return resaOnly;
    }

    public String getOpeningDate() {
        return openingDate;
    }

    public String getPhone() {
        return phone;
    }

    public float getDistance() {
        return distance;
    }

    public float getLowPrice() {
        return lowPrice;
    }

    /**
     *
     * @return rating if it has
     * by default -1 if no rating
     */
    public float getRating() {
        return rating;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Returns the stored array itself, the same one passed to Builder.amenities, so changes to its
     * elements show up in this site.
     */
    public String[] getAmenities() {
        return amenities;
    }

    /**
     * All-of test: true only if every requested amenity is in this site's list. Example: site
     * {"wifi","pool"} with query {"wifi","spa"} finds "wifi", misses "spa", sets fail and returns
     * false. An empty query returns true. Needs this.amenities non-null; a site built without
     * amenities(...) makes the inner loop throw NullPointerException.
     */
    public boolean hasAmenities(String [] amenities) {
        boolean fail = false;
        // The !fail test stops the outer loop at the first missing amenity; later entries are not
        // checked.
        for (int amenityIndex = 0; !fail && amenityIndex < amenities.length; ++amenityIndex) {
            boolean found = false;
            // The inner scan has no break, so it always walks the whole stored array; duplicates
            // in either array do not change the result.
            for (int i = 0; i < this.amenities.length; ++i) {
                if (this.amenities[i].equals(amenities[amenityIndex])) {
                    found = true;
                }
            }
            // One requested amenity absent from the site is enough to make the whole query fail.
            if (!found) {
                fail = true;
            }
        }
        return !fail;
    }

    /**
     * Single-item membership using equals on the stored elements, so a null argument just returns
     * false, but a null stored element would throw.
     */
    public boolean hasAmenities(String amenity) {
        boolean found = false;
        for (int i = 0; i < this.amenities.length; ++i) {
            if (this.amenities[i].equals(amenity)) {
                found = true;
            }
        }
        return found;
    }

    public String[] getDistricts() {
        return districts;
    }

    /**
     * Same all-of logic as hasAmenities(String[]) over districts: empty input gives true, first
     * missing district ends the loop, and a null stored districts array throws.
     */
    public boolean hasDistricts(final String[] districts) {
        boolean fail = false;
        for (int districtIndex = 0; !fail && districtIndex < districts.length; ++districtIndex) {
            boolean found = false;
            for (int i = 0; i < this.districts.length; ++i) {
                if (this.districts[i].equals(districts[districtIndex])) {
                    found = true;
                }
            }
            if (!found) {
                fail = true;
            }
        }
        return !fail;
    }

    /**
     * True if any stored district equals the argument; walks the full array even after a match.
     */
    public boolean hasDistricts(String district) {
        boolean found = false;
        for (int i = 0; i < this.districts.length; ++i) {
            if (this.districts[i].equals(district)) {
                found = true;
            }
        }
        return found;
    }

    public String[] getCategories() {
        return categories;
    }

    /**
     * Stores the caller's array as given; this is the only way categories is filled apart from
     * reading a parcel.
     */
    public void setCategories(final String[] categories) {
        this.categories = categories;
    }

    /**
     * Throws NullPointerException when categories was never set, which is the case for every site
     * made by build() before setCategories.
     */
    public boolean hasCategories(String category) {
        boolean found = false;
        for (int i = 0; i < this.categories.length; ++i) {
            if (this.categories[i].equals(category)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * All-of test over categories: example site {"spa","sea"} with query {"sea"} returns true,
     * query {"sea","ski"} returns false; an empty query returns true.
     */
    public boolean hasCategories(String[] categories) {
        boolean fail = false;
        for (int cateIndex = 0; !fail && cateIndex < categories.length; ++cateIndex) {
            boolean found = false;
            for (int i = 0; i < this.categories.length; ++i) {
                if (this.categories[i].equals(categories[cateIndex])) {
                    found = true;
                }
            }
            if (!found) {
                fail = true;
            }
        }
        return !fail;
    }

    /**
     * Resource id computed once in Builder.brand; 0 means no logo case matched for the brand,
     * config key and id.
     */
    public int getBrandLogo() {
        return logo;
    }

    @Override
    public String toString() {
        // Only id, name, address, key and image appear; other fields are left out of the text.
        return String.format("id:%d,name:%s,address:%s,key:%s,image:%s",id,name,address,key,image);
    }

    /**
     * Builder needed to build and configure the new UserSite
     */
    public static class Builder {
        /**
         * Name and id are the only required values, fixed by the constructor; everything else has
         * a default.
         */
        private final String name;

        private final int id;

        /**
         * String fields default to the empty string rather than null, so getters return "" unless
         * a setter was given null.
         */
        private String address = "";

        private String image = "";

        private String key = "";

        private String timezone = "";

        private String banner = "";

        private String bookingStartPrice = "";

        private String openingDate = "";

        private String regionName = "";

        private String urlWeb = "";

        private String currency = "";

        private String brand = "";

        private int ratingCount = 0;

        private String phone = "";

        private boolean resaOnly = false;

        private int stars = 0;

        private float distance = 0f;

        private float lowPrice = 0f;

        /**
         * -1 marks a site without rating, as getRating documents; a real rating replaces it
         * through rating(...).
         */
        private float rating = -1f;

        /**
         * Stays 0 unless brand(...) matches one of its cases.
         */
        private int logo = 0;

        private double latitude = 0.0;

        private double longitude =  0.0;

        private String bookingEngineUrl = "";

        /**
         * Unlike the strings these default to null, and the has* methods of the built site need
         * them non-null.
         */
        private String [] amenities = null;
        private String [] districts = null;

        /**
         * Setters below return this so calls can be chained before build().
         */
        public Builder(final int id, final String name) {
            this.id = id;
            this.name = name;
        }

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        public Builder timezone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public Builder image(String image) {
            this.image = image;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder banner(String banner) {
            this.banner = banner;
            return this;
        }

        public Builder phone(String phone) {
            this.phone = phone;
            return this;
        }

        /**
         * Stores the brand, then chooses the logo by config key: "seh" and "mmv" switch on the
         * brand text, "amac" switches on the site id given to the constructor. Example: key "seh"
         * with brand "pdj" sets logo_ptitdej. An unmatched key or case leaves logo as it was.
         * config must be non-null, and brand must be non-null for the string switch.
         */
        public Builder brand(String brand, final KeyValue config) {
            this.brand = brand;
            if (config.getKey().equals("seh")) {
                switch (brand) {
                    case "qualys":
                        logo = R.drawable.logo_qualys;
                        break;
                    case "pdj":
                        logo = R.drawable.logo_ptitdej;
                        break;
                    case "ih":
                        logo = R.drawable.logo_inter;
                        break;
                    case "rds":
                        logo = R.drawable.logo_rds;
                        break;
                }
            } else if (config.getKey().equals("mmv")) {
                switch(brand) {
                    case "hotel3":
                        logo = R.drawable.logo_hotel3;
                        break;
                    case "hotel4":
                        logo = R.drawable.logo_hotel4;
                        break;
                    case "residence3":
                        logo = R.drawable.logo_residence3;
                        break;
                    case "residence4":
                        logo = R.drawable.logo_residence4;
                        break;
                }
            } else if (config.getKey().equals("amac")) {
                // For this key the brand argument is only stored; the logo depends solely on the
                // id fixed in the Builder constructor.
                switch (id) {
                    case 4187:
                        logo = R.drawable.logo_amac_metairie;
                        break;
                    case 4188:
                        logo = R.drawable.logo_amac_pinede;
                        break;
                    case 4189:
                        logo = R.drawable.logo_amac_dunes;
                        break;
                    case 4190:
                        logo = R.drawable.logo_amac_argens;
                        break;
                    case 4191:
                        logo = R.drawable.logo_amac_verdon;
                        break;
                    case 4184:
                        logo = R.drawable.logo_amac_mayotte;
                        break;
                }
            }
            return this;
        }

        public Builder bookingEngineUrl(final String val) {
            this.bookingEngineUrl = val;
            return this;
        }

        public Builder openingDate(final String val) {
            this.openingDate = val;
            return this;
        }

        public Builder stars(final int val) {
            this.stars = val;
            return this;
        }

        public Builder urlWeb(final String val) {
            this.urlWeb = val;
            return this;
        }

        public Builder bookingStartPrice(final String val) {
            this.bookingStartPrice = val;
            return this;
        }

        public Builder resaOnly(final boolean val) {
            this.resaOnly = val;
            return this;
        }

        public Builder currency(final String val) {
            this.currency = val;
            return this;
        }

        public Builder rating(final float val) {
            this.rating = val;
            return this;
        }

        public Builder distance(final float val) {
            this.distance = val;
            return this;
        }

        public Builder lowPrice(final float val) {
            this.lowPrice = val;
            return this;
        }

        public Builder ratingCount(final int val) {
            this.ratingCount = val;
            return this;
        }

        public Builder amenities(final String [] val) {
            this.amenities = val;
            return this;
        }

        public Builder districts(final String [] val) {
            this.districts = val;
            return this;
        }

        public Builder latitude(final double val) {
            this.latitude = val;
            return this;
        }

        public Builder longitude(final double val) {
            this.longitude = val;
            return this;
        }

        /**
         * Each call makes a new UserSite from the current Builder values; amenities and districts
         * arrays are shared with it, not copied.
         */
        public UserSite build() {
            return new UserSite(this);
        }
    }

    /**
     * Required by Parcelable
     * @return 0, no special contents
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Used to rebuild a UserSite from a parcel
     */
    public static final Creator<UserSite> CREATOR = new Creator<UserSite>() {
        @Override
        public UserSite createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads fields in the order writeToParcel
            // wrote them.
            return new UserSite(in);
        }

        @Override
        public UserSite[] newArray(int size) {
            return new UserSite[size];
        }
    };

    /**
     * Read the UserSite from the parcel
     * @param in the parcel to read from
     */
    public UserSite(final Parcel in) {
        // Field order and types here mirror writeToParcel one for one; adding, removing or
        // reordering a field needs the same change in both places.
        this.id = in.readInt();
        this.name = in.readString();
        this.address = in.readString();
        this.timezone = in.readString();
        this.image = in.readString();
        this.key = in.readString();
        this.banner = in.readString();
        this.brand = in.readString();
        this.phone = in.readString();
        this.bookingEngineUrl = in.readString();
        this.bookingStartPrice = in.readString();
        this.openingDate = in.readString();
        this.regionName = in.readString();
        this.urlWeb = in.readString();
        this.currency = in.readString();
        this.logo = in.readInt();
        this.stars = in.readInt();
        this.ratingCount = in.readInt();
        // resaOnly travels as a byte, 1 for true and 0 for false, so any non-zero byte reads back
        // as true.
        this.resaOnly = in.readByte() != 0;
        this.distance = in.readFloat();
        this.lowPrice = in.readFloat();
        this.rating = in.readFloat();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        // createStringArray returns null when a null array was written, so absent amenities,
        // districts or categories come back null.
        this.amenities = in.createStringArray();
        this.districts = in.createStringArray();
        this.categories = in.createStringArray();
    }

    /**
     * Write the UserSite to the parcel
     * @param dest the parcel to write to
     * @param flags parcelable flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel has no field names or markers; readers rely purely on this sequence.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.timezone);
        dest.writeString(this.image);
        dest.writeString(this.key);
        dest.writeString(this.banner);
        dest.writeString(this.brand);
        dest.writeString(this.phone);
        dest.writeString(this.bookingEngineUrl);
        dest.writeString(this.bookingStartPrice);
        dest.writeString(this.openingDate);
        dest.writeString(this.regionName);
        dest.writeString(this.urlWeb);
        dest.writeString(this.currency);
        dest.writeInt(this.logo);
        dest.writeInt(this.stars);
        dest.writeInt(this.ratingCount);
        // Booleans are written as a byte because this code uses the byte form; the reader turns it
        // back with != 0.
        dest.writeByte((byte) (this.resaOnly ? 1 : 0));
        dest.writeFloat(this.distance);
        dest.writeFloat(this.lowPrice);
        dest.writeFloat(this.rating);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // writeStringArray accepts null, which is how a site without categories or amenities still
        // round-trips.
        dest.writeStringArray(this.amenities);
        dest.writeStringArray(this.districts);
        dest.writeStringArray(this.categories);
    }

    /**
     *
     * @param builder your builder to build the new UserSite
     */
    private UserSite(final Builder builder) {
        // Copies the Builder's values one for one; categories is not among them and stays null.
        this.name = builder.name;
        this.id = builder.id;
        this.address = builder.address;
        this.image = builder.image;
        this.key = builder.key;
        this.timezone = builder.timezone;
        this.banner = builder.banner;
        this.brand = builder.brand;
        this.phone = builder.phone;
        this.bookingEngineUrl = builder.bookingEngineUrl;
        this.bookingStartPrice = builder.bookingStartPrice;
        this.openingDate = builder.openingDate;
        this.regionName = builder.regionName;
        this.urlWeb = builder.urlWeb;
        this.currency = builder.currency;
        this.logo = builder.logo;
        this.stars = builder.stars;
        this.ratingCount = builder.ratingCount;
        this.resaOnly = builder.resaOnly;
        this.distance = builder.distance;
        this.lowPrice = builder.lowPrice;
        this.rating = builder.rating;
        // The array references are taken directly, so the Builder and this site point at the same
        // arrays.
        this.amenities = builder.amenities;
        this.districts = builder.districts;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
    }
}
