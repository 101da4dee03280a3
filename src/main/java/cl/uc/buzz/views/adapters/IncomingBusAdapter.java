/*
 * Builds one list row per BusLine, with the line name tinted in the line's color and an icon
 * picked from that color. Until the public loaded flag is set, every row shows a loading panel.
 * After that, a row shows the plates, times, distances and load bands of up to two arrivals, or a
 * status message chosen from the line's state and service response. getView inflates a new row on
 * every call and uses the two helpers: static setBusIcon for the icon and bindLoad for each load
 * label. positionsByName lets callers find a row from a line name.
 */
package cl.uc.buzz.views.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import model.BusArrival;
import model.BusLine;

import cl.uc.buzz.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides the way of displaying the incoming bus arrivals
 * as a scrolling list.
 */
public final class IncomingBusAdapter extends ArrayAdapter<BusLine> {

  /**
   * Used for inflating rows and for reading strings, colors and drawables.
   */
  private final Context context;
  /**
   * The same array handed to ArrayAdapter; getView indexes it directly by position.
   */
  public final BusLine[] buses;
  /**
   * Filled once in the constructor; if two lines share a name, the later index wins, so names
   * ["A","B","A"] map A to 2.
   */
  public final Map<String, Integer> positionsByName = new HashMap<>();
  public int selectedIndex;
  /**
   * Read by getView on every call; while false, rows show only the name, icon and loading panel.
   */
  public boolean loaded = false;
  private boolean headerMode; // Will show header-specific info in some cases

  public IncomingBusAdapter(Context context, BusLine[] buses, int selectedIndex,
      boolean headerMode) {
    super(context, R.layout.incoming_bus_list_item, buses);
    this.context = context;
    this.buses = buses;
    this.selectedIndex = selectedIndex;
    this.headerMode = headerMode;
    for (int i = 0; i < buses.length; ++i) {
      positionsByName.put(buses[i].name, i);
    }
  }

  /**
   * Set the correct icon to the ImageView based on the color of the bus.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static void setBusIcon(Context context, BusLine bus, ImageView icon) {
    int id = -1; 
  	// Matches the 24-bit color value exactly; any other value, including one carrying alpha bits,
  	// falls to the grey icon.
  	switch(bus.color){
  		case 0x00B33C: // Verde
        id = R.drawable.icon_bus_green;
        break;
  	
    	case 0x00D5FF: // Azul
        id = R.drawable.icon_bus_blue;
        break;

    	case 0x00D9A3: // Acuamarina
        id = R.drawable.icon_bus_aquamarine;
        break;

    	case 0x0067AC: //navy
        id = R.drawable.icon_bus_navy;
        break;

    	case 0xFFD400: //Amarillo
        id = R.drawable.icon_bus_yellow;
        break;

    	case 0xF58220:  //naranjo
        id = R.drawable.icon_bus_orange;
        break;

    	case 0xED1C24:
      	id = R.drawable.icon_bus_red;
      	break;

    	default: //gris no encontro
        id = R.drawable.icon_bus_gris;
        break;
    }
		Drawable drawable = null;
    if(id != -1){
  		drawable = androidx.core.content.ContextCompat.getDrawable(context,id);
    }
    
  	// A null ImageView leaves nothing to set, so the call does nothing.
  	if(icon != null && drawable != null){
  		icon.setImageDrawable(drawable);
    }
  }

  /**
   * Binds the bus-load information, color and text, to a TextView.
   */
  private void bindLoad(BusArrival arrival, TextView loadView) {
    // Bands: a negative load means no data and hides the view; 0–24 is green, 25–74 goldenrod and
    // 75 and above brick red. For example, a load of 50 shows goldenrod with the half_full text.
    if (arrival.load < 0) {
      // The text is set and the view is then hidden with INVISIBLE rather than GONE, so it still
      // takes its space and the row layout does not shift.
      loadView.setText(context.getResources().getString(R.string.no_info));
      loadView.setVisibility(View.INVISIBLE);
    } else if (arrival.load < 25) {
        loadView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.bus_action_bar_green));
      loadView.setText(context.getResources().getString(R.string.empty));
    } else if (arrival.load < 75) {
      loadView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.goldenrod));
      loadView.setText(context.getResources().getString(R.string.half_full));
    } else {
      loadView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.brick_red));
      loadView.setText(context.getResources().getString(R.string.full));
    }
  }

  /**
   * Custom implementation of getView to bind all the info of the passed BusLine into
   * the view from incoming_bus_list_item.xml
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
  	// A new row is inflated each time and convertView is ignored, so no state from a recycled row
  	// can leak into this one.
  	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  	View rowView = inflater.inflate(R.layout.incoming_bus_list_item, parent, false);

  	BusLine bus = buses[position];
  	// toHexString drops leading zeros; the padding further down restores them before parsing.
  	String textColor = Integer.toHexString(bus.color);
  	TextView busName = (TextView) rowView.findViewById(R.id.incoming_bus_name);
  	busName.setText(bus.name);

  	if (!loaded) {
  		rowView.findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);
  		rowView.findViewById(R.id.incoming_buses_text).setVisibility(View.GONE);
  	} else {
  		rowView.findViewById(R.id.loading_panel).setVisibility(View.GONE);

  			// Mostrar si está en tiempo real o estimado
  			ImageView isRealTimeInfoImageView = (ImageView) rowView.findViewById(R.id.is_real_time_info_image_view);
  			if(bus.realTimeInfo)
  				isRealTimeInfoImageView.setVisibility(View.VISIBLE);
  			else
  				isRealTimeInfoImageView.setVisibility(View.GONE);

  		// Set both bus arrivals.
  		List<BusArrival> arrivals = bus.arrivals;
  		// Each plate label is filled only when that arrival exists, so a line with one arrival
  		// sets only the first.
  		if (arrivals.size() > 0) {
  			TextView nextBusText = (TextView) rowView.findViewById(R.id.incoming_bus_text);
  			nextBusText.setText(arrivals.get(0).plate);
  		}
  		if (arrivals.size() > 1) {
  			TextView faterNextBusText = (TextView) rowView.findViewById(R.id.next_bus_text);
  			faterNextBusText.setText(arrivals.get(1).plate);
  		}

  		// States "00" and "01" show arrival details and read arrival 0, so they expect at least
  		// one arrival; any other state, including null, shows a message instead.
  		if ( bus.state!=null && (bus.state.equals("00") || bus.state.equals("01")) ){
  			rowView.findViewById(R.id.incoming_buses_text).setVisibility(View.VISIBLE);
  					// Second-arrival details appear only when there are exactly two arrivals;
  					// otherwise their block is INVISIBLE and keeps its space.
  					if (bus.arrivals.size() == 2) {
  						rowView.findViewById(R.id.next_buses_text).setVisibility(View.VISIBLE);
  						BusArrival nextBusArrival = bus.arrivals.get(1);
  						((TextView) rowView.findViewById(R.id.next_bus_time)).setText(nextBusArrival.time);
  						((TextView) rowView.findViewById(R.id.next_bus_distance)).setText(nextBusArrival.distance);
  						bindLoad(nextBusArrival, (TextView) rowView.findViewById(R.id.next_bus_load));
  					}else{
          				rowView.findViewById(R.id.next_buses_text).setVisibility(View.INVISIBLE);
  					}

  					BusArrival busArrival = bus.arrivals.get(0);
  					((TextView) rowView.findViewById(R.id.incoming_bus_time)).setText(busArrival.time);
  					((TextView) rowView.findViewById(R.id.incoming_bus_distance)).setText(busArrival.distance);

  					bindLoad(busArrival, (TextView) rowView.findViewById(R.id.incoming_bus_load));
  		}else{
  			// The message is chosen as follows: null state gives state_no_info, "10" gives the
  			// header or no-buses text, and any other state gives off_schedule.
  			TextView busState = (TextView) rowView.findViewById(R.id.incoming_bus_state);
  			String text;
  			if(bus.state == null){
  				text = context.getResources().getString(R.string.state_no_info);
  			}else if(bus.state.equals("10")){
        // Check if the header mode is turned on to show the header-specific
        // string or the normal one.
  				text = headerMode ? 
  					context.getResources().getString(R.string.header_no_info):
  					context.getResources().getString(R.string.state_no_buses);
  			}else{
  				// Reached by any state other than null, "00", "01" or "10".
  				text = context.getResources().getString(R.string.state_off_schedule);
  			}
  			// A service response, when present, replaces whichever state message was chosen above.
  			if (bus.serviceResponse != null) {
  				busState.setText(bus.serviceResponse);
  			} else {
  				busState.setText(text);
  			}
  			busState.setVisibility(View.VISIBLE);
  		}
  		
  	}

  	ImageView imgView =  (ImageView) rowView.findViewById(R.id.incoming_bus_image);

  	this.setBusIcon(context, bus, imgView);

  	// Left-pads to six hex digits; 0x00B33C becomes "b33c", gains "00" and is parsed as "#00b33c".
  	if (textColor.length() < 6) {
  		StringBuilder extraZeros = new StringBuilder();
  		int difference = 6 - textColor.length();
  		for (int i = 0; i < difference; ++i) {
  			extraZeros.append('0');
  		}
  		textColor = extraZeros.toString() + textColor;
  	}

  	busName.setTextColor(Color.parseColor("#" + textColor));

  	return rowView;
  }
}
