package cl.uc.buzz.settingsitems;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import cl.uc.buzz.R;

/**
 * Preference to open the location selector dialog on click.
 * It provides the functionality using the location_dialog_fragment layout XML.
 */

public class LocationSelectorPreference extends DialogPreference {

  public LocationSelectorPreference(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
    // These fields are assigned after super(), so they replace any value set during the parent
    // constructor.
    setDialogLayoutResource(R.layout.location_dialog_fragment); // Set our custom layout to be used by the Dialog
    setNegativeButtonText(getContext().getString(R.string.btn_cancelar)); // Cancel button text
  }
}
