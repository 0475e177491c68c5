/*
 * Holds the row kind shared by zones and server addresses, which code reading the servers list
 * checks through getType to tell them apart; the field reads 0 until setType is called.
 */
package com.elvefen.common;

/**
 * Common base of the rows of the servers list: 1 for a zone (ServerConfigurationZone), 2 for a
 * server address (ServerConfigurationAddress).
 */
public class ServerConfigurationType {
    /**
     * Not transient: the zones are stored as JSON, and Gson creates them without running a
     * constructor, so the type has to come back from the JSON.
     */
    private int mType = 0;

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
