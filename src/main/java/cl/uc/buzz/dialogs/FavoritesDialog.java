/*
 * Lists the saved favorites in a dialog and passes the one the user taps to a listener.
 * onCreateView sets the title, wires the edit and cancel buttons and starts a background task that
 * reads every favorite from the database. The result either fills the list through the nested
 * adapter or, when it is empty, replaces the list with a message that has a star image inside it.
 * Tapping a row notifies the listener and then closes the dialog. The caller sets the title and
 * listener public fields before showing it.
 */
package cl.uc.buzz.dialogs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.uc.buzz.R;
import cl.uc.buzz.activities.FavoriteActivity;
import cl.uc.buzz.favorites.FavoriteDatabase;
import cl.uc.buzz.favorites.FavoriteItem;
import cl.uc.buzz.favorites.FavoriteType;

import java.util.List;

public final class FavoritesDialog extends DialogFragment
{

    /**
     * When null, the default favorites menu title is used.
     */
    public String title;
    public OnFavoriteSelectedListener listener;
    private RecyclerView favoritesList;
    private TextView emptyMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.favorites_dialog_fragment, container);

        // getDialog() is called here, so this fragment must be shown as a dialog, not embedded as
        // a plain fragment.
        if (title != null)
            getDialog().setTitle(title);
        else
            getDialog().setTitle(R.string.menu_favorites);


        emptyMessage = view.findViewById(R.id.no_favorites_message);
        favoritesList = view.findViewById(R.id.favorites_list);
        favoritesList.setLayoutManager(new LinearLayoutManager(getActivity()));

        AppCompatButton editButton = view.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this dialog before opening the favorites editing screen, so the list is
                // not left open behind it.
                dismiss();
                Intent intent = new Intent(getActivity(), FavoriteActivity.class);
                getActivity().startActivity(intent);
            }
        });

        AppCompatButton cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        new LoadFavoritesTask().execute();

        return view;
    }

    final class LoadFavoritesTask extends AsyncTask<Void, Void, List<FavoriteItem>> {

        @Override
        protected List<FavoriteItem> doInBackground(Void... voids) {
            // The database read runs off the main thread; the list and message views are touched
            // only in onPostExecute.
            FavoriteDatabase favoriteDatabase = new FavoriteDatabase(getActivity());

            return favoriteDatabase.getFavorites();
        }

        @Override
        protected void onPostExecute(List<FavoriteItem> favorites) {
            // A non-empty result gets an adapter; an empty one hides the list and shows the
            // message view instead.
            if (favorites.size() > 0) {
                FavoritesAdapter adapter = new FavoritesAdapter(favorites);
                favoritesList.setAdapter(adapter);
            } else {
                favoritesList.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);

                String message = getString(R.string.favorite_menu_no_favorites_text);
                // Builds a spannable copy of the message so an ImageSpan can cover part of it;
                // setSpan needs the text to be at least 57 characters long.
                SpannableStringBuilder imageTag = new SpannableStringBuilder();
                imageTag.append(message);
                Bitmap emptyImage = BitmapFactory.decodeResource(getResources(), R.drawable.favorite_star);
                ImageSpan image = new ImageSpan(getActivity(), emptyImage);
                // the star icon is drawn over characters 55 to 57 of the message
                imageTag.setSpan(image, 55, 57, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                emptyMessage.setText(imageTag, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Binds each favorite to a row showing its type icon, name and optional alias, and gives the
     * row its click action.
     */
    final class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder> {
        public final class FavoriteViewHolder extends RecyclerView.ViewHolder {
            View rowView;

            public FavoriteViewHolder(View v) {
                super(v);
                rowView = v;
            }
        }

        private List<FavoriteItem> favorites;

        public FavoritesAdapter(List<FavoriteItem> favorites) {
            this.favorites = favorites;
        }

        @Override
        public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(FavoritesDialog.this.getActivity())
                    .inflate(R.layout.favorites_dialog_fragment_element, parent, false);

            // The shared row layout has an options icon group, which is removed here so rows in
            // this dialog show no option icons; the cast requires the row's root to be a
            // ViewGroup.
            View iconsLayout = view.findViewById(R.id.options_icon_layout);
            ((ViewGroup) view).removeView(iconsLayout);

            FavoriteViewHolder viewHolder = new FavoriteViewHolder(view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(FavoriteViewHolder holder, int position) {
            final FavoriteItem favorite = favorites.get(position);
            View rowView = holder.rowView;

            ImageView icon = rowView.findViewById(R.id.favorite_icon);
            int iconId = 0;

            // Each of the five known types sets its own icon; a recycled row bound to a favorite
            // of another type keeps the icon it had before.
            if (favorite.type == FavoriteType.METRO_STATION) {
                iconId = R.drawable.icon_metro;
                icon.setImageResource(iconId);
            } else if (favorite.type == FavoriteType.BIP_POINT) {
                iconId = R.drawable.icon_bip;
                icon.setImageResource(iconId);
            } else if (favorite.type == FavoriteType.STOP) {
                iconId = R.drawable.pin_paradero;
                icon.setImageResource(iconId);
            } else if (favorite.type == FavoriteType.BIKERENTAL) {
                iconId = R.drawable.icon_bike_arriendo;
                icon.setImageResource(iconId);
            }
            else if (favorite.type == FavoriteType.PLACE) {
                iconId = R.drawable.icon_geo;
                icon.setImageResource(iconId);
            }

            TextView nameView = rowView.findViewById(R.id.favorite_name);
            nameView.setText(favorite.name);

            TextView aliasView = rowView.findViewById(R.id.favorite_alias);
            // A null or empty alias hides the alias row. Otherwise VISIBLE is set again, because a
            // recycled holder may have been hidden for an earlier favorite.
            if (favorite.alias == null || favorite.alias.length() <= 0) {
                aliasView.setVisibility(View.GONE);
            } else {
                aliasView.setVisibility(View.VISIBLE);
                aliasView.setText(favorite.alias);
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is told before the dismiss; with a null listener the tap only
                    // closes the dialog.
                    if (listener != null) {
                        listener.onFavoriteSelected(favorite);
                    }
                    FavoritesDialog.this.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return favorites.size();
        }
    }

    public interface OnFavoriteSelectedListener {
        void onFavoriteSelected(FavoriteItem favorite);
    }
}
