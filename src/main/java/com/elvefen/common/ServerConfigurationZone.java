/*
 * Groups server addresses under a named zone with a zone number, user ID, random-selection flag
 * and active flag. It also converts lists of zones to and from Gson JSON and Parcels. Each
 * contained address keeps a back reference to its zone, which addAddress sets on insert. Because
 * that reference is not serialized, parseZonesString and the Parcel constructor must walk the
 * servers again through setServersParent. Addresses are unique by address string within a zone.
 * The expanded flag is kept by Gson but not by the Parcel, so an unparcelled zone starts
 * collapsed.
 */
package com.elvefen.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds all necessary parameters for the multizone feature.
 */
public class ServerConfigurationZone extends ServerConfigurationType implements Parcelable {
    private String mName;
    private byte mZoneNumber = 0;
    private long mUserID = 0;
    private boolean mRandomSelection = false;
    private boolean mActive = true;
    private boolean mIsExpanded = false;
    private List<ServerConfigurationAddress> mServers;

    /**
     * Constructor, calls the basic constructor
     *
     * @param name The name of the zone
     */
    public ServerConfigurationZone(String name) {
        // Both public constructors create the list and set type 1, which marks a zone, as opposed
        // to 2 for an address.
        mServers = new ArrayList<>();
        mIsExpanded = false;
        setType(1);
        mName = name;
    }

    /**
     * Constructor for parent zone
     *
     * @param name               Name of zone
     * @param zoneNumber         Number of zone
     * @param userID             User specific ID
     * @param randomSelection    Random selection of servers
     * @param isActive          Activation state
     */
    public ServerConfigurationZone(String name,
                                   byte zoneNumber,
                                   long userID,
                                   boolean randomSelection,
                                   boolean isActive) {
        mServers = new ArrayList<>();
        mIsExpanded = false;
        setType(1);

        mName = name;
        mZoneNumber = zoneNumber;
        mUserID = userID;
        mRandomSelection = randomSelection;
        mActive = isActive;
    }

    /**
     * Access to serialized string
     */

    public static String createZonesString(ArrayList<ServerConfigurationZone> zones) {
        // Each zone's servers are nested as JSON arrays; parent links are left out because that
        // field is transient.
        return new Gson().toJson(zones);
    }

    public static ArrayList<ServerConfigurationZone> parseZonesString(String zones) {
        // Null or empty text gives an empty list without calling Gson.
        if (TextUtils.isEmpty(zones))
            return new ArrayList<>();

        ArrayList<ServerConfigurationZone> zonesList = null;

        try {
            // The TypeToken carries the generic element type, so Gson builds zone objects rather
            // than maps.
            Type serverZonesType = new TypeToken<List<ServerConfigurationZone>>() {
            }.getType();
            zonesList = new Gson().fromJson(zones, serverZonesType);

            // Gson leaves the transient parent link unset, so each address is linked to its zone
            // here.
            for (ServerConfigurationZone zone : zonesList) {
                zone.setServersParent();
            }
        } catch (JsonParseException e) {
            // Malformed JSON yields an empty list, discarding any partial result.
            zonesList = new ArrayList<>();
        }

        return zonesList;
    }

    /**
     * Sets parent zone for all contained hosts
     */
    private void setServersParent() {
        for (final ServerConfigurationAddress host : mServers) {
            host.setParentZone(this);
        }
    }

    /**
     * Adds an address to the list of available addresses for connection
     *
     * @param address The address to add
     */
    public void addAddress(ServerConfigurationAddress address) {
        // add each address only once
        for (ServerConfigurationAddress server : mServers) {
            // Only the address string decides duplicates. A second entry with the same address but
            // another name or port is ignored, and its parent is not set.
            if (server.getAddress().equals(address.getAddress()))
                return;
        }

        mServers.add(address);
        // The link is set only for addresses that are actually stored.
        address.setParentZone(this);
    }

    /**
     * Groups the addresses into the current servers-list
     *
     * @param addresses The addresses to add
     */
    public void addAddresses(final List<ServerConfigurationAddress> addresses) {
        // Each item goes through addAddress, so duplicates within the list or against existing
        // servers are skipped and the first one wins.
        for (ServerConfigurationAddress address : addresses) {
            addAddress(address);
        }
    }

    /**
     * Removes all stored servers
     */
    public void clear() {
        // Removed addresses keep their parent link to this zone.
        mServers.clear();
    }

    /**
     * Parcelable implementation
     */

    private ServerConfigurationZone(Parcel in) {
        // Reads in the order writeToParcel writes: name, zone-number byte, user ID, then random
        // selection and active as ints where 1 is true. The chained constructor also sets type 1
        // and an empty list, which is replaced just below.
        this(in.readString(), in.readByte(),
                in.readLong(), in.readInt() == 1, in.readInt() == 1);

        Parcelable[] parcelables = in.readParcelableArray(ServerConfigurationAddress.class.getClassLoader());
        mServers = new ArrayList<>();
        for (Parcelable parcelable : parcelables) {
            mServers.add((ServerConfigurationAddress) parcelable);
        }

        // Unparcelled addresses have no parent, so the links are restored after the list is
        // rebuilt.
        setServersParent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeByte(mZoneNumber);
        dest.writeLong(mUserID);
        dest.writeInt(mRandomSelection ? 1 : 0);
        dest.writeInt(mActive ? 1 : 0);
        // Server addresses go last, after the scalar fields, matching the read order; the expanded
        // flag is not written.
        dest.writeParcelableArray(mServers.toArray(new ServerConfigurationAddress[0]), flags);
    }

    public static final Parcelable.Creator<ServerConfigurationZone> CREATOR = new Parcelable.Creator<ServerConfigurationZone>() {
        @Override
        public ServerConfigurationZone createFromParcel(Parcel in) {
            return new ServerConfigurationZone(in);
        }

        @Override
        public ServerConfigurationZone[] newArray(int size) {
            return new ServerConfigurationZone[size];
        }
    };

    public List<ServerConfigurationAddress> getActiveServers() {
        // Returns a new list of enabled addresses in stored order; the zone's own active flag is
        // not consulted.
        List<ServerConfigurationAddress> activeServers = new ArrayList<>();
        for (ServerConfigurationAddress server : mServers) {
            if (server.isEnabled())
                activeServers.add(server);
        }
        return activeServers;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public ServerConfigurationAddress getServer(int index) {
        return mServers.get(index);
    }

    public int getServerCount() {
        return mServers.size();
    }

    public long getUserID() {
        return mUserID;
    }

    public void setUserID(long userID) {
        mUserID = userID;
    }

    public byte getZoneNumber() {
        return mZoneNumber;
    }

    public void setZoneNumber(byte zoneNumber) {
        mZoneNumber = zoneNumber;
    }

    public boolean isRandomServerSelection() {
        return mRandomSelection;
    }

    public void setRandomServerSelection(boolean randomServerSelection) {
        mRandomSelection = randomServerSelection;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        this.mActive = active;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setExpanded(boolean expanded) {
        mIsExpanded = expanded;
    }

    /**
     * Returns the removed address, whose parent link still points at this zone.
     */
    public ServerConfigurationAddress remove(int pos) {
        return mServers.remove(pos);
    }
}
