/*
 * Fills reused notification_layout rows from AppNotification items. Each row shows the upper-cased
 * title, the message and the sent time formatted in the device time zone. When a notification has
 * a non-empty URL, a link icon is shown and tapping the row opens that URL with an ACTION_VIEW
 * intent. Otherwise the icon is hidden and the row has no click listener.
 */
package cl.uc.buzz.views.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import model.AppNotification;

import cl.uc.buzz.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A custom ArrayAdapter to manage AppNotifications and, after applying
 * their basic information to the corresponding views, display them.
 */
public final class NotificationAdapter extends ArrayAdapter<AppNotification>{

	public NotificationAdapter(Context context, List<AppNotification> notificationsArray) {
		super(context, R.layout.notification_layout, notificationsArray);
	}

	@Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    
    // Rows are recycled, so both URL branches below set the icon visibility and the click
    // listener, which keeps a reused row from holding on to another notification's link.
    if (convertView == null) {
      convertView = View.inflate(getContext(), R.layout.notification_layout, null);
    }

    final AppNotification notification = getItem(position);

    ((TextView) convertView.findViewById(R.id.title_text)).setText(notification.title.toUpperCase());
    ((TextView) convertView.findViewById(R.id.message_text)).setText(notification.message);

    // sentTime is read as milliseconds since the epoch.
    Date date = new Date(notification.sentTime);
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm - dd/MM/yyyy");
    sdf.setTimeZone(TimeZone.getDefault());
    ((TextView) convertView.findViewById(R.id.sent_time_text)).setText(sdf.format(date));

    View.OnClickListener listener;

    ImageView externalLinkIcon = (ImageView) convertView.findViewById(R.id.external_link);

    if (notification.url == null || notification.url.equals("")) {
      // Passing null later clears any listener left on a recycled row.
      listener = null;
      externalLinkIcon.setVisibility(View.GONE);
    } else {
      externalLinkIcon.setVisibility(View.VISIBLE);
      // The notification link URL can be reached clicking on the corresponding
      // notification list item.
      listener = new View.OnClickListener() {
        @Override 
        public final void onClick(View v) {
          Uri uri = Uri.parse(notification.url);
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(uri);
          // NEW_TASK lets the activity start even when the adapter's context is not an Activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            getContext().startActivity(intent);
          } catch (ActivityNotFoundException e) {
            // No installed app opens this link; the tap does nothing.
            e.printStackTrace();
          }
        }
      };
    }

    convertView.setOnClickListener(listener);
    
    return convertView;
	}
}
