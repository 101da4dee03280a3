/*
 * Gathers the map's resource ids from the R class of its own package into nested holders, one per
 * resource kind, so marker and info window code can name a pin, view, text, colour or layout by a
 * field. Each field holds an R id, so pointing a field at another resource changes what every
 * reader of that field shows.
 */
package cl.uc.common;

/**
 * The map's resources: bus pins by line colour, info window views, and their texts.
 * Every load level of a line shares that line's pin.
 */
public final class AppResources {

    /**
     * Only the nested holders carry data; the outer class cannot be instantiated from outside.
     */
    private AppResources() {
    }

    /**
     * Bus pins come in groups of four per colour suffix: a plain name and low, med and full
     * variants.
     */
    public static final class Drawables {
        public static final int pin_bus_00b33c = R.drawable.pin_bus_00b33c;
        /**
         * Because the variants point at the plain drawable, choosing a pin by load level shows no
         * difference, and giving one level its own picture means changing only that field.
         */
        public static final int pin_bus_00b33c_low = R.drawable.pin_bus_00b33c;
        public static final int pin_bus_00b33c_med = R.drawable.pin_bus_00b33c;
        public static final int pin_bus_00b33c_full = R.drawable.pin_bus_00b33c;
        public static final int pin_bus_00d5ff = R.drawable.pin_bus_00d5ff;
        public static final int pin_bus_00d5ff_low = R.drawable.pin_bus_00d5ff;
        public static final int pin_bus_00d5ff_med = R.drawable.pin_bus_00d5ff;
        public static final int pin_bus_00d5ff_full = R.drawable.pin_bus_00d5ff;
        public static final int pin_bus_00d9a3 = R.drawable.pin_bus_00d9a3;
        public static final int pin_bus_00d9a3_low = R.drawable.pin_bus_00d9a3;
        public static final int pin_bus_00d9a3_med = R.drawable.pin_bus_00d9a3;
        public static final int pin_bus_00d9a3_full = R.drawable.pin_bus_00d9a3;
        public static final int pin_bus_0067ac = R.drawable.pin_bus_0067ac;
        public static final int pin_bus_0067ac_low = R.drawable.pin_bus_0067ac;
        public static final int pin_bus_0067ac_med = R.drawable.pin_bus_0067ac;
        public static final int pin_bus_0067ac_full = R.drawable.pin_bus_0067ac;
        public static final int pin_bus_ed1c24 = R.drawable.pin_bus_ed1c24;
        public static final int pin_bus_ed1c24_low = R.drawable.pin_bus_ed1c24;
        public static final int pin_bus_ed1c24_med = R.drawable.pin_bus_ed1c24;
        public static final int pin_bus_ed1c24_full = R.drawable.pin_bus_ed1c24;
        /**
         * Name these fields as they stand: this plain field carries a trailing underscore that its
         * three variants and the other groups lack.
         */
        public static final int pin_bus_f58220_ = R.drawable.pin_bus_f58220;
        public static final int pin_bus_f58220_low = R.drawable.pin_bus_f58220;
        public static final int pin_bus_f58220_med = R.drawable.pin_bus_f58220;
        public static final int pin_bus_f58220_full = R.drawable.pin_bus_f58220;
        public static final int pin_bus_ffd400 = R.drawable.pin_bus_ffd400;
        public static final int pin_bus_ffd400_low = R.drawable.pin_bus_ffd400;
        public static final int pin_bus_ffd400_med = R.drawable.pin_bus_ffd400;
        public static final int pin_bus_ffd400_full = R.drawable.pin_bus_ffd400;
        /**
         * The gris group has no colour suffix but follows the same four-field pattern.
         */
        public static final int pin_bus_gris = R.drawable.pin_bus_gris;
        public static final int pin_bus_gris_low = R.drawable.pin_bus_gris;
        public static final int pin_bus_gris_med = R.drawable.pin_bus_gris;
        public static final int pin_bus_gris_full = R.drawable.pin_bus_gris;
    }

    /**
     * Icons for markers and info windows; the bus icon fields keep the hex suffixes of the pins
     * above, while the drawables they point at are named by colour word.
     */
    public static final class Pins {
        /**
         * This icon field points at a pin drawable, not at an icon one.
         */
        public static final int icon_paradero = R.drawable.pin_paradero;
        public static final int icon_bus_f58220 = R.drawable.icon_bus_orange;
        public static final int icon_bus_ed1c24 = R.drawable.icon_bus_red;
        public static final int icon_bus_00b33c = R.drawable.icon_bus_green;
        public static final int icon_bus_ffd400 = R.drawable.icon_bus_yellow;
        public static final int icon_bus_0067ac = R.drawable.icon_bus_navy;
        public static final int icon_bus_00d5ff = R.drawable.icon_bus_blue;
        public static final int icon_bus_00d9a3 = R.drawable.icon_bus_aquamarine;
        /**
         * The gris bus icon drops the icon_ prefix that the other bus fields share.
         */
        public static final int bus_gris = R.drawable.icon_bus_gris;
        public static final int icon_bip = R.drawable.icon_bip;
        public static final int icon_metro = R.drawable.icon_metro;
        public static final int icon_taller = R.drawable.icon_taller;
        public static final int icon_estacionamiento = R.drawable.icon_estacionamiento;
        public static final int icon_arriendo = R.drawable.icon_arriendo;
    }

    /**
     * View ids the info window code looks up; maker_snippet is spelled like the id it copies.
     */
    public static final class Ids {
        public static final int press_arrow = R.id.press_arrow;
        public static final int info_window_icon = R.id.info_window_icon;
        public static final int marker_last_updated = R.id.marker_last_updated;
        public static final int marker_title = R.id.marker_title;
        public static final int maker_snippet = R.id.maker_snippet;
        public static final int marker_haversine_distance = R.id.marker_haversine_distance;
    }

    /**
     * Texts for the info window: distances, load levels, update time and the messages shown when
     * tracked lines have no buses.
     */
    public static final class Strings {
        public static final int distance_to_marker = R.string.distance_to_marker;
        public static final int distance_to_stop = R.string.distance_to_stop;
        /**
         * load labels the value, and empty, half_full and full name its three levels.
         */
        public static final int load = R.string.load;
        public static final int empty = R.string.empty;
        public static final int half_full = R.string.half_full;
        public static final int full = R.string.full;
        public static final int last_updated = R.string.last_updated;
        public static final int minutes = R.string.minutes;
        public static final int kilometers = R.string.kilometers;
        public static final int meters = R.string.meters;
        /**
         * One message serves a single tracked line and the next serves several.
         */
        public static final int no_buses_one_line_message = R.string.no_buses_one_line_message;
        public static final int no_buses_multi_line_message = R.string.no_buses_multi_line_message;
    }

    public static final class Colors {
        public static final int white = R.color.white;
    }

    public static final class Layouts {
        public static final int custom_stop_info_window = R.layout.custom_stop_info_window;
    }
}
