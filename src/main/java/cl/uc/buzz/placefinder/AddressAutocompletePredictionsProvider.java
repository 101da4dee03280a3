/*
 * Serves address autocomplete suggestions to the platform search framework. onCreate builds the
 * Places geo-data client and starts connecting it. query takes the lowercased last path segment of
 * the URI and asks findPredictions for matches inside the fixed bounds. It turns each prediction
 * into a suggestion row carrying text, icon and place id. An unconnected client or a failed lookup
 * yields an empty cursor, and insert, update and delete change nothing.
 */
package cl.uc.buzz.placefinder;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.Nullable;

import cl.uc.buzz.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This provider handles address-autocomplete prediction requests and gives the
 * findPredictions method to perform the Google Places API queries.
 */
public class AddressAutocompletePredictionsProvider extends ContentProvider {

 /*
  * Geographical bounds for Santiago
  */
 private static final LatLngBounds bounds = new LatLngBounds(
         new LatLng(-33.630356, -70.925388),
         new LatLng(-33.249098, -70.478104)
 );

 /**
  * Created and connected in onCreate and read by query; connecting is asynchronous, so queries
  * that arrive before it completes get an empty cursor.
  */
 private GoogleApiClient apiClient;

 @Nullable
 private List<AddressPrediction> findPredictions(String query) {
   // Blocks the calling thread for up to 30 seconds until the predictions arrive or the wait times
   // out.
   AutocompletePredictionBuffer autocompletePredictions = Places.GeoDataApi.getAutocompletePredictions(apiClient, query, bounds, null)
           .await(30L, TimeUnit.SECONDS);
   // A failed or timed-out status still owns a buffer, so it is released before null is returned;
   // query maps null to an empty cursor.
   if (!autocompletePredictions.getStatus().isSuccess()) {
     autocompletePredictions.release();
     return null;
   }

   Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
   ArrayList<AddressPrediction> resultList = new ArrayList<>(autocompletePredictions.getCount());
   while (iterator.hasNext()) {
     AutocompletePrediction prediction = iterator.next();
     // Joins the unstyled primary and secondary text, so primary "Av. Central 100" with secondary
     // "Santiago" becomes "Av. Central 100, Santiago".
     resultList.add(new AddressPrediction(prediction.getPlaceId(),
         prediction.getPrimaryText(null).toString() + ", " + prediction.getSecondaryText(null).toString()));
   }
   // The strings have already been copied into AddressPrediction objects, so the buffer can be
   // freed before the list is returned.
   autocompletePredictions.release();
   return resultList;
 }

 @Override
 public int delete(Uri uri, String selection, String[] selectionArgs) {
   return 0;
 }

 @Override
 public String getType(Uri uri) {
   return "vnd.android.cursor.dir/vnd.cl.uc.buzz.provider.addressprediction";
 }

 @Override
 public Uri insert(Uri uri, ContentValues values) {
   return null;
 }

 @Override
 public boolean onCreate() {
   apiClient = new GoogleApiClient.Builder(getContext())
           .addApi(Places.GEO_DATA_API)
           .build();
   apiClient.connect();
   return true;
 }

 @Override
 public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
     String sortOrder) {
   // Column names follow the SearchManager suggestion contract; the intent-data column hands the
   // place id to whatever handles the chosen suggestion.
   MatrixCursor cursor = new MatrixCursor(new String[]{
       BaseColumns._ID,
       SearchManager.SUGGEST_COLUMN_TEXT_1,
       SearchManager.SUGGEST_COLUMN_ICON_1,
       SearchManager.SUGGEST_COLUMN_INTENT_DATA
       });
   if (!apiClient.isConnected()) {
     return cursor;
   }
   // Lowercased before the lookup.
   String query = uri.getLastPathSegment().toLowerCase();
   List<AddressPrediction> predictions = findPredictions(query);
   if (predictions == null) {
     return cursor;
   }
   Iterator<AddressPrediction> iterator = predictions.iterator();
   int count = 0;
   while (iterator.hasNext()) {
     AddressPrediction prediction = iterator.next();
     // The _ID column is the running row position 0, 1, 2…, and the icon column holds a drawable
     // resource id.
     cursor.addRow(new Object[]{count, prediction.description, R.drawable.icon_geo,
         prediction.placeId});
     ++count;
   }
   return cursor;
 }

 @Override
 public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
   return 0;
 }
}
