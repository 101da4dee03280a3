package app.transit;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineUtils
{
    // Each value is stored as 5-bit chunks offset by 63; coordinates are deltas from the previous point
    public static List<LatLng> decodePolyline(String encoded)
    {
        ArrayList<LatLng> points = new ArrayList();

        int length = encoded.length();
        int index = 0;
        int latitude = 0;
        int longitude = 0;

        while (index < length)
        {
            int value = 0;
            int shift = 0;
            while (true)
            {
                // Subtracting '?' (63) gives the chunk. A chunk of 32 or more has the continuation
                // bit set, so another chunk follows. Input that ends inside a value throws
                // StringIndexOutOfBoundsException.
                int chunk = encoded.charAt(index++) - '?';
                value |= (chunk & 0x1F) << shift;
                shift += 5;
                if (chunk < 32) {
                    // The lowest bit marks a negative delta, which is stored inverted. For
                    // example, chunks 33 then 2 give value = 1 | 2<<5 = 65, which is odd, so
                    // latitude changes by ~32 = -33; value = 4 gives +2.
                    if ((value & 0x1) != 0)
                        latitude = latitude + (~(value >> 1));
                    else
                        latitude = latitude + (value >> 1);
                    break;
                }
            }

            // Longitude uses the same scheme. Each point needs both values.
            value = 0;
            shift = 0;
            while (true)
            {
                int chunk = encoded.charAt(index++) - '?';
                value |= (chunk & 0x1F) << shift;
                shift += 5;
                if (chunk < 32) {
                    if ((value & 0x1) != 0)
                    {
                        longitude = longitude + (~(value >> 1));
                        break;
                    }
                    longitude = longitude + (value >> 1);
                    break;

                }
            }

            // latitude and longitude are running totals in units of 1e-5 degrees; for example,
            // 3850000 is 38.5.
            points.add(new LatLng(latitude / 100000.0D, longitude / 100000.0D));
        }

            return points;


    }

    public static void drawPolyline(com.google.android.gms.maps.GoogleMap map,
                                    Context context, String encoded, int colorRes, List<com.google.android.gms.maps.model.Polyline> polylines) {
        List<LatLng> points = decodePolyline(encoded);
        drawPolyline(map, context, points, colorRes, polylines);
    }

    public static void drawPolyline(com.google.android.gms.maps.GoogleMap map,
                                    Context context, List<LatLng> points, int colorRes, List<com.google.android.gms.maps.model.Polyline> polylines)
    {
        int color = androidx.core.content.ContextCompat.getColor(context, colorRes);
        drawPolyline(map, points, color, polylines);
    }

    /**
     * Draws one segment per consecutive pair, so n points give n-1 objects, each appended to
     * polylines. Fewer than two points draw nothing.
     */
    public static void drawPolyline(com.google.android.gms.maps.GoogleMap map,
                                    List<LatLng> points, int color, List<com.google.android.gms.maps.model.Polyline> polylines) {
        int i = 0;
        while (i < points.size() - 1) {
            LatLng start = points.get(i);
            LatLng end = points.get(i + 1);

            com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions()
                    .add(new LatLng(start.latitude, start.longitude),
                            new LatLng(end.latitude, end.longitude))
                    .width(9.0F).geodesic(true).color(color);

            com.google.android.gms.maps.model.Polyline line = map.addPolyline(options);
            polylines.add(line);
            i++;
        }
    }
}
