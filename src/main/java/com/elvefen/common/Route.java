/*
 * Holds one route as an address string, a prefix length and an enabled flag, and moves it across
 * Android Parcels. A route's identity is its address plus prefix only. RoutesContainer relies on
 * this through List.contains to reject duplicates. The enabled flag is mutable and does not affect
 * equality.
 */
package com.elvefen.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A route given by an address and a network prefix length.
 */
public class Route implements Parcelable {

    private String address;
    private int prefixLength;
    private boolean enable;

    public Route(final String address, final int prefixLength, final boolean enable) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.enable = enable;
    }

    public Route(final String address, final int prefixLength) {
        this(address, prefixLength, true);
    }

    /**
     * Reads fields in the same order writeToParcel writes them: a string, an int, then one byte
     * where 1 means enabled.
     */
    private Route(final Parcel parcel) {
        address = parcel.readString();
        prefixLength = parcel.readInt();
        enable = parcel.readByte() == 1;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof Route) {
            Route o = (Route) obj;
            // Enable is left out, so an enabled and a disabled route to the same network compare
            // equal.
            return address.equals(o.address) && prefixLength == o.prefixLength;
        }

        return false;
    }

    /**
     * @return IP address without mask
     */
    public String getAddress() {
        return address;
    }

    public String getMask() {
        // The mask is derived from the prefix on each call; for example, 24 gives 255.255.255.0.
        return DataHelper.prefixToMask(prefixLength);
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Parcelable implementation
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(prefixLength);
        dest.writeByte((byte) (enable ? 1 : 0));
    }

    /**
     * Parcelable requires this Creator; it builds each route through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Route> CREATOR
            = new Parcelable.Creator<Route>() {
        public Route createFromParcel(final Parcel in) {
            return new Route(in);
        }

        public Route[] newArray(final int size) {
            return new Route[size];
        }
    };
}
