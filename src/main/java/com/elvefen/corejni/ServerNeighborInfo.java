/*
 * Immutable record of one neighbor server: id, name, address, port and a load-balancing weight,
 * all fixed in the constructor and read through getters; ServerNeighborPolicies holds an array of
 * these.
 */
package com.elvefen.corejni;

public class ServerNeighborInfo {
    private final long mId;
    private final String mName;
    private final String mAddress;
    private final int mPort;
    private final int mWeight; /* Server weight for load balancing */

    public ServerNeighborInfo(long id, String name, String address, int port, int weight) {
        mId = id;
        mName = name;
        mAddress = address;
        mPort = port;
        mWeight = weight;
    }

    public long getId() { return mId; }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

    public int getWeight() {
        return mWeight;
    }
}
