/*
 * Shows the user's saved favorites, loading them from FavoriteDatabase off the UI thread, and
 * returns the chosen one's coordinates and type code as the activity result. onCreate starts
 * LoadFavoritesTask, whose onPostExecute either builds the adapter and registers the context menu
 * or, when nothing is saved, swaps the list for the empty message. The context menu can delete,
 * rename or plan a route to a favorite. Delete and rename write to the database in AsyncTasks and
 * then update the shared adapter on the UI thread.
 */
package cl.uc.buzz.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cl.uc.buzz.R;
import cl.uc.buzz.favorites.FavoriteDatabase;
import cl.uc.buzz.favorites.FavoriteItem;
import cl.uc.buzz.favorites.FavoriteType;

import java.util.List;

/**
 * Actividad que permite desplegar y gestionar los favoritos del usuario.
 * Los tipos de favoritos existentes son:
 *    - Metro
 *    - BIP
 *    - Paradero Bus/metro
 *    - Arriendo de bici
 *    - Dirección de otro tipo
 */
public class FavoriteActivity extends BaseActivity {

    /**
     * Lista de favoritos
     */
    private ListView favoritesList;

    /**
     * TextView en caso de que no existan favoritos, que le indica al usuario que no existen
     * favoritos
     */
    private TextView emptyMessage;

    /**
     * Set only by LoadFavoritesTask, and only when at least one favorite exists. The rename and
     * delete tasks use it afterwards, which works because the context menu is registered only in
     * that same branch.
     */
    private FavoriteActivity.FavoriteAdapter adapter;

    /**
     * Reads the row position from the AdapterContextMenuInfo and looks up that row's FavoriteItem.
     * It then handles the delete, edit-alias and plan ids and hands any other id to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        // Declared final so the dialog listeners below can capture it. It is the same object the
        // adapter holds, so changing it in place changes what the row shows.
        final FavoriteItem itemAtPosition = (FavoriteItem) favoritesList.getItemAtPosition(position);

        switch(item.getItemId()) {

            case R.id.delete_favorite:
                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(FavoriteActivity.this);
                dialog.setMessage(R.string.delete_favorite);

                Dialog deleteDialog = dialog.setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database delete runs in the background, and the row leaves the
                        // adapter only in RemoveFavoriteTask.onPostExecute. The list therefore
                        // changes only after the delete has run.
                        new RemoveFavoriteTask().execute(new FavoriteItem[]{itemAtPosition});
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

                deleteDialog.show();
                return true;

            case R.id.edit_favorite:

                // Es un clic en editar alias de un favorito, se despliega un cuadro de diálogo
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(FavoriteActivity.this);
                final View dialogView = LayoutInflater.from(FavoriteActivity.this).inflate(R.layout.favorite_alias_layout, null);
                builder.setView(dialogView);
                final EditText text = (EditText) dialogView.findViewById(R.id.dialog_edit_alias);

                // The EditText is prefilled only when the favorite already has a non-empty alias,
                // so a favorite without one opens with the field's default content.
                if(!itemAtPosition.alias.equals("")) {
                    text.setText(itemAtPosition.alias);
                }

                builder.setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String alias = text.getText().toString();

                        // The alias is written into the shared item before the task starts, so the
                        // adapter.notifyDataSetChanged() call in RenameFavoriteTask.onPostExecute
                        // redraws the row with the new text.
                        itemAtPosition.alias = alias;

                        new RenameFavoriteTask().execute(new FavoriteItem[]{itemAtPosition});
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog aliasDialog = builder.create();
                aliasDialog.show();

                // Permitir que el diálogo tome el foco y muestre el teclado
                aliasDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                return true;

            case R.id.plan_favorite:
                Intent planIntent = new Intent(FavoriteActivity.this, PlannerActivity.class);
                // The favorite's name, not its coordinates, goes to PlannerActivity as the "to"
                // extra.
                planIntent.putExtra("to", itemAtPosition.name);
                startActivity(planIntent);

                // Finishing here takes this screen off the back stack, so going back from the
                // planner does not return to the favorites list.
                this.finish();

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_toolbar);
        toolbar.setLogo(R.drawable.logo_actionbar);
        toolbar.setTitle(R.string.menu_favorites);
        setSupportActionBar(toolbar);

        favoritesList = (ListView) findViewById(R.id.favorites_list);
        emptyMessage = (TextView) findViewById(R.id.no_favorites_message);

        // Started only after favoritesList and emptyMessage are assigned, because the task's
        // onPostExecute uses both.
        new LoadFavoritesTask().execute();

        // Configuración del ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same menu appears on a long press of the registered list and from the options icon
        // in each row.
        getMenuInflater().inflate(R.menu.favorite_menu, menu);
    }

    /**
     * Adaptador que permite popular la lista de favoritos.
     */
    final class FavoriteAdapter extends ArrayAdapter<FavoriteItem> {

        /**
         * Crear el adaptador a partir de una colección de apuntadores a favoritos
         * @param objects la colección
         */
        public FavoriteAdapter(List<FavoriteItem> objects) {
            // Uses the activity as context, plus a row layout that getView also inflates itself
            // when it has no view to reuse.
            super(FavoriteActivity.this, R.layout.favorites_dialog_fragment_element, objects);
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {

            final FavoriteItem item = getItem(position);

            View element = convertView;
            // A recycled row is reused as it is. Every field below is set again on it, so no data
            // from the row's previous item stays visible.
            if (convertView == null) {
                element = LayoutInflater.from(getContext())
                            .inflate(R.layout.favorites_dialog_fragment_element, parent, false);
            }

            int iconResId;
            ImageView icon = (ImageView) element.findViewById(R.id.favorite_icon);

            // The icon depends on the favorite's type. There is one drawable for each of
            // METRO_STATION, BIP_POINT, STOP, BIKERENTAL and PLACE.
            if(item.type == FavoriteType.METRO_STATION) {
                iconResId = R.drawable.icon_metro;
                icon.setImageResource(iconResId);
            } else if(item.type == FavoriteType.BIP_POINT) {
                iconResId = R.drawable.icon_bip;
                icon.setImageResource(iconResId);

            } else if(item.type == FavoriteType.STOP) {
                iconResId = R.drawable.pin_paradero;
                icon.setImageResource(iconResId);

            } else if(item.type == FavoriteType.BIKERENTAL) {
                iconResId = R.drawable.icon_bike_arriendo;
                icon.setImageResource(iconResId);
            } else if(item.type == FavoriteType.PLACE) {
                iconResId = R.drawable.icon_geo;
                icon.setImageResource(iconResId);
            }

            TextView name = (TextView) element.findViewById(R.id.favorite_name);
            name.setText(item.name);

            TextView alias = (TextView) element.findViewById(R.id.favorite_alias);

            // A null or empty alias hides the alias view with GONE, so the row shows only the
            // name.
            if(item.alias != null && item.alias.length() > 0) {
                alias.setVisibility(View.VISIBLE);
                alias.setText(item.alias);
            } else {
                alias.setVisibility(View.GONE);
            }

            element.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Generar el intento con los datos del resultado que se va a transmitir
                    Intent data = new Intent();

                    // The caller gets the favorite's latitude, longitude and numeric type code
                    // under resultLat, resultLong and resultType, with RESULT_OK.
                    data.putExtra("resultLat", item.location.latitude);
                    data.putExtra("resultLong", item.location.longitude);
                    data.putExtra("resultType", item.type.code);
                    setResult(RESULT_OK, data);

                    finish(); // Cerrar esta actividad
                }
            });

            FrameLayout imageContainer = (FrameLayout) element.findViewById(R.id.options_icon_layout);
            imageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the context menu from the container's parent view, giving the same
                    // menu as a long press.
                    openContextMenu((View)v.getParent());
                }
            });

            return element;
        }
    }


    /**
     * Tarea asíncrona que actualiza el alias de un favorito.
     */
    final class RenameFavoriteTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] resources) {
            // The caller always passes a one-element FavoriteItem array, and only element 0 is
            // used.
            FavoriteItem[] item = (FavoriteItem[]) resources;

            FavoriteDatabase database = new FavoriteDatabase(FavoriteActivity.this);
            String alias = item[0].alias;
            int refId = item[0].rank;
            int type = item[0].type.code;

            ContentValues values = new ContentValues();
            values.put("alias", alias);

            // The row is matched on refid equal to the item's rank and on type equal to its type
            // code. The connection is closed right after the update.
            database.database.update("favorite_entry", values, "refid = " + refId + " AND type = " + type, null);
            database.database.close();

            return null;
        }

        @Override
        protected final void onPostExecute(Object objectParam) {
            adapter.notifyDataSetChanged();
        }
    }

    final class RemoveFavoriteTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] resources) {
            FavoriteItem[] item = (FavoriteItem[]) resources;
            FavoriteDatabase database = new FavoriteDatabase(FavoriteActivity.this);
            // Deletes by the same rank and type-code pair that the rename uses to identify a
            // favorite.
            database.deleteFavorite(item[0].rank, item[0].type.code);
            database.database.close();

            // The item is returned so that onPostExecute, on the UI thread, can take the same
            // object out of the adapter.
            return item[0];
        }

        @Override
        protected final void onPostExecute(Object objectParam) {
            FavoriteItem favoriteItem = (FavoriteItem) objectParam;
            adapter.remove(favoriteItem);

            // When the last favorite is removed, the screen switches to the same empty state that
            // LoadFavoritesTask shows.
            if(adapter.getCount() == 0) {
                favoritesList.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);

                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(getString(R.string.favorite_menu_no_favorites_text));

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.favorite_star);
                // The star bitmap is drawn in place of characters 55 up to 57 (two characters) of
                // the message. The string must be at least 57 characters long, or setSpan throws
                // IndexOutOfBoundsException.
                ssb.setSpan(new ImageSpan(FavoriteActivity.this, bitmap), 55, 57, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                emptyMessage.setText(ssb, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Tarea asíncrona que carga los datos de la base de datos de favoritos y permite poblar
     * el listado de favoritos.
     */
    final class LoadFavoritesTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] resources) {
            // Obtener una instancia de la base de datos de favoritos
            return new FavoriteDatabase(FavoriteActivity.this).getFavorites();
        }

        @Override
        protected final void onPostExecute(Object objectParam) {
            // Unchecked cast of the list that getFavorites returned in doInBackground.
            List<FavoriteItem> favorites = (List<FavoriteItem>) objectParam;

            if(favorites.size() > 0) {
                adapter = new FavoriteAdapter(favorites); // Crear adaptador con los elementos
                favoritesList.setAdapter(adapter);
                // The context menu is registered only when the list has items, which guarantees
                // adapter is set before any menu action runs.
                registerForContextMenu(favoritesList);
            } else {
                favoritesList.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);

                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(getString(R.string.favorite_menu_no_favorites_text));

                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.favorite_star);
                ssb.setSpan(new ImageSpan(FavoriteActivity.this, bitmap), 55, 57, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                emptyMessage.setText(ssb, TextView.BufferType.SPANNABLE);
            }
        }
    }
}
