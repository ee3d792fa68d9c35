/*
 * Shows a two-button confirmation whose message comes from the fragment arguments, and reports the
 * user's choice as a local broadcast with action "chf_response". While the dialog is up, the
 * shared DalvalioApp.heroState.status holds the "chf_from" argument, and any dismissal resets it
 * to an empty string. The broadcast carries the boolean "response" and returns the same "chf_from"
 * value as "chf_pending".
 */
package ru.dalvalio.android4.base.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.achievements.DalvalioApp;
import app.achievements.R;

public class ConfirmDialog extends DialogFragment {

    @Override
    public void onDismiss (final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whichever button closed the dialog.
        DalvalioApp.heroState.status = "";
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments must be set before the dialog is shown, because a null bundle makes the next
        // line throw.
        Bundle args = getArguments();

        String confirmText = args.getString("confirm_text");
        final String chfFrom = args.getString("chf_from");

        // Set here and cleared in onDismiss, so status is non-empty only while this dialog exists.
        DalvalioApp.heroState.status = chfFrom;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent chfResponse = new Intent("chf_response");
                // The listener is attached only to the two buttons below, so "response" is always
                // set before sending.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        chfResponse.putExtra("response", true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        chfResponse.putExtra("response", false);
                        break;

                }
                chfResponse.putExtra("chf_src", "");
                chfResponse.putExtra("chf_pending", chfFrom);
                // LocalBroadcastManager delivers only to receivers registered in this process.
                LocalBroadcastManager.getInstance(DalvalioApp.getContext()).sendBroadcast(chfResponse);
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setMessage(confirmText)
                .setPositiveButton(R.string.P, dialogClickListener)
                .setNegativeButton(R.string.R, dialogClickListener)
                .setCancelable(false)
                .create();
    }
}
