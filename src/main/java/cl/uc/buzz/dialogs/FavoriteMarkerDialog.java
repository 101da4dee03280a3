/*
 * Shows a tapped map marker's icon, name, snippet and distance in an alert dialog with a favorite
 * toggle, and tells a listener when the dialog closes. newInstance copies the marker's title,
 * snippet and position and the favorite type's code into the arguments. onCreateDialog reads them
 * back, looks up the stored favorite id in the favorites database and passes a FavoriteItem to the
 * favorite button. The type decoded there is kept in a field so onDismiss can pass it to the
 * listener.
 */
package cl.uc.buzz.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cl.uc.buzz.R;
import cl.uc.buzz.favorites.FavoriteDatabase;
import cl.uc.buzz.favorites.FavoriteItem;
import cl.uc.buzz.favorites.FavoriteType;
import cl.uc.buzz.views.FavoriteImageButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public final class FavoriteMarkerDialog extends DialogFragment
{
    private OnFavoriteDismissListener listener;
    private FavoriteType favoriteType;

    /**
     * Only the marker's title, snippet and position are kept, not the marker itself; the listener
     * is set on the instance and is not put in the arguments.
     */
    public static FavoriteMarkerDialog newInstance(
            FavoriteType type, Marker marker, long distanceToMarkerMeters,
            OnFavoriteDismissListener listener) {

        FavoriteMarkerDialog fragment = new FavoriteMarkerDialog();
        Bundle args = new Bundle();
        args.putInt("favorite_type", type.code);
        args.putString("title", marker.getTitle());
        args.putString("snippet", marker.getSnippet());
        args.putParcelable("position", marker.getPosition());
        args.putLong("distance", distanceToMarkerMeters);
        fragment.setArguments(args);
        fragment.listener = listener;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.favoriteable_marker_dialog, null);
        ImageView icon = view.findViewById(R.id.dialog_icon);
        int iconId = 0;

        // The bundle holds the type's int code, which is turned back into the enum here.
        favoriteType = FavoriteType.fromCode(args.getInt("favorite_type"));
        String name = args.getString("title");
        String snippet = args.getString("snippet");
        LatLng position = args.getParcelable("position");

        int favoriteId;
        // The switch sets an icon for only these three types; any other type keeps the image the
        // layout was inflated with.
        switch (favoriteType) {
            case METRO_STATION:
                iconId = R.drawable.icon_metro;
                icon.setImageResource(iconId);
                break;

            case BIP_POINT:
                iconId = R.drawable.icon_bip;
                icon.setImageResource(iconId);
                break;

            case PLACE:
                iconId = R.drawable.icon_geo;
                icon.setImageResource(iconId);
                break;
        }


        // Places are looked up by their snippet and every other type by the marker title, together
        // with the type code and the coordinates.
        if(favoriteType == FavoriteType.PLACE) {
            favoriteId = new FavoriteDatabase(getActivity()).findRefId(
                    favoriteType.code, snippet, position.latitude, position.longitude);
        }

        else {
            favoriteId = new FavoriteDatabase(getActivity()).findRefId(
                    favoriteType.code, name, position.latitude, position.longitude);
        }


        FavoriteImageButton favorite = null;
        // Both branches use the same button. For a place, the title goes in the third FavoriteItem
        // argument, which other types leave empty, and the snippet goes in the fourth, where other
        // types put the title.
        if(favoriteType != FavoriteType.PLACE) {
            favorite = view.findViewById(R.id.dialog_favorite_button);
            favorite.setParams(new FavoriteItem(position, favoriteType, "", name, favoriteId));
        }
        else {
            favorite = view.findViewById(R.id.dialog_favorite_button);
            favorite.setParams(new FavoriteItem(position, favoriteType, name, args.getString("snippet"), favoriteId));
        }

        TextView nameView = view.findViewById(R.id.dialog_name);
        nameView.setText(name);

        TextView snippetView = view.findViewById(R.id.dialog_snippet);
        snippetView.setText(snippet);

        long distanceToMarkerMeters = args.getLong("distance");
        TextView distanceView = view.findViewById(R.id.dialog_distace);
        // A distance of zero or less hides the row. Under 1000 it shows whole metres, so 850 gives
        // "850 m". Otherwise it shows kilometres with one decimal, so 1234 becomes 1.234 and shows
        // as "1.2 km", with the decimal separator taken from the default locale.
        if (distanceToMarkerMeters <= 0) {
            distanceView.setVisibility(View.GONE);
        } else if (distanceToMarkerMeters < 1000) {
            distanceView.setText(getResources().getString(R.string.distance_to_marker) + " " +
                    distanceToMarkerMeters + " m");
        } else {
            double distanceKm = ((double) distanceToMarkerMeters / 1000);
            distanceView.setText(getResources().getString(R.string.distance_to_marker) + " " +
                    String.format("%.1f", distanceKm) + " km");
        }


        // A null click listener still closes the dialog, because AlertDialog buttons dismiss by
        // default.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.close, (DialogInterface.OnClickListener) null);



        AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // favoriteType holds the value set in onCreateDialog; without a listener the dismissal is
        // not reported.
        if (listener != null) {
            listener.onFavoriteDismissed(favoriteType);
        }
    }

    public interface OnFavoriteDismissListener {
        void onFavoriteDismissed(FavoriteType favoriteType);
    }
}
