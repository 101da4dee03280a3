/*
 * Looks up one place by id through the Places GeoDataApi once the given GoogleApiClient connects,
 * then centers the fragment's map on it at zoom 17 and shows it as the temp marker, titled with
 * its name and with its address as snippet. A failed or empty lookup only logs an error.
 */
package cl.uc.buzz.dialog;

import android.os.Bundle;
import android.util.Log;

import cl.uc.buzz.R;
import cl.uc.buzz.map.MapLayerManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;

/**
 * Once connected, looks up a place by its id and shows it on the map.
 */
public final class PlaceResolver implements GoogleApiClient.ConnectionCallbacks {
   /**
    * The client has to be connected before onConnected runs the lookup.
    */
   final MainMapFragment fragment;
   final GoogleApiClient client;
   final String placeId;

   public PlaceResolver(MainMapFragment fragment, GoogleApiClient client, String placeId) {
      this.fragment = fragment;
      this.client = client;
      this.placeId = placeId;
   }

   /**
    * Suspension is ignored; the lookup runs again only if onConnected is called again.
    */
   @Override
   public final void onConnectionSuspended(int cause) {
   }

   @Override
   public final void onConnected(Bundle connectionHint) {
      Places.GeoDataApi.getPlaceById(this.client, this.placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
         @Override
         public final void onResult(PlaceBuffer places) {
            // Needs both a success status and at least one result; get(0) takes the first match.
            if (places.getStatus().isSuccess() && places.getCount() > 0) {
               com.google.android.gms.location.places.Place place = places.get(0);
               PlaceResolver.this.fragment.moveCameraTo(place.getLatLng());
               com.google.android.gms.maps.model.BitmapDescriptor icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.icon_geo);
               MapLayerManager mapMarkers = PlaceResolver.this.fragment.mapMarkers;
               com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions().position(place.getLatLng())
                     .icon(icon).title(place.getName().toString()).snippet(place.getAddress().toString());
               // As a temp marker it opens the PLACE favorite dialog in MainMapFragment when
               // tapped.
               mapMarkers.setTempMarker(options);
            } else {
               Log.e("MainMapFragment", "Place not found");
            }

            // Released on both branches, after the place's values have been read.
            places.release();
         }
      });
   }
}
