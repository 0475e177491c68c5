/*
 * Holds the update state reported to the client: whether an update exists, whether to notify the
 * user, and a URL that starts empty rather than null, each with a plain getter and setter.
 */
package com.elvefen.corejni;

public class ClientUpdateInfo {
	private boolean mUpdateAvailable = false;
	private boolean mNotifyUpdate = false;
	private String url = "";
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public boolean isUpdateAvailable() {
		return mUpdateAvailable;
	}
	public void setUpdateAvailable(boolean updateAvailable) { this.mUpdateAvailable = updateAvailable; }

	public boolean shouldNotifyUpdate() {
		return mNotifyUpdate;
	}
	public void setNotifyUpdate(boolean notifyUpdate) {
			this.mNotifyUpdate = notifyUpdate;
	}
}
