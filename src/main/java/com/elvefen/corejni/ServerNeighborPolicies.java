/*
 * Wraps an array of ServerNeighborInfo with a flag, false until setRandomServerOrder is called,
 * saying the order should be randomized; getNewServerList returns the stored array itself, not a
 * copy.
 */
package com.elvefen.corejni;

public class ServerNeighborPolicies {
    private final ServerNeighborInfo[] mServers;
    private boolean mServerOrderRandom; /* If true, the order of the servers should be randomized */

    public ServerNeighborPolicies(ServerNeighborInfo[] servers) {
        mServers = servers;
        mServerOrderRandom = false;
    }

    public boolean isServerOrderRandom() {
        return mServerOrderRandom;
    }

    public ServerNeighborInfo[] getNewServerList() {
        return mServers;
    }

    public void setRandomServerOrder(boolean random_server_order) {
        this.mServerOrderRandom = random_server_order;
    }
}
