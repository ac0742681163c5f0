// Stand-in for the Matomo Android SDK tracker (org.matomo.sdk:tracker), which the package registry
// does not serve. Written from this app's calls: it only keeps the values set on it and sends nothing.
package org.matomo.sdk;

public class Tracker {

    private long dispatchInterval;
    private long offlineCacheAge;
    private String userId;

    public Tracker() {
    }

    public void setDispatchInterval(long dispatchInterval) {
        this.dispatchInterval = dispatchInterval;
    }

    public void setOfflineCacheAge(long offlineCacheAge) {
        this.offlineCacheAge = offlineCacheAge;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
