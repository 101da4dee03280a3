package cl.uc.buzz.dialog;

import android.os.Bundle;
import android.util.Log;

import cl.uc.buzz.R;
import cl.uc.buzz.map.MapLayerManager;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.k;
import com.google.android.gms.common.api.l;
import com.google.android.gms.location.places.e;
import com.google.android.gms.location.places.h;

/**
 * Once connected, looks up a place by its id and shows it on the map.
 */
public final class PlaceResolver implements f.b_2 {
   /**
    * The client has to be connected before a(Bundle) runs the lookup.
    */
   final MainMapFragment fragment;
   final f client;
   final String placeId;

   public PlaceResolver(MainMapFragment fragment, f client, String placeId) {
      this.fragment = fragment;
      this.client = client;
      this.placeId = placeId;
   }

   /**
    * Suspension is ignored. No lookup is retried.
    */
   @Override
   public final void a(int cause) {
   }

   /**
    * Looks up placeId once per connection callback.
    */
   @Override
   public final void a(Bundle connectionHint) {
      h.c.a(this.client, this.placeId).a(new l() {
         @Override
         public final void a(k result) {
            e places = (e)result;
            // Only the first result is used. The camera moves there and the place becomes the
            // temporary marker with the geo icon.
            if (places.a().c() && places.b() > 0) {
               com.google.android.gms.location.places.d place = places.b(0);
               PlaceResolver.this.fragment.moveCameraTo(place.c());
               com.google.android.gms.maps.model.a_2 icon = com.google.android.gms.maps.model.b_2.a(R.drawable.icon_geo);
               MapLayerManager mapMarkers = PlaceResolver.this.fragment.mapMarkers;
               com.google.android.gms.maps.model.f options = new com.google.android.gms.maps.model.f().a(place.c());
               options.d = icon;
               options.b = place.b().toString();
               options.c = place.a().toString();
               mapMarkers.setTempMarker(options);
            } else {
               Log.e("MainMapFragment", "Place not found");
            }

            // Runs whether the place was found or not.
            places.f_();
         }
      });
   }
}
