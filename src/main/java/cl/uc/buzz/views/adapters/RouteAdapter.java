package cl.uc.buzz.views.adapters;

import android.content.Context;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import model.Route;
import model.RouteStep;

import cl.uc.buzz.R;

/**
 * This class provides the way to display routes.
 * It displays a list showing the route step by step in a horizontal scroll view
 * by using the icons of each transport-mode segment of the route.
 */
public final class RouteAdapter extends ArrayAdapter<Route> {

	private final Context context;
	private final Route[] routes;

	public RouteAdapter(Context context, Route[] routes) {
		super(context, R.layout.route_list_item, routes);
		this.context = context;
		this.routes = routes;
	}

	@Override
  public final View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // Each row is inflated fresh and convertView is ignored, so steps are never added twice to
	    // a recycled layout.
	    View rowView = inflater.inflate(R.layout.route_list_item, parent, false);

	    LinearLayout stepLinearLayout = (LinearLayout) rowView.findViewById(R.id.planner_route_steps);


      Route route = routes[position];
	    /*
	     * The next loop will generate the way the list entry
	     * will display the step diagram of the route by putting an arrow between
	     * each different mode of transport.
	     */
	    
	    int insertPoint = 0;
	    // insertPoint is the next child index in the steps layout and advances once per arrow or
	    // segment added. While hasTaxi or hasBike is set, no arrow is inserted before the next
	    // step. For example, WALK, TAXI, TAXI, WALK shows walk, arrow, taxi, walk: the second taxi
	    // is skipped and no arrow precedes the last walk.
	    boolean hasTaxi = false;
      boolean hasBike = false;
      // Only one bus step shows its label over the icon, and only if it is the first or second
      // step of the route.
      boolean showOver = true;
	    for (int i = 0, n = route.steps.size(); i < n; i++) {
	      RouteStep step = route.steps.get(i);

          // IF - 1 nth or later step: check to see if we have taxi/bike so we don't add an arrow after it.
	      if(i > 0){
	        if(!hasTaxi && !hasBike){
	          // Create a new arrow ImageView to separate segments of the route.
	          ImageView imageView = new ImageView(context);
	          imageView.setBackgroundResource(R.drawable.flecha);
	          stepLinearLayout.addView(imageView, insertPoint);
	          ++insertPoint;
	        }
	      }

	      // Now we start adding more specific segments based on each step's transport mode.
	      TextView stepImageView;
	      ImageView imageView;
	      TextView overTextView;
	      LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.route_image_view, null);

	      overTextView = (TextView) linearLayout.findViewById(R.id.element_over_text);
	      imageView = (ImageView) linearLayout.findViewById(R.id.element_image);
	      stepImageView = (TextView) linearLayout.findViewById(R.id.element_text);

	      String stepText = "";
	      switch(step.mode){
	        case WALK:
	          imageView.setBackgroundResource(R.drawable.icon_peaton_gris);
	          hasTaxi = false;
	          hasBike = false;
	        break;
	        
	        case BIKE:
            if(!hasBike){
              imageView.setBackgroundResource(R.drawable.icon_bike_gris);
              hasTaxi = false;
              hasBike = true;
            }else{
              continue; // Avoid double icons of Bike-mode segments.
            }
            break;

          case RENTAL_BIKE:
            imageView.setBackgroundResource(R.drawable.icon_bike_arriendo_gris);
            hasTaxi = false;
            hasBike = false;
            break;

          case METRO:
	          imageView.setBackgroundResource(R.drawable.metro_gris);
	          stepText = step.name;
	          overTextView.setVisibility(View.VISIBLE);
	          // The over-text slot is made visible with empty text, so it takes space without a
	          // label.
	          overTextView.setText("");
	          hasTaxi = false;
	          hasBike = false;
	        break;
	        
	        case TAXI:
            if(!hasTaxi){
              imageView.setBackgroundResource(R.drawable.icon_taxi_gris);
              hasTaxi = true;
              hasBike = false;
            }else{
              continue; // Avoid double icons of Taxi-mode segments.
            }
            break;
          
          case BUS:
	          imageView.setBackgroundResource(R.drawable.icon_bus_gris);
	          stepText = step.name;
	          if (showOver && i < 2) { // Only the first segments will have the bus-line info over the bus image.
	            overTextView.setVisibility(View.VISIBLE);
	            overTextView.setText(step.nextBus);
	            showOver = false;
	          }
	          hasTaxi = false;
	          hasBike = false;
	        break;
	      }
	    	    
	      // Only METRO and BUS set stepText, so other modes hide the text view.
	      if("".equals(stepText)){
	        stepImageView.setVisibility(View.GONE);
	      }else{
	        stepImageView.setText(stepText);
	        stepImageView.setVisibility(View.VISIBLE);
	      }

	      stepLinearLayout.addView(linearLayout, insertPoint);
	      ++insertPoint;
	    }

	    // Casting truncates toward zero; for example, 12.9 becomes 12.
	    int calories = (int)route.calories;
	    int co2 = (int)route.co2;
	    // The trailing <small>2</small> is rendered by Html.fromHtml, so the unit reads as CO with
	    // a small 2.
	    StringBuffer descriptionBuffer = new StringBuffer()
	        .append(route.distance)
	        .append(" / $").append(route.cost)
	        .append(" / ").append(calories).append(" cal")
	        .append(" / ").append(co2).append(" Gr CO")
	        .append("<small>")
	        .append(2)
	        .append("</small>");
	    
	    ((TextView) rowView.findViewById(R.id.planner_route_desc)).setText(
	        Html.fromHtml(descriptionBuffer.toString()));
	    ((TextView) rowView.findViewById(R.id.planner_route_time)).setText(route.duration);
	    // The position is stored as a tag on both the button and the row so click handling can
	    // tell which route was picked.
	    rowView.findViewById(R.id.planner_show_route_button).setTag(position);
	    rowView.setTag(position);

      // Simplified clicking gesture detector instance that will be used to perform
      // the clicks written in the overridden onSingleTapUp() method when the user
      // presses the HorizontalScrollView that shows the ImageViews and icons.
	    final GestureDetector clickDetector = new GestureDetector(getContext(),
          new GestureDetector.OnGestureListener() {
      @Override
      public final boolean onDown(MotionEvent e) {
        return false;
      }

      @Override
      public final void onShowPress(MotionEvent e) {

      }

      @Override
      public final boolean onSingleTapUp(MotionEvent e) {
        // A tap on the step strip is forwarded as a click on the whole row.
        rowView.performClick();
        return false;
      }

      @Override
      public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
      }

      @Override
      public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
      }

      @Override
      public final void onLongPress(MotionEvent e) {

      }
    });

      // Set a touch listener to the HorizontalScrollView that will call the
      // onSingleTapUp gesture on the GestureDetector to act as a click listener.
	    ((HorizontalScrollView) rowView.findViewById(R.id.steps_horizontal_scroll_view)).setOnTouchListener(new View.OnTouchListener() {
	      @Override
        public final boolean onTouch(View v, MotionEvent event) {
	        // Returning false leaves the event to the scroll view, so scrolling still works while
	        // the detector only watches for taps.
	        clickDetector.onTouchEvent(event);
	        return false;
	      }
	    });

	    return rowView;
	  }
}
