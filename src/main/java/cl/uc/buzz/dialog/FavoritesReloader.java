/*
 * Reloads the saved place markers by running a new FavoritesLoadTask on the fragment whenever a
 * favorite marker dialog is dismissed for a PLACE favorite; other favorite types are ignored.
 */
package cl.uc.buzz.dialog;

import cl.uc.buzz.dialogs.FavoriteMarkerDialog;
import cl.uc.buzz.favorites.FavoriteType;

/**
 * Simple notification when favorite have changed
 */
final class FavoritesReloader implements FavoriteMarkerDialog.OnFavoriteDismissListener {
   final MainMapFragment fragment;

   FavoritesReloader(MainMapFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onFavoriteDismissed(FavoriteType type) {
      if (type == FavoriteType.PLACE) {
         this.fragment.new FavoritesLoadTask().execute(new Void[0]);
      }

   }
}
