package cl.uc.buzz.views;

import app.transit.DatabaseConnector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import cl.uc.buzz.R;
import cl.uc.buzz.favorites.FavoriteItem;
import cl.uc.buzz.favorites.FavoriteType;
import cl.uc.buzz.favorites.FavoriteDatabase;

/**
 * A customized image button to expand the native Button functionality and
 * provide auto-managed favorite-saving capabilities through the FavoriteDatabase.
 */
public class FavoriteImageButton extends AppCompatImageButton {
  /**
   * Mirrors whether the item is stored. setParams sets it from the database, and each click flips
   * it after the write.
   */
  private boolean favorite = false;

  public FavoriteImageButton(Context context, AttributeSet attr){
    super(context, attr);
  }

  /**
   * Set both the onClickListener (to manage the DB favorite data
   * automatically) and the background drawable based upon a new location.
   *
   * @param item The reference FavoriteItem with all the favorite data.
   */
  public void setParams(final FavoriteItem item) {
		// A new FavoriteDatabase is opened on each call. The click listener captures it for later
		// inserts and removals.
		final FavoriteDatabase favoriteDatabase = new FavoriteDatabase(getContext());
		DatabaseConnector.getInstance((com.sqlite.helper.SQLiteHelper) null);
    final FavoriteType type = item.type;
    /*
	    * Check if this item is a favorite.
	    */
	    String table = "favorite_entry";
	    String[] columns = {"count(*)"};
	    // Rows are counted by both refid and type, and any count above zero marks the item as a
	    // favorite.
	    String selection = "refid = " + item.rank + " AND type = " + type.code;
	    String[] selectionArgs = null;
	    String groupBy = null;
	    String having = null;
	    String orderBy = null;
    Cursor numRes = favoriteDatabase.database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy); 
		// count(*) always yields exactly one row, so reading column 0 of the first row works even
		// when nothing matches.
		numRes.moveToFirst(); 
		int rowCount = numRes.getInt(0);
    numRes.close();
    if (rowCount > 0) {
      setBackgroundResource(R.drawable.favorite_star_selected);
      favorite = true;
    } else {
      setBackgroundResource(R.drawable.favorite_star);
      favorite = false;
    }

    /*
     * On Click:
		* add or remove favorite from the DB
		* change the drawable.
		*/
		setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
		        switch (type) {
		          // Every favorite type is toggled the same way.
		          case BIKERENTAL:
		          default:
		            if (!favorite) {
		              // Before: Not favorite -> After: is favorite
		              setBackgroundResource(R.drawable.favorite_star_selected);
		              ContentValues values = new ContentValues();
		              values.put("type", item.type.code);
		              values.put("lat", item.location.latitude);
		              values.put("long", item.location.longitude);
		              values.put("alias", item.alias);
		              values.put("name", item.name);
		              values.put("refid", item.rank);
		              // Besides the item's fields, the row stores the location id current at click
		              // time.
		              values.put("location_id", favoriteDatabase.getLocationId());
		              favoriteDatabase.database.insert("favorite_entry", null, values);
		            } else { // Before: is favorite -> After: Not favorite
		              setBackgroundResource(R.drawable.favorite_star);
		              favoriteDatabase.deleteFavorite(item.rank, item.type.code);
		            }
		            // The flag flips after either branch, so it follows the drawable just set
		            // without re-reading the database.
		            favorite = !favorite;
		            break;
			    }
			}
		});
	}
}
