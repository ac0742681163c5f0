package org.matomo.sdk;

public final class R {

    public static final class id {
        public static final int view_tree_lifecycle_owner = 2131231523;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820584;
        public static final int clear_log = 2131820628;
        public static final int live = 2131820747;
        public static final int log_send_no_app = 2131820748;
        public static final int placeholder = 2131820857;
        public static final int share = 2131820890;

        private string() {
        }
    }

    public static final class xml {
        public static final int provider_paths = 2132017155;

        private xml() {
        }
    }

    private R() {
    }
}
