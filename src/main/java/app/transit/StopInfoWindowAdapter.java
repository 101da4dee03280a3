/*
 * Builds the marker info window by refilling one inflated view on each call. The marker kind
 * reported by StopMarkerManager picks the icon and decides whether the last-updated line shows.
 * For vehicle markers the snippet is rewritten to an arrival line plus a load label, the icon
 * follows the line's value, and the minutes since the vehicle's last update are shown. Every
 * marker ends with title, snippet and a distance from the user's location (from the selected
 * marker for vehicles), in metres or rounded kilometres.
 */
package app.transit;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import model.BikeRental;
import model.BikeShop;
import model.BikeStop;
import model.BusArrival;
import cl.uc.common.AppResources;
import cl.uc.buzz.map.StopMarkerManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class StopInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {
    /**
     * Inflated once and reused for every marker, so each call sets the visibility of its parts
     * explicitly.
     */
    private final View infoView;
    private Context context;
    private StopMarkerManager transitData;

    public StopInfoWindowAdapter(Context context, StopMarkerManager stopMarkerManager) {
        this.context = context;
        // Requires the context to be an AppCompatActivity; otherwise the cast throws.
        this.infoView = ((AppCompatActivity) this.context).getLayoutInflater().inflate(AppResources.Layouts.custom_stop_info_window, null);
        this.transitData = stopMarkerManager;
    }

    @Override
    public final View getInfoWindow(Marker marker) {
        // The arrow is hidden first and shown again below only for text matching the pattern and
        // for vehicle markers.
        this.infoView.findViewById(AppResources.Ids.press_arrow).setVisibility(View.GONE);
        // This label and the user's location as origin apply to every kind except vehicles, which
        // replace both below.
        String distanceToStopString = this.context.getResources().getString(AppResources.Strings.distance_to_marker);
        LatLng closestStopLocation = this.transitData.getUserLocation();
        // The whole title must match: "P", one or more capitals, then digits; e.g. "PA12" matches,
        // "PA" and "pA12" do not.
        if (marker.getTitle().matches("P[A-Z]+[0-9]+")) {
            this.infoView.findViewById(AppResources.Ids.press_arrow).setVisibility(View.VISIBLE);
        }

        if (this.transitData.isStopMarker(marker)) {
            ((ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon)).setImageResource(AppResources.Pins.icon_paradero);
            this.infoView.findViewById(AppResources.Ids.marker_last_updated).setVisibility(View.GONE);
            // Putting a line break after each " / " changes the marker itself; once converted, " /
            // " no longer occurs, so reopening leaves the snippet unchanged.
            marker.setSnippet(marker.getSnippet().replace(" / ", " /\n"));
        } else if (this.transitData.isVehicleMarker(marker)) {
            TextView updatedTextView = (TextView) this.infoView.findViewById(AppResources.Ids.marker_last_updated);
            this.infoView.findViewById(AppResources.Ids.press_arrow).setVisibility(View.VISIBLE);
            ImageView infoIcon;
            int iconResourceId;
            distanceToStopString = this.context.getResources().getString(AppResources.Strings.distance_to_stop);
            closestStopLocation = this.transitData.getSelectedMarker().getPosition();
            // These defaults remain if parsing fails, and hasBusLoad then becomes false so no load
            // label is added.
            double busLoadPercentage=0.0;
            boolean hasBusLoad = true;
            String timeToArrivalText = "";
            try {
                timeToArrivalText = marker.getSnippet();
                // The load is taken between the first ':' and the first '%', and the arrival text
                // is everything before the first newline. E.g. "5 min\nLoad: 40%" gives 40 and "5
                // min". A missing '%' or newline makes substring throw, and non-numeric text makes
                // parseDouble throw; both are caught.
                String loadPercentageString = timeToArrivalText.substring(timeToArrivalText.indexOf(":") + 1,
                        timeToArrivalText.indexOf("%")).trim();
                timeToArrivalText = timeToArrivalText.substring(0, timeToArrivalText.indexOf("\n"));
                busLoadPercentage = Double.parseDouble(loadPercentageString);
            }catch(RuntimeException exception){
                exception.printStackTrace();
                hasBusLoad = false;
            }
            // Each constant picks the bus icon whose resource name carries the same hex digits,
            // and any other value gets bus_gris.
            switch (this.transitData.getLineIndex(marker.getTitle())) {
                case 0xF58220:
                    infoIcon = (ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon);
                    iconResourceId = AppResources.Pins.icon_bus_f58220;
                    break;
                case 0xED1C24:
                    infoIcon = (ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon);
                    iconResourceId = AppResources.Pins.icon_bus_ed1c24;
                    break;
                case 0x00B33C:
                    infoIcon = (ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon);
                    iconResourceId = AppResources.Pins.icon_bus_00b33c;
                    break;
                case 0xFFD400:
                    infoIcon = (ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon);
                    iconResourceId = AppResources.Pins.icon_bus_ffd400;
                    break;
                case 0x0067AC:
                    infoIcon = (ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon);
                    iconResourceId = AppResources.Pins.icon_bus_0067ac;
                    break;
                case 0x00D5FF:
                    infoIcon = (ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon);
                    iconResourceId = AppResources.Pins.icon_bus_00d5ff;
                    break;
                case 0x00D9A3:
                    infoIcon = (ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon);
                    iconResourceId = AppResources.Pins.icon_bus_00d9a3;
                    break;
                default:
                    infoIcon = (ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon);
                    iconResourceId = AppResources.Pins.bus_gris;
                    break;
            }
            infoIcon.setImageResource(iconResourceId);
            // Load bands: negative adds no label, (25, 75] half_full, (75, 100] full, and anything
            // else is empty. E.g. 40 gives half_full, 80 gives full, 25 or 120 give empty.
            if(hasBusLoad) {
                if (busLoadPercentage < 0) {
                    if (timeToArrivalText.contains("\n")) {
                        timeToArrivalText = timeToArrivalText.substring(0, timeToArrivalText.indexOf("\n"));
                    }
                } else if (busLoadPercentage <= 75 && busLoadPercentage > 25) {
                    timeToArrivalText = timeToArrivalText + "\n" + this.context.getResources().getString(AppResources.Strings.load) + " " + this.context.getResources().getString(AppResources.Strings.half_full);
                } else if (busLoadPercentage <= 100 && busLoadPercentage > 75) {
                    timeToArrivalText = timeToArrivalText + "\n" + this.context.getResources().getString(AppResources.Strings.load) + " " + this.context.getResources().getString(AppResources.Strings.full);
                } else {
                    timeToArrivalText = timeToArrivalText + "\n" + this.context.getResources().getString(AppResources.Strings.load) + " " + this.context.getResources().getString(AppResources.Strings.empty);
                }
            }
            // Writes the rebuilt text back to the marker so the snippet view below shows it.
            marker.setSnippet(timeToArrivalText);

            String prefixString = this.context.getResources().getString(AppResources.Strings.last_updated) + " ";
            // Starts at the current time, so if parsing fails the elapsed time shown is about zero
            // minutes.
            Calendar updatedDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Expects an ISO-8601 UTC timestamp with milliseconds and a literal trailing 'Z',
            // parsed in UTC.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'", Locale.US);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Vehicle markers must have an entry in this map; a null entry throws at
            // bus.updatedAt.
            BusArrival bus = this.transitData.getVehicleMap().get(marker);

            try {
                updatedDate.setTime(inputFormat.parse(bus.updatedAt));
            } catch (ParseException exception) {
                exception.printStackTrace();
            }

            updatedTextView.setVisibility(View.VISIBLE);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // toMinutes truncates, e.g. 150000 ms shows as 2 minutes.
            long differenceMillis = now.getTimeInMillis() - updatedDate.getTimeInMillis();
            updatedTextView.setText(prefixString + TimeUnit.MILLISECONDS.toMinutes(differenceMillis) + " " + this.context.getResources().getString(AppResources.Strings.minutes));

        } else if (this.transitData.isBipMarker(marker)) {
            ((ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon))
                    .setImageResource(AppResources.Pins.icon_bip);

            infoView.findViewById(AppResources.Ids.marker_last_updated).setVisibility(View.GONE);
        } else if (this.transitData.isMetroMarker(marker)) {
            ((ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon))
                    .setImageResource(AppResources.Pins.icon_metro);

            infoView.findViewById(AppResources.Ids.marker_last_updated).setVisibility(View.GONE);
        } else {
            this.infoView.findViewById(AppResources.Ids.marker_last_updated).setVisibility(View.GONE);
            // When none of these types match, no icon is set, and the reused view keeps its
            // current image.
            if (this.transitData.isMarkerOfType(BikeShop.class, marker)) {
                ((ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon))
                        .setImageResource(AppResources.Pins.icon_taller);
            } else if (this.transitData.isMarkerOfType(BikeStop.class, marker)) {
                ((ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon))
                        .setImageResource(AppResources.Pins.icon_estacionamiento);
            } else if (this.transitData.isMarkerOfType(BikeRental.class, marker)) {
                ((ImageView) this.infoView.findViewById(AppResources.Ids.info_window_icon))
                        .setImageResource(AppResources.Pins.icon_arriendo);
            }
        }

        TextView titleTextView = (TextView) this.infoView.findViewById(AppResources.Ids.marker_title);
        TextView snippetTextView = (TextView) this.infoView.findViewById(AppResources.Ids.maker_snippet);
        titleTextView.setText(marker.getTitle());
        snippetTextView.setText(marker.getSnippet());
        TextView haversineView = (TextView) this.infoView.findViewById(AppResources.Ids.marker_haversine_distance);

        haversineView.setVisibility(View.VISIBLE);

        // The distance is rounded to whole metres before the unit is chosen.
        long haversineMeters = Math.round(GeoDistance.distanceMeters(closestStopLocation, marker.getPosition()));

        // Only distances above 1000 m switch to kilometres, rounded half up: 1499 shows 1 and 1500
        // shows 2, while exactly 1000 shows as metres.
        if (haversineMeters > 1000L) {
            long kilometers = Math.round(haversineMeters / 1000.0);
            haversineView.setText(distanceToStopString + " " + kilometers + " " + this.context.getResources().getString(AppResources.Strings.kilometers));
        } else {
            haversineView.setText(distanceToStopString + " " + haversineMeters + " " + this.context.getResources().getString(AppResources.Strings.meters));
        }

        // A non-null view from getInfoWindow replaces the whole default info window, frame
        // included.
        return infoView;
    }
}
