/*
 * Shows a message under a fixed title with one accept button that calls the listener. Both public
 * fields are read in onCreateDialog, so they must be set before the dialog is shown; with a null
 * listener the button only closes it.
 */
package cl.uc.buzz.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cl.uc.buzz.R;

public final class PermissionExplanationDialog extends DialogFragment
{
    public String message;
    public OnConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.permission_explanation_dialog_title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.btn_aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes after this click either way, because alert buttons dismiss by
                // default.
                if (listener != null )
                    listener.onConfirm();
            }
        });

        dialog = builder.create();
        return dialog;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
