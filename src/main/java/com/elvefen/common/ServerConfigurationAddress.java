/*
 * Describes one server entry: a name, address string, numeric ID, client port, enabled flag and
 * weight, plus a link back to the zone that holds it. It is stored both as Gson JSON inside a zone
 * and as a Parcel. The parent link is transient, so Gson leaves it out and neither form carries
 * it. ServerConfigurationZone sets the link again after parsing or unparcelling.
 */
package com.elvefen.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class with the server configuration data and a weight rating.
 */
public class ServerConfigurationAddress extends ServerConfigurationType implements Parcelable {
    public static final int DEFAULT_ID = 1;
    public static final int DEFAULT_PORT = 0;
    public static final int MAX_ALLOWED_ID = 9999;
    public static final int MAX_ALLOWED_PORT = 65535;
    public static final int MIN_ALLOWED_ID = 1;
    public static final int MIN_ALLOWED_PORT = 300;
    private String mName;
    private String mAddr;
    private long mID = DEFAULT_ID;
    private int mClientPort;
    private boolean mEnabled;
    private int mWeight = 0;
    /**
     * Being transient also keeps Gson from following address to zone to address in a cycle when a
     * zone is serialized.
     */
    private transient ServerConfigurationZone mParentZone = null; // parent zone

    /**
     * Constructor for default port and ID
     *
     * @param name Name
     * @param addr Address
     */
    public ServerConfigurationAddress(String name, String addr) {
        // Defaults: ID 1, port 0, disabled, weight 0.
        this(name, addr, DEFAULT_ID, DEFAULT_PORT, false, 0);
    }

    /**
     * Constructor for default port
     *
     * @param name    Name
     * @param addr    Address
     * @param id      ID
     * @param enabled Is enabled?
     */
    public ServerConfigurationAddress(String name, String addr, long id, boolean enabled) {
        this(name, addr, id, DEFAULT_PORT, enabled, 0);
    }

    /**
     * Every other constructor chains here, so each address gets type 2, while
     * ServerConfigurationZone's constructors set 1 for zones.
     */
    public ServerConfigurationAddress(String name, String addr, long id, int port, boolean enabled, int weight) {
        // set type of this element zone or address
        setType(2);

        mName = name;
        mAddr = addr;
        mID = id;
        mClientPort = port;
        mEnabled = enabled;
        mWeight = weight;
    }

    /**
     * Parcelable implementation
     **/

    private ServerConfigurationAddress(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in writeToParcel order:
        // name, address, ID, port, enabled byte, weight. The parent zone is not in the Parcel.
        this(in.readString(), in.readString(), in.readLong(), in.readInt(), in.readByte() == 1, in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mAddr);
        dest.writeLong(mID);
        dest.writeInt(mClientPort);
        dest.writeByte((byte) (mEnabled ? 1 : 0));
        dest.writeInt(mWeight);
    }

    public static final Parcelable.Creator<ServerConfigurationAddress> CREATOR = new Parcelable.Creator<ServerConfigurationAddress>() {
        @Override
        public ServerConfigurationAddress createFromParcel(Parcel in) {
            return new ServerConfigurationAddress(in);
        }

        @Override
        public ServerConfigurationAddress[] newArray(int size) {
            return new ServerConfigurationAddress[size];
        }
    };

    public String getAddress() {
        return mAddr;
    }

    public void setAddress(String addr) {
        mAddr = addr;
    }

    public int getClientPort() {
        return mClientPort;
    }

    public void setClientPort(int port) {
        mClientPort = port;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public long getID() {
        return mID;
    }

    public void setID(long id) {
        mID = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }

    /**
     * ServerConfigurationZone sets this when an address is added, parsed or unparcelled; it is
     * null until then.
     */
    public void setParentZone(ServerConfigurationZone parentZone) {
        mParentZone = parentZone;
    }

    public ServerConfigurationZone getParentZone() {
        return mParentZone;
    }
}
