package com.elvefen.corejni;

public class ClientPolicies {
	// Client policy data
	private final String[] mClientDns = new String[2]; // Primary/secondary DNS values
	private String mVip = null;
	// Client DNS policy
	private boolean mDnsIsSet = false; // If true, the DNS values are set by the policy
	// Client PIN policy
	private boolean mIsChangePinForced = false; // If true, user should be forced to change PIN
	// Client password rules
	private boolean mIsPassComplex = false; // If true, client-side password complexity check is required
	private int mPassMinLength = 0; // If set to non-zero, minimal password length is defined by this field
	
	/**
	 * Both DNS slots start as empty strings, so getClientDns never returns null entries before
	 * setClientDns runs.
	 */
	ClientPolicies() {
		mClientDns[0] = "";
		mClientDns[1] = "";
	}

	// Setters have package access
	void setClientDns(boolean is_set, String primary, String secondary) {
		// All three values are stored as given; primary and secondary are kept even when is_set is
		// false.
		mDnsIsSet = is_set;
		mClientDns[0] = primary;
		mClientDns[1] = secondary;
	}

	void setPasswordRules(boolean isChangePinForced, boolean isPassComplex, int passMinLength) {
		mIsChangePinForced = isChangePinForced;
		mIsPassComplex = isPassComplex;
		mPassMinLength = passMinLength;
	}

	void setVip(String vip) { this.mVip = vip; }

	/**
	 * Returns the internal array itself, so writing to it changes this object's DNS values.
	 */
	public String[] getClientDns() { return mClientDns; }
	public String getVip() { return (mVip); }
	public boolean isDnsSet() { return mDnsIsSet; }
}
