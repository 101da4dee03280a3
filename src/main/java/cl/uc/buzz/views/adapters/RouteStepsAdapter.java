package cl.uc.buzz.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import model.RouteStep;

import cl.uc.buzz.R;

import java.util.List;

/**
 * Lists the steps of one route: an icon for the transport mode, the line and stops of a transit
 * step, and its distance and duration. The first step starts at the origin text and the last one
 * ends at the destination text.
 */
public final class RouteStepsAdapter extends ArrayAdapter<RouteStep> {

  private final String from;
  private final String to;

  public RouteStepsAdapter(Context context, List<RouteStep> steps, String from, String to) {
    super(context, R.layout.route_step_item, steps);
    this.from = from;
    this.to = to;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView != null ? convertView
        : LayoutInflater.from(getContext()).inflate(R.layout.route_step_item, parent, false);
    RouteStep step = getItem(position);
    Context context = getContext();

    int icon;
    StringBuilder text = new StringBuilder();
    switch (step.mode) {
      case BUS:
        icon = R.drawable.icon_bus_gris;
        text.append(context.getString(R.string.planner_step_line, step.name));
        break;
      case METRO:
        icon = R.drawable.metro_gris;
        text.append(context.getString(R.string.planner_step_line, step.name));
        break;
      case BIKE:
        icon = R.drawable.icon_bike_gris;
        break;
      case RENTAL_BIKE:
        icon = R.drawable.icon_bike_arriendo_gris;
        break;
      case TAXI:
        icon = R.drawable.icon_taxi_gris;
        break;
      default:
        icon = R.drawable.icon_peaton_gris;
        break;
    }
    ((ImageView) rowView.findViewById(R.id.step_icon)).setImageResource(icon);

    // Transit steps name the stops they run between; the ends of the route name the addresses.
    String start = position == 0 ? from : step.startStop != null ? step.startStop.code : null;
    String end = position == getCount() - 1 ? to : step.endStop != null ? step.endStop.code : null;
    if (start != null && start.length() > 0) {
      text.append('\n').append(context.getString(R.string.planner_step_from, start));
    }
    if (end != null && end.length() > 0) {
      text.append('\n').append(context.getString(R.string.planner_step_to, end));
    }
    if (step.nextBus != null && step.nextBus.length() > 0) {
      text.append('\n').append(context.getString(R.string.planner_step_next_bus, step.nextBus));
    }
    text.append('\n').append(step.distance).append(" / ").append(step.duration);
    ((TextView) rowView.findViewById(R.id.step_text)).setText(text.toString().trim());
    return rowView;
  }
}
