/*
 * Re-exports the ids of the app's generated R class under short nested holders for ids, strings
 * and layouts, so the feedback code reads them from one place.
 */
package cl.uc.app;

import cl.uc.buzz.R;

/**
 * The app's resources that the feedback screens read.
 */
public final class AppResources {

    /**
     * No instances; only the constants are used.
     */
    private AppResources() {
    }

    public static final class id {
        public static final int ev_category_name = R.id.ev_category_name;
        public static final int ev_category_rate = R.id.ev_category_rate;
    }

    public static final class string {
        public static final int sending = R.string.sending;
        public static final int send_right = R.string.send_right;
        public static final int send_wrong = R.string.send_wrong;
    }

    public static final class layout {
        public static final int evaluation_list_row = R.layout.evaluation_list_row;
    }
}
