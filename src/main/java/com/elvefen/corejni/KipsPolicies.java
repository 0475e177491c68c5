/*
 * Pairs a policy byte array, fixed at construction, with a long array of addresses that stays null
 * until setPatAddresses is called; both are stored and returned as given.
 */
package com.elvefen.corejni;

public class KipsPolicies {
    private final byte[] mSimplePoliciesArray;
    private long[] mPatAddresses;

    public KipsPolicies(byte[] simplePoliciesArray) {
        mSimplePoliciesArray = simplePoliciesArray;
    }

    public byte[] getSimplePoliciesArray() {
        return mSimplePoliciesArray;
    }

    public void setPatAddresses(long[] pat_address) {
        mPatAddresses = pat_address;
    }

    public long[] getPatAddresses() {
        return mPatAddresses;
    }


}
