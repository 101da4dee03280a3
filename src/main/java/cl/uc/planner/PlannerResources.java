/*
 * Re-exports the planner's R ids for the address suggestion list and the location and connection
 * dialogs under nested holders for strings, ids and layouts.
 */
package cl.uc.planner;

import cl.uc.buzz.R;

/**
 * The planner's resources that the address suggestions and the shared dialogs read.
 */
public final class PlannerResources {

    /**
     * Holds constants only; no instances.
     */
    private PlannerResources() {
    }

    /**
     * Titles, messages and button labels for the location services and no connection dialogs.
     */
    public static final class string {
        public static final int location_services = R.string.location_services;
        public static final int location_services_off = R.string.location_services_off;
        public static final int ok = R.string.ok;
        public static final int cancel = R.string.cancel;
        public static final int close = R.string.close;
        public static final int no_connection = R.string.no_connection;
        public static final int no_connection_message = R.string.no_connection_message;
        public static final int no_connection_message_close = R.string.no_connection_message_close;
    }

    public static final class id {
        public static final int autocompleteText = R.id.autocompleteText;
    }

    /**
     * One layout is a suggestion row, the other the row that shows the Google logo.
     */
    public static final class layout {
        public static final int autocomplete_list_item = R.layout.autocomplete_list_item;
        public static final int autocomplete_google_logo = R.layout.autocomplete_google_logo;
    }
}
