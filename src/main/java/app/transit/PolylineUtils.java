package app.transit;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineUtils
{
    // Each value is stored as 5-bit chunks offset by 63; coordinates are deltas from the previous point
    public static List<LatLng> decodePolyline(String paramString)
    {
        ArrayList<LatLng> paramList = new ArrayList();

        int len = paramString.length();
        int i = 0;
        int j = 0;
        int k = 0;

        while (i < len)
        {
            int m = 0;
            int n = 0;
            while (true)
            {
                int i1 = i + 1;
                // Subtracting '?' (63) gives the chunk. A chunk of 32 or more has the continuation
                // bit set, so another chunk follows. Input that ends inside a value throws
                // StringIndexOutOfBoundsException.
                int chunk = paramString.charAt(i) - '?';
                i = i1;
                m |= (chunk & 0x1F) << n;
                n += 5;
                if (chunk < 32) {
                    // The lowest bit marks a negative delta, which is stored inverted. For
                    // example, chunks 33 then 2 give m = 1 | 2<<5 = 65, which is odd, so j changes
                    // by ~32 = -33; m = 4 gives +2.
                    if ((m & 0x1) != 0)
                        j = j + (~(m >> 1));
                    else
                        j = j + (m >> 1);
                    break;
                }
            }

            // Longitude uses the same scheme, accumulating into k. Each point needs both values.
            m = 0;
            n = 0;
            while (true)
            {
                int i1 = i + 1;
                int chunk = paramString.charAt(i) - '?';
                i = i1;
                m |= (chunk & 0x1F) << n;
                n += 5;
                if (chunk < 32) {
                    if ((m & 0x1) != 0)
                    {
                        k = k + (~(m >> 1));
                        break;
                    }
                    k = k + (m >> 1);
                    break;

                }
            }

            // j and k are running totals in units of 1e-5 degrees; for example, 3850000 is 38.5.
            double d1 = j;
            Double.isNaN(d1);
            double d2 = k;
            Double.isNaN(d2);

            paramList.add(new LatLng(d1 / 100000.0D, d2 / 100000.0D));
        }

            return paramList;


    }

    public static void drawPolyline(com.google.android.gms.maps.GoogleMap paramMap,
                                    Context paramContext, String paramString, int paramInt, List<com.google.android.gms.maps.model.Polyline> paramList) {
        List<LatLng> paramList1 = decodePolyline(paramString);
        drawPolyline(paramMap, paramContext, paramList1, paramInt, paramList);
    }

    public static void drawPolyline(com.google.android.gms.maps.GoogleMap paramMap,
                                    Context paramContext, List<LatLng> paramList, int paramInt, List<com.google.android.gms.maps.model.Polyline> paramList1)
    {
        int i = androidx.core.content.ContextCompat.getColor(paramContext, paramInt);
        drawPolyline(paramMap, paramList, i, paramList1);
    }

    /**
     * Draws one segment per consecutive pair, so n points give n-1 objects, each appended to
     * paramList. Fewer than two points draw nothing.
     */
    public static void drawPolyline(com.google.android.gms.maps.GoogleMap paramMap,
                                    List<LatLng> list, int paramInt, List<com.google.android.gms.maps.model.Polyline> paramList) {
        int i = 0;
        while (i < list.size() - 1) {
            LatLng localLatLng1 = list.get(i);
            LatLng localLatLng2 = list.get(i + 1);

            com.google.android.gms.maps.model.PolylineOptions localPolylineOptions = new com.google.android.gms.maps.model.PolylineOptions()
                    .add(new LatLng(localLatLng1.latitude, localLatLng1.longitude),
                            new LatLng(localLatLng2.latitude, localLatLng2.longitude))
                    .width(9.0F).geodesic(true).color(paramInt);

            com.google.android.gms.maps.model.Polyline line = paramMap.addPolyline(localPolylineOptions);
            paramList.add(line);
            i++;
        }
    }
}
