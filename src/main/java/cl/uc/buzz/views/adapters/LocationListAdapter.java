package cl.uc.buzz.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.City;

import cl.uc.buzz.R;

import java.util.List;

/**
 * This class provides a customized RecyclerView adapter
 * that can - with its OnLocationClickListener - manage a list of locations
 * and report the selected one.
 */
public final class LocationListAdapter extends RecyclerView.Adapter {

  private List<City> locations;
  private Context context;
  /**
   * May be null, in which case clicks are ignored.
   */
  OnLocationClickListener listener; // Callback interface
	
	public LocationListAdapter(Context context, List<City> locations, OnLocationClickListener listener){
		this.context = context;
		this.locations = locations;
		this.listener = listener;
	}
	
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new LocationViewHolder(LayoutInflater.from(context).inflate(R.layout.location_dialog_item, parent, false));
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		LocationViewHolder holder = (LocationViewHolder) viewHolder;
		// The holder keeps the bound city, so its click listener reports whichever city the holder
		// currently shows, even after it is reused for another position.
		holder.location = locations.get(position);
		holder.nameView.setText(holder.location.name);
	}

	@Override
	public final int getItemCount() {
		return locations.size();
	}

	/**
	 * Interface to report the selected location from the list.
	 */
	public static interface OnLocationClickListener {
		
		public void onLocationSelected(City location);
	}

	/**
	 * This class will update the location of the location_dialog_item layout
	 * to successfully create the individual location item views.
	 */
	protected final class LocationViewHolder extends RecyclerView.ViewHolder {

		TextView nameView;
		City location;

		/**
		 * The click listener is attached once per holder, not on each bind, and reads location
		 * only at click time.
		 */
		public LocationViewHolder(View itemView){
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.location_text);
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v) {
          /*
           * Call the onLocationSelected callback when the user
           * clicks on one of the locations in the list.
           */
          LocationListAdapter parent = LocationListAdapter.this;
          City location = LocationViewHolder.this.location;
					if (parent.listener != null) {
						parent.listener.onLocationSelected(location);
					}
				}
			});
		}
	}
}
