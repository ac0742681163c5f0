// Stand-in for the Matomo Android SDK's TrackHelper (org.matomo.sdk:tracker), which the package registry
// does not serve. Written from this app's one call chain track().screen(path).title(title).with(tracker);
// it sends nothing.
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public static class Screen {
        private final String path;
        private String title;

        Screen(String path) {
            this.path = path;
        }

        public Screen title(String title) {
            this.title = title;
            return this;
        }

        // No analytics server here: the screen view is not sent anywhere.
        public void with(Tracker tracker) {
        }
    }
}
