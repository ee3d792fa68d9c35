package ru.dalvalio.android4.base.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialog extends DialogFragment {

    @Override
    public void onDismiss (final DialogInterface dialog) {
        AppResources.AppContext.hero.status = "";
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = H();

        String confirmText = args.getString("confirm_text");
        final String chfFrom = args.getString("chf_from");

        AppResources.AppContext.hero.status = chfFrom;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent chfResponse = new Intent("chf_response");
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
                Broadcasts.LocalBroadcaster.getInstance(AppResources.AppContext.getContext()).send(chfResponse);
            }
        };

        return new AlertDialog.Builder(B())
                .i(confirmText)
                .q(AppResources.StringRes.P, dialogClickListener)
                .k(AppResources.StringRes.R, dialogClickListener)
                .d(false)
                .a();
    }
}
